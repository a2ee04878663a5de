/*
 * Posts a RegisterRequest to the "Register" endpoint off the main thread and delivers the outcome
 * to TaskRegisterListener on the UI thread. run starts the task on the thread pool, doInBackground
 * passes the request to process, and onPostExecute hands the result to the listener. Exceptions
 * are caught and carried in the RegisterResult, so the caller checks the result instead of
 * catching anything.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RegisterRequest;
import it.selbera.milanointaxi.taxi.api.RegisterResponse;
import it.selbera.milanointaxi.taxi.api.RegisterResult;

public class TaskRegister extends AsyncTask<RegisterRequest, Void, RegisterResult> {

    public interface TaskRegisterListener {
        public void onDone(RegisterResult result);
    }

    private final TaskRegisterListener mListener;

    public TaskRegister(Context context, TaskRegisterListener listener) {
        mListener = listener;
    }

    @Override
    protected RegisterResult doInBackground(RegisterRequest... params) {
        // Only params[0] is read; run always passes exactly one request, so any extra arguments
        // would be ignored.
        return process(params[0]);
    }

    private RegisterResult process(RegisterRequest request) {

        try {
            RegisterResult result = new RegisterResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "Register",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RegisterResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            return new RegisterResult(request, e);
        }


    }

    @Override
    protected void onPostExecute(RegisterResult result) {
        mListener.onDone(result);
    }

    public TaskRegister run(RegisterRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
