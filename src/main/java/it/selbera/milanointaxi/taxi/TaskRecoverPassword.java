/*
 * Sends a RecoverPasswordRequest to the "RecoverPassword" endpoint in the background and reports
 * back through TaskRecoverPasswordListener on the UI thread. run queues the task on the thread
 * pool, doInBackground delegates the single request to process, and onPostExecute forwards the
 * result unchanged. Errors come back inside the RecoverPasswordResult rather than as exceptions.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RecoverPasswordRequest;
import it.selbera.milanointaxi.taxi.api.RecoverPasswordResponse;
import it.selbera.milanointaxi.taxi.api.RecoverPasswordResult;

public class TaskRecoverPassword extends AsyncTask<RecoverPasswordRequest, Void, RecoverPasswordResult> {

    public interface TaskRecoverPasswordListener {
        public void onDone(RecoverPasswordResult result);
    }

    private final TaskRecoverPasswordListener mListener;

    public TaskRecoverPassword(Context context, TaskRecoverPasswordListener listener) {
        mListener = listener;
    }

    @Override
    protected RecoverPasswordResult doInBackground(RecoverPasswordRequest... params) {
        return process(params[0]);
    }

    private RecoverPasswordResult process(RecoverPasswordRequest request) {

        // Any exception from the post or from building the result is caught here, so the listener
        // sees the failure inside RecoverPasswordResult and the background thread never ends with
        // an uncaught exception.
        try {
            RecoverPasswordResult result = new RecoverPasswordResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RecoverPassword",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RecoverPasswordResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            return new RecoverPasswordResult(request, e);
        }


    }

    @Override
    protected void onPostExecute(RecoverPasswordResult result) {
        mListener.onDone(result);
    }

    public TaskRecoverPassword run(RecoverPasswordRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        // Returning this lets the caller keep the running task, for example to cancel it later.
        return this;
    }
}
