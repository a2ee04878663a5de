/*
 * Posts a RideProgressRequest to the "RideProgress" endpoint on a background thread and keeps
 * repeating it until a result arrives that is neither a transient network failure nor a 503; that
 * result goes to TaskRideProgressListener on the UI thread. The read timeout per attempt is set by
 * the constructor. process makes a single call and turns any exception into the
 * RideProgressResult, and doInBackground inspects that exception to choose between an immediate
 * retry, a retry after a one-second pause, and returning.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.HttpStatusException;
import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RideProgressRequest;
import it.selbera.milanointaxi.taxi.api.RideProgressResponse;
import it.selbera.milanointaxi.taxi.api.RideProgressResult;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TaskRideProgress extends AsyncTask<RideProgressRequest, Void, RideProgressResult> {

    public interface TaskRideProgressListener {
        public void onDone(RideProgressResult result);
    }

    private final TaskRideProgressListener mListener;
    /**
     * Read timeout for each attempt, multiplied by 1000 in process; an attempt that exceeds it
     * throws SocketTimeoutException, which the loop retries.
     */
    private final int mTimeout;

    public TaskRideProgress(Context context, int timeout, TaskRideProgressListener listener) {
        mTimeout = timeout;
        mListener = listener;
    }

    @Override
    protected RideProgressResult doInBackground(RideProgressRequest... params) {
        // The loop runs until a result is returned or the task is cancelled; cancellation is
        // checked only between attempts.
        while (!isCancelled()) {
            RideProgressResult result = process(params[0]);
            // timeouts and connection resets are retried at once
            if ((result.exception != null) && ((result.exception.getClass() == SocketTimeoutException.class) || ((result.exception.getClass() == SocketException.class) && ("Connection reset by peer".equals(result.exception.getMessage()))))) {
                // No pause here, so a run of timeouts produces back-to-back attempts, each lasting
                // up to the read timeout.
                continue;
            }
            // retry after a pause while the service reports 503
            if ((result.exception != null) && (result.exception.getClass() == HttpStatusException.class) && (((HttpStatusException) result.exception).Status == 503)) {
                try {
                    // An interrupt from cancel(true) ends the sleep early; the exception is
                    // swallowed and the loop condition then stops the task.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            } else {
                // Success and any other failure, such as a non-503 HTTP status, end the loop here
                // and go to the listener.
                return result;
            }
        }
        // Reached only after cancellation, when onPostExecute is not called, so this null never
        // reaches the listener.
        return null;
    }

    private RideProgressResult process(RideProgressRequest request) {

        try {
            // mTimeout is scaled by 1000 for the read timeout, so 60 becomes 60000, while the
            // connect timeout stays the shared one.
            RideProgressResult result = new RideProgressResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RideProgress",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    (mTimeout * 1000),
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RideProgressResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            return new RideProgressResult(request, e);
        }


    }

    @Override
    protected void onPostExecute(RideProgressResult result) {
        mListener.onDone(result);
    }

    public TaskRideProgress run(RideProgressRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
