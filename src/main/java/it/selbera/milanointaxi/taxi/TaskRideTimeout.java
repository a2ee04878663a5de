/*
 * Posts a ride-timeout request to the "RideTimeout" endpoint on a pool thread and passes the
 * resulting RideTimeoutResult to a listener back on the main thread.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RideTimeoutRequest;
import it.selbera.milanointaxi.taxi.api.RideTimeoutResponse;
import it.selbera.milanointaxi.taxi.api.RideTimeoutResult;

public class TaskRideTimeout extends AsyncTask<RideTimeoutRequest, Void, RideTimeoutResult> {

    public interface TaskRideTimeoutListener {
        void onDone(RideTimeoutResult result);
    }

    private final TaskRideTimeoutListener mListener;

    public TaskRideTimeout(final Context context, final TaskRideTimeoutListener listener) {
        mListener = listener;
    }

    @Override
    protected RideTimeoutResult doInBackground(RideTimeoutRequest... requests) {
        // Only the first element of the varargs array is processed; run always passes exactly one
        // request.
        return process(requests[0]);
    }

    @Override
    protected void onPostExecute(RideTimeoutResult result) {
        // onPostExecute runs on the main thread, so the listener may touch views directly.
        mListener.onDone(result);
    }

    private RideTimeoutResult process(final RideTimeoutRequest request) {
        try {
            // The body is the request serialized with the shared Gson instance, sent with the
            // application's username, password and timeouts, and the reply is parsed into
            // RideTimeoutResponse.
            return new RideTimeoutResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RideTimeout",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RideTimeoutResponse.class,
                    true
            ));
        } catch (final Exception ex) {
            // A thrown exception becomes a result carrying the request and the exception, so
            // callers check the result rather than catching anything.
            return new RideTimeoutResult(request, ex);
        }
    }

    public TaskRideTimeout run(final RideTimeoutRequest request) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
