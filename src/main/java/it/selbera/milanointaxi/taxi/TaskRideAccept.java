/*
 * Posts a RideAcceptRequest to the "RideAccept" endpoint in the background and returns the outcome
 * to TaskRideAcceptListener on the UI thread. run queues the task, doInBackground sends the single
 * request through process, and onPostExecute forwards the result. The post uses the shared connect
 * and read timeouts, and any failure is stored in the RideAcceptResult instead of being thrown.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RideAcceptRequest;
import it.selbera.milanointaxi.taxi.api.RideAcceptResponse;
import it.selbera.milanointaxi.taxi.api.RideAcceptResult;

public class TaskRideAccept extends AsyncTask<RideAcceptRequest, Void, RideAcceptResult> {

    public interface TaskRideAcceptListener {
        public void onDone(RideAcceptResult result);
    }

    private final TaskRideAcceptListener mListener;

    public TaskRideAccept(Context context, TaskRideAcceptListener listener) {
        mListener = listener;
    }

    @Override
    protected RideAcceptResult doInBackground(RideAcceptRequest... params) {
        return process(params[0]);
    }

    private RideAcceptResult process(RideAcceptRequest request) {

        try {
            RideAcceptResult result = new RideAcceptResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RideAccept",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RideAcceptResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            return new RideAcceptResult(request, e);
        }


    }

    @Override
    protected void onPostExecute(RideAcceptResult result) {
        mListener.onDone(result);
    }

    public TaskRideAccept run(RideAcceptRequest request) {
        // THREAD_POOL_EXECUTOR lets this task run alongside other tasks instead of waiting behind
        // them on AsyncTask's default serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
