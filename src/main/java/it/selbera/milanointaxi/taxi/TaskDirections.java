/*
 * Fetches a route between two points from the directions service on the AsyncTask thread pool and
 * hands a DirectionsResult to an optional listener on the main thread. The URL is built from the
 * request's origin and destination values plus the device language, and the reply is parsed into
 * DirectionsResponse. Exceptions are caught and wrapped in the result. If the task is cancelled
 * before it starts, doInBackground returns null, and AsyncTask then calls onCancelled instead of
 * onPostExecute, so the listener hears nothing.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.DirectionsRequest;
import it.selbera.milanointaxi.taxi.api.DirectionsResponse;
import it.selbera.milanointaxi.taxi.api.DirectionsResult;
import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;

import java.util.Locale;

public class TaskDirections extends AsyncTask<DirectionsRequest, Void, DirectionsResult> {
    private final TaskDirectionsListener mListener;

    /**
     * The context is not kept.
     */
    public TaskDirections(Context context, TaskDirectionsListener listener) {
        mListener = listener;
    }

    @Override
    protected DirectionsResult doInBackground(DirectionsRequest... params) {
        if (isCancelled())
            return null;

        // Only the first request is used; run always passes exactly one.
        return process(params[0]);
    }

    private DirectionsResult process(DirectionsRequest request) {
        try {
            String origin = request.getOriginValue();
            String destination = request.getDestinationValue();
            String language = Locale.getDefault().getLanguage();

            // Origin and destination are inserted as given, with no encoding here, so they must
            // already be fit for a query string; a device set to Italian adds language=it. No
            // credentials or body are sent, and both timeouts are fixed at 60000 ms.
            return new DirectionsResult(request, OkHttpWebApiClient.get(
                    String.format(DirectionsRequest.API_URL + "?origin=%s&destination=%s&language=%s&sensor=false", origin, destination, language),
                    null,
                    null,
                    60000,
                    60000,
                    null,
                    ApplicationMilanoInTaxi.getGson(),
                    DirectionsResponse.class, false));
        } catch (Exception ex) {
            return new DirectionsResult(request, ex);
        }
    }

    @Override
    protected void onPostExecute(DirectionsResult result) {
        // The listener may be null, in which case the result is dropped.
        if (mListener != null)
            mListener.onDone(result);
    }

    public TaskDirections run(DirectionsRequest request) {
        // The thread pool lets several tasks run at once instead of queuing on the serial default
        // executor; returning this lets the caller keep the task to cancel it.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }

    public interface TaskDirectionsListener {
        void onDone(DirectionsResult result);
    }
}
