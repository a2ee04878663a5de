/*
 * Posts a RideBeginRequest to the "RideBegin" endpoint in the background and hands the outcome to
 * TaskRideBeginListener on the UI thread. run starts the task on the shared pool, doInBackground
 * sends the one request through process, and onPostExecute forwards the result. Exceptions are
 * caught and stored in the RideBeginResult.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RideBeginRequest;
import it.selbera.milanointaxi.taxi.api.RideBeginResponse;
import it.selbera.milanointaxi.taxi.api.RideBeginResult;

public class TaskRideBegin extends AsyncTask<RideBeginRequest, Void, RideBeginResult> {

    public interface TaskRideBeginListener {
        public void onDone(RideBeginResult result);
    }

    private final TaskRideBeginListener mListener;

    public TaskRideBegin(Context context, TaskRideBeginListener listener) {
        mListener = listener;
    }

    @Override
    protected RideBeginResult doInBackground(RideBeginRequest... params) {
        return process(params[0]);
    }

    private RideBeginResult process(RideBeginRequest request) {

        try {
            // The read timeout is the shared API_READ_TIMEOUT, whereas TaskRideNew and
            // TaskRideProgress take theirs per instance; the call is made once, with no retry on
            // failure.
            RideBeginResult result = new RideBeginResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "RideBegin",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    RideBeginResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            return new RideBeginResult(request, e);
        }


    }

    @Override
    protected void onPostExecute(RideBeginResult result) {
        mListener.onDone(result);
    }

    public TaskRideBegin run(RideBeginRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
