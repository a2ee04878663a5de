/*
 * Posts a RideAcceptTimeoutRequest to the "RideAcceptTimeout" endpoint on a background thread and
 * gives the outcome to TaskRideAcceptTimeoutListener on the UI thread. run starts the task on the
 * thread pool, doInBackground passes the request to process, and onPostExecute forwards the
 * result. A failed call produces a RideAcceptTimeoutResult that carries the exception, so the
 * listener handles success and failure in one place.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RideAcceptTimeoutRequest;
import it.selbera.milanointaxi.taxi.api.RideAcceptTimeoutResponse;
import it.selbera.milanointaxi.taxi.api.RideAcceptTimeoutResult;

public class TaskRideAcceptTimeout extends AsyncTask<RideAcceptTimeoutRequest, Void, RideAcceptTimeoutResult> {

    public interface TaskRideAcceptTimeoutListener {
        public void onDone(RideAcceptTimeoutResult result);
    }

    /**
     * Must be non-null; onPostExecute calls it unconditionally.
     */
    private final TaskRideAcceptTimeoutListener mListener;

    public TaskRideAcceptTimeout(Context context, TaskRideAcceptTimeoutListener listener) {
        mListener = listener;
    }

    @Override
    protected RideAcceptTimeoutResult doInBackground(RideAcceptTimeoutRequest... params) {
        return process(params[0]);
    }

    private RideAcceptTimeoutResult process(RideAcceptTimeoutRequest request) {

        try {
            RideAcceptTimeoutResult result = new RideAcceptTimeoutResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RideAcceptTimeout",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RideAcceptTimeoutResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            return new RideAcceptTimeoutResult(request, e);
        }


    }

    /**
     * Runs on the UI thread, so the listener may update views directly; AsyncTask skips it and
     * calls onCancelled instead if the task was cancelled.
     */
    @Override
    protected void onPostExecute(RideAcceptTimeoutResult result) {
        mListener.onDone(result);
    }

    public TaskRideAcceptTimeout run(RideAcceptTimeoutRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
