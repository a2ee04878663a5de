/*
 * Posts a ride-reject request to the "RideReject" endpoint off the main thread and reports the
 * RideRejectResult to a listener on the main thread, whether the call succeeded or threw.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RideRejectRequest;
import it.selbera.milanointaxi.taxi.api.RideRejectResponse;
import it.selbera.milanointaxi.taxi.api.RideRejectResult;

public class TaskRideReject extends AsyncTask<RideRejectRequest, Void, RideRejectResult> {

    public interface TaskRideRejectListener {
        void onDone(RideRejectResult result);
    }

    private final TaskRideRejectListener mListener;

    public TaskRideReject(final Context context, final TaskRideRejectListener listener) {
        mListener = listener;
    }

    @Override
    protected RideRejectResult doInBackground(RideRejectRequest... requests) {
        return process(requests[0]);
    }

    @Override
    protected void onPostExecute(RideRejectResult result) {
        mListener.onDone(result);
    }

    private RideRejectResult process(final RideRejectRequest request) {
        try {
            // The request is serialized with the shared Gson instance and sent with the
            // application's username, password and timeouts, and the reply is parsed into
            // RideRejectResponse.
            return new RideRejectResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RideReject",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RideRejectResponse.class,
                    true
            ));
        } catch (final Exception ex) {
            // Any exception from the call is wrapped with the request rather than rethrown, so
            // onPostExecute still runs and the listener sees the failure.
            return new RideRejectResult(request, ex);
        }
    }

    public TaskRideReject run(final RideRejectRequest request) {
        // THREAD_POOL_EXECUTOR lets several tasks run at once instead of waiting in a serial
        // queue; an AsyncTask instance runs only once, so a second run on it throws
        // IllegalStateException.
        executeOnExecutor(THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
