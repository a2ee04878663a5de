/*
 * Posts a logout request to the backend's Logout endpoint on a background thread and passes the
 * LogoutResult to the listener on the main thread. The request travels as the body with the app's
 * API credentials and timeouts, and the reply is parsed into LogoutResponse. A thrown exception
 * becomes part of the result instead of escaping, so the listener sees success and failure through
 * the same callback.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.LogoutRequest;
import it.selbera.milanointaxi.taxi.api.LogoutResponse;
import it.selbera.milanointaxi.taxi.api.LogoutResult;
import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;

public class TaskLogout extends AsyncTask<LogoutRequest, Void, LogoutResult> {
    private final TaskLogoutListener mListener;

    public TaskLogout(Context context, TaskLogoutListener listener) {
        mListener = listener;
    }

    @Override
    protected LogoutResult doInBackground(LogoutRequest... params) {
        return process(params[0]);
    }

    private LogoutResult process(LogoutRequest request) {
        try {
            return new LogoutResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "Logout",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    LogoutResponse.class, true));
        } catch (Exception ex) {
            return new LogoutResult(request, ex);
        }
    }

    @Override
    protected void onPostExecute(LogoutResult result) {
        // No null check here; passing a null listener would fail once the call finishes.
        mListener.onDone(result);
    }

    /**
     * Uses the thread pool so the logout need not wait behind other queued tasks; one instance
     * runs once.
     */
    public TaskLogout run(LogoutRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }

    public interface TaskLogoutListener {
        void onDone(LogoutResult result);
    }
}
