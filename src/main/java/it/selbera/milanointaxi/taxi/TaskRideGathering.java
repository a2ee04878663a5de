/*
 * Posts a RideGatheringRequest to the "RideGathering" endpoint on a background thread and passes
 * the outcome to TaskRideGatheringListener on the UI thread. run queues the task on the thread
 * pool, doInBackground sends the single request through process, and onPostExecute forwards the
 * result. Any exception becomes part of the RideGatheringResult, so the listener gets a result
 * whether the call succeeded or failed.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RideGatheringRequest;
import it.selbera.milanointaxi.taxi.api.RideGatheringResponse;
import it.selbera.milanointaxi.taxi.api.RideGatheringResult;

public class TaskRideGathering extends AsyncTask<RideGatheringRequest, Void, RideGatheringResult> {

    public interface TaskRideGatheringListener {
        public void onDone(RideGatheringResult result);
    }

    private final TaskRideGatheringListener mListener;

    public TaskRideGathering(Context context, TaskRideGatheringListener listener) {
        mListener = listener;
    }

    @Override
    protected RideGatheringResult doInBackground(RideGatheringRequest... params) {
        return process(params[0]);
    }

    private RideGatheringResult process(RideGatheringRequest request) {

        try {
            RideGatheringResult result = new RideGatheringResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RideGathering",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RideGatheringResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            return new RideGatheringResult(request, e);
        }


    }

    @Override
    protected void onPostExecute(RideGatheringResult result) {
        // Called only when the task was not cancelled; the listener then receives exactly one
        // result per run.
        mListener.onDone(result);
    }

    public TaskRideGathering run(RideGatheringRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
