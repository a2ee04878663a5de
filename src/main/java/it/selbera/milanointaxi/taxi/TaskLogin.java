/*
 * Sends login data to the backend's Login endpoint in the background and reports a LoginResult to
 * the listener on the main thread. The request object is posted as the body with the app's API
 * credentials and timeouts, and the reply is parsed into LoginResponse. Errors such as timeouts or
 * bad replies are caught and carried inside the result rather than thrown, so the listener must
 * check it for failure.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.LoginRequest;
import it.selbera.milanointaxi.taxi.api.LoginResponse;
import it.selbera.milanointaxi.taxi.api.LoginResult;
import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;

public class TaskLogin extends AsyncTask<LoginRequest, Void, LoginResult> {
    private final TaskLoginListener mListener;

    public TaskLogin(Context context, TaskLoginListener listener) {
        mListener = listener;
    }

    @Override
    protected LoginResult doInBackground(LoginRequest... params) {
        return process(params[0]);
    }

    private LoginResult process(LoginRequest request) {
        try {
            return new LoginResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "Login",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    LoginResponse.class, true));
        } catch (Exception ex) {
            return new LoginResult(request, ex);
        }
    }

    @Override
    protected void onPostExecute(LoginResult result) {
        // Called without a null check, so a listener is required.
        mListener.onDone(result);
    }

    /**
     * Runs on the shared thread pool; the task instance cannot be run a second time.
     */
    public TaskLogin run(LoginRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }

    public interface TaskLoginListener {
        void onDone(LoginResult result);
    }
}
