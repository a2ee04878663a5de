/*
 * Posts a RideCancelRequest to the "RideCancel" endpoint on a background thread and reports to
 * TaskRideCancelListener on the UI thread. run queues the task on the thread pool, doInBackground
 * sends the single request through process, and onPostExecute passes the result on. Failures are
 * captured in the RideCancelResult instead of propagating.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RideCancelRequest;
import it.selbera.milanointaxi.taxi.api.RideCancelResponse;
import it.selbera.milanointaxi.taxi.api.RideCancelResult;

public class TaskRideCancel extends AsyncTask<RideCancelRequest, Void, RideCancelResult> {

    public interface TaskRideCancelListener {
        public void onDone(RideCancelResult result);
    }

    private final TaskRideCancelListener mListener;

    public TaskRideCancel(Context context, TaskRideCancelListener listener) {
        mListener = listener;
    }

    @Override
    protected RideCancelResult doInBackground(RideCancelRequest... params) {
        // Uses only the first argument; calling execute with no request would fail here with an
        // index error, which run prevents by always passing one.
        return process(params[0]);
    }

    private RideCancelResult process(RideCancelRequest request) {

        try {
            RideCancelResult result = new RideCancelResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RideCancel",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RideCancelResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            return new RideCancelResult(request, e);
        }


    }

    @Override
    protected void onPostExecute(RideCancelResult result) {
        mListener.onDone(result);
    }

    /**
     * Each instance runs once only; a second run throws IllegalStateException.
     */
    public TaskRideCancel run(RideCancelRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
