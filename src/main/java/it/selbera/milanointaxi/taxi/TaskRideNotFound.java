/*
 * Posts a RideNotFoundRequest to the "RideNotFound" endpoint in the background and returns the
 * outcome to TaskRideNotFoundListener on the UI thread. run starts the task on the thread pool,
 * doInBackground sends the single request through process, and onPostExecute forwards the result.
 * Unlike the ride-new and ride-progress tasks, it makes one attempt, with the shared timeouts and
 * no retry on 503.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RideNotFoundRequest;
import it.selbera.milanointaxi.taxi.api.RideNotFoundResponse;
import it.selbera.milanointaxi.taxi.api.RideNotFoundResult;

public class TaskRideNotFound extends AsyncTask<RideNotFoundRequest, Void, RideNotFoundResult> {

    public interface TaskRideNotFoundListener {
        public void onDone(RideNotFoundResult result);
    }

    private final TaskRideNotFoundListener mListener;

    public TaskRideNotFound(Context context, TaskRideNotFoundListener listener) {
        mListener = listener;
    }

    @Override
    protected RideNotFoundResult doInBackground(RideNotFoundRequest... params) {
        return process(params[0]);
    }

    private RideNotFoundResult process(RideNotFoundRequest request) {

        try {
            // Anything thrown while posting or building the result falls to the catch below.
            RideNotFoundResult result = new RideNotFoundResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RideNotFound",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RideNotFoundResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            return new RideNotFoundResult(request, e);
        }


    }

    @Override
    protected void onPostExecute(RideNotFoundResult result) {
        mListener.onDone(result);
    }

    /**
     * Returns this so the caller can keep the task, for example to cancel it; an instance cannot
     * be run twice.
     */
    public TaskRideNotFound run(RideNotFoundRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
