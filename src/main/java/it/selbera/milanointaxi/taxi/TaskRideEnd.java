/*
 * Posts a RideEndRequest to the "RideEnd" endpoint in the background and delivers the outcome to
 * TaskRideEndListener on the UI thread. run starts the task on the shared thread pool,
 * doInBackground hands the request to process, and onPostExecute forwards the result.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RideEndRequest;
import it.selbera.milanointaxi.taxi.api.RideEndResponse;
import it.selbera.milanointaxi.taxi.api.RideEndResult;

public class TaskRideEnd extends AsyncTask<RideEndRequest, Void, RideEndResult> {

    public interface TaskRideEndListener {
        public void onDone(RideEndResult result);
    }

    private final TaskRideEndListener mListener;

    public TaskRideEnd(Context context, TaskRideEndListener listener) {
        mListener = listener;
    }

    @Override
    protected RideEndResult doInBackground(RideEndRequest... params) {
        return process(params[0]);
    }

    private RideEndResult process(RideEndRequest request) {

        try {
            // The call is made once with the shared timeouts and is not retried.
            RideEndResult result = new RideEndResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RideEnd",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RideEndResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            // The exception is kept together with the original request, so the listener can tell
            // which call failed and why.
            return new RideEndResult(request, e);
        }


    }

    @Override
    protected void onPostExecute(RideEndResult result) {
        mListener.onDone(result);
    }

    public TaskRideEnd run(RideEndRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
