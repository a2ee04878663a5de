/*
 * Posts one PlateRequest to the service's "Plate" endpoint on a background thread and passes the
 * outcome to a listener on the UI thread. run starts the task on the shared thread pool,
 * doInBackground hands the first request to process, and onPostExecute forwards whatever process
 * returned. Failures are wrapped in the PlateResult instead of being thrown, so an uncancelled
 * task always delivers a result.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.PlateRequest;
import it.selbera.milanointaxi.taxi.api.PlateResponse;
import it.selbera.milanointaxi.taxi.api.PlateResult;

public class TaskPlate extends AsyncTask<PlateRequest, Void, PlateResult> {

    public interface TaskPlateListener {
        public void onDone(PlateResult result);
    }

    /**
     * Must not be null, because onPostExecute calls it without a check.
     */
    private final TaskPlateListener mListener;

    public TaskPlate(Context context, TaskPlateListener listener) {
        mListener = listener;
    }

    @Override
    protected PlateResult doInBackground(PlateRequest... params) {
        return process(params[0]);
    }

    private PlateResult process(PlateRequest request) {

        try {
            PlateResult result = new PlateResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "Plate",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    PlateResponse.class, true)

            );
            return result;
        } catch (Exception e) {
            return new PlateResult(request, e);
        }


    }

    @Override
    protected void onPostExecute(PlateResult result) {
        mListener.onDone(result);
    }

    /**
     * An AsyncTask can execute only once, so calling run again on the same instance throws
     * IllegalStateException; use a new TaskPlate for each request.
     */
    public TaskPlate run(PlateRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
