/*
 * Posts a ShiftExsRequest to the "ShiftExs" endpoint on a background thread and delivers the
 * ShiftExsResult to a listener on the main thread.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.ShiftExsRequest;
import it.selbera.milanointaxi.taxi.api.ShiftExsResponse;
import it.selbera.milanointaxi.taxi.api.ShiftExsResult;

public class TaskShiftExs extends AsyncTask<ShiftExsRequest, Void, ShiftExsResult> {

    public interface TaskShiftExsListener {
        void onDone(ShiftExsResult result);
    }

    private final TaskShiftExsListener mListener;

    public TaskShiftExs(final Context context, final TaskShiftExsListener listener) {
        mListener = listener;
    }

    @Override
    protected ShiftExsResult doInBackground(ShiftExsRequest... requests) {
        // The task handles one request; extra arguments would be ignored.
        return process(requests[0]);
    }

    @Override
    protected void onPostExecute(ShiftExsResult result) {
        mListener.onDone(result);
    }

    private ShiftExsResult process(final ShiftExsRequest request) {
        try {
            // The request is serialized with the shared Gson and sent with the application's
            // credentials and timeouts; the reply is parsed into ShiftExsResponse and paired with
            // the request.
            return new ShiftExsResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "ShiftExs",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    ShiftExsResponse.class,
                    true
            ));
        } catch (final Exception ex) {
            // A failure is returned as a result holding the exception instead of being thrown.
            return new ShiftExsResult(request, ex);
        }
    }

    public TaskShiftExs run(final ShiftExsRequest request) {
        // THREAD_POOL_EXECUTOR lets this call overlap with other tasks instead of waiting behind
        // them.
        executeOnExecutor(THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
