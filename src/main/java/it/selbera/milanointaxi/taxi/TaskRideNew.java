/*
 * Posts a RideNewRequest to the "RideNew" endpoint on a background thread, repeating the call for
 * as long as the service answers 503, then hands the first other outcome to TaskRideNewListener on
 * the UI thread. The read timeout comes from the constructor instead of the shared setting.
 * process makes one attempt and folds any exception into the RideNewResult, and doInBackground
 * decides from that exception whether to try again.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.HttpStatusException;
import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RideNewRequest;
import it.selbera.milanointaxi.taxi.api.RideNewResponse;
import it.selbera.milanointaxi.taxi.api.RideNewResult;

public class TaskRideNew extends AsyncTask<RideNewRequest, Void, RideNewResult> {

    public interface TaskRideNewListener {
        public void onDone(RideNewResult result);
    }

    private final TaskRideNewListener mListener;
    /**
     * Read timeout for each attempt, multiplied by 1000 in process; values above 2147483 overflow
     * int.
     */
    private final int mTimeout;

    public TaskRideNew(Context context, int timeout, TaskRideNewListener listener) {
        mTimeout = timeout;
        mListener = listener;
    }

    @Override
    protected RideNewResult doInBackground(RideNewRequest... params) {
        // Cancelling the task ends the loop before the next attempt; an attempt already in
        // progress still runs to its own end or timeout.
        while (!isCancelled()) {
            RideNewResult result = process(params[0]);
            // retry after a pause while the service reports 503
            if ((result.exception != null) && (result.exception.getClass() == HttpStatusException.class) && (((HttpStatusException) result.exception).Status == 503)) {
                try {
                    // cancel(true) interrupts this sleep; the exception is ignored and the loop
                    // condition then sees isCancelled and stops.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            } else {
                return result;
            }
        }
        // Returned only after cancellation, and AsyncTask then calls onCancelled instead of
        // onPostExecute, so the listener never receives this null.
        return null;
    }

    private RideNewResult process(RideNewRequest request) {

        try {
            // The read timeout is mTimeout scaled by 1000, so a timeout of 30 gives 30000, while
            // the connect timeout stays the shared one.
            RideNewResult result = new RideNewResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RideNew",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    (mTimeout * 1000),
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RideNewResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            return new RideNewResult(request, e);
        }


    }

    @Override
    protected void onPostExecute(RideNewResult result) {
        mListener.onDone(result);
    }

    public TaskRideNew run(RideNewRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
