/*
 * Sends a password change to the backend's ModifyPassword endpoint on the AsyncTask thread pool
 * and passes a ModifyPasswordResult to the listener on the main thread. The request object is
 * posted as the body with the app's API credentials and timeouts, and the reply is parsed into
 * ModifyPasswordResponse. Any exception is caught and kept in the result rather than thrown, so
 * the listener must check the result to tell success from failure.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.ModifyPasswordRequest;
import it.selbera.milanointaxi.taxi.api.ModifyPasswordResponse;
import it.selbera.milanointaxi.taxi.api.ModifyPasswordResult;
import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;

public class TaskModifyPassword extends AsyncTask<ModifyPasswordRequest, Void, ModifyPasswordResult> {
    private final TaskModifyPasswordListener mListener;

    public TaskModifyPassword(Context context, TaskModifyPasswordListener listener) {
        mListener = listener;
    }

    @Override
    protected ModifyPasswordResult doInBackground(ModifyPasswordRequest... params) {
        return process(params[0]);
    }

    private ModifyPasswordResult process(ModifyPasswordRequest request) {
        try {
            return new ModifyPasswordResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "ModifyPassword",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    ModifyPasswordResponse.class, true));
        } catch (Exception ex) {
            // Keeping the request with the exception lets the listener know which change failed.
            return new ModifyPasswordResult(request, ex);
        }
    }

    @Override
    protected void onPostExecute(ModifyPasswordResult result) {
        // Called directly, so the listener passed to the constructor must not be null.
        mListener.onDone(result);
    }

    /**
     * Starts on the thread pool and returns this so the caller can keep or cancel the task; a task
     * cannot be run twice.
     */
    public TaskModifyPassword run(ModifyPasswordRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }

    public interface TaskModifyPasswordListener {
        void onDone(ModifyPasswordResult result);
    }
}
