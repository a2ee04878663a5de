/*
 * Posts a ShiftSetRequest to the "ShiftSet" endpoint off the main thread and hands the
 * ShiftSetResult to a listener once control is back on the main thread.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.ShiftSetRequest;
import it.selbera.milanointaxi.taxi.api.ShiftSetResponse;
import it.selbera.milanointaxi.taxi.api.ShiftSetResult;

public class TaskShiftSet extends AsyncTask<ShiftSetRequest, Void, ShiftSetResult> {

    public interface TaskShiftSetListener {
        void onDone(ShiftSetResult result);
    }

    private final TaskShiftSetListener mListener;

    public TaskShiftSet(final Context context, final TaskShiftSetListener listener) {
        mListener = listener;
    }

    @Override
    protected ShiftSetResult doInBackground(ShiftSetRequest... requests) {
        return process(requests[0]);
    }

    @Override
    protected void onPostExecute(ShiftSetResult result) {
        // Called on the main thread with whatever process produced; the listener must handle both
        // the success and the exception form of the result.
        mListener.onDone(result);
    }

    private ShiftSetResult process(final ShiftSetRequest request) {
        try {
            // Builds a JSON body with the shared Gson instance and sends it with the application
            // username and password and the configured connect and read timeouts; the reply is
            // parsed into ShiftSetResponse.
            return new ShiftSetResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "ShiftSet",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    ShiftSetResponse.class,
                    true
            ));
        } catch (final Exception ex) {
            return new ShiftSetResult(request, ex);
        }
    }

    public TaskShiftSet run(final ShiftSetRequest request) {
        // An AsyncTask instance executes only once, so each call needs a new TaskShiftSet.
        executeOnExecutor(THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
