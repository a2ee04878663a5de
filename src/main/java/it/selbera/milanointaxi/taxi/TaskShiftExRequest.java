/*
 * Posts a ShiftExRequestRequest to the "ShiftExRequest" endpoint in the background and reports a
 * ShiftExRequestResult to a listener on the main thread; success and failure arrive through the
 * same onDone call.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.ShiftExRequestRequest;
import it.selbera.milanointaxi.taxi.api.ShiftExRequestResponse;
import it.selbera.milanointaxi.taxi.api.ShiftExRequestResult;

public class TaskShiftExRequest extends AsyncTask<ShiftExRequestRequest, Void, ShiftExRequestResult> {

    public interface TaskShiftExRequestListener {
        void onDone(ShiftExRequestResult result);
    }

    /**
     * Held for the task's lifetime and called once, after process finishes.
     */
    private final TaskShiftExRequestListener mListener;

    public TaskShiftExRequest(final Context context, final TaskShiftExRequestListener listener) {
        mListener = listener;
    }

    @Override
    protected ShiftExRequestResult doInBackground(ShiftExRequestRequest... requests) {
        return process(requests[0]);
    }

    @Override
    protected void onPostExecute(ShiftExRequestResult result) {
        mListener.onDone(result);
    }

    private ShiftExRequestResult process(final ShiftExRequestRequest request) {
        try {
            // Sends the request as JSON through the shared Gson instance with the application's
            // username, password and timeouts, and parses the reply into ShiftExRequestResponse.
            return new ShiftExRequestResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "ShiftExRequest",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    ShiftExRequestResponse.class,
                    true
            ));
        } catch (final Exception ex) {
            // Exceptions are turned into a failed result so onPostExecute is still reached.
            return new ShiftExRequestResult(request, ex);
        }
    }

    public TaskShiftExRequest run(final ShiftExRequestRequest request) {
        // Runs on the parallel pool. The instance is returned so the caller can keep it, for
        // example to cancel it, but it cannot be run a second time.
        executeOnExecutor(THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
