/*
 * Posts a location request to the backend's Location endpoint on the AsyncTask thread pool and
 * delivers a LocationResult to the listener on the main thread. The request object is sent as the
 * body with the app's API credentials and timeouts, and the reply is parsed into LocationResponse.
 * Any exception is caught and wrapped in the result, so unless the task is cancelled the listener
 * gets a result either way.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.LocationRequest;
import it.selbera.milanointaxi.taxi.api.LocationResponse;
import it.selbera.milanointaxi.taxi.api.LocationResult;
import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;

public class TaskLocation extends AsyncTask<LocationRequest, Void, LocationResult> {
    private final TaskLocationListener mListener;

    public TaskLocation(Context context, TaskLocationListener listener) {
        mListener = listener;
    }

    @Override
    protected LocationResult doInBackground(LocationRequest... params) {
        return process(params[0]);
    }

    private LocationResult process(LocationRequest request) {
        try {
            return new LocationResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "Location",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    LocationResponse.class, true));
        } catch (Exception ex) {
            return new LocationResult(request, ex);
        }
    }

    @Override
    protected void onPostExecute(LocationResult result) {
        // The listener is not null-checked, so the constructor must receive a non-null one.
        mListener.onDone(result);
    }

    /**
     * An AsyncTask runs only once, so each request needs a new TaskLocation.
     */
    public TaskLocation run(LocationRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }

    public interface TaskLocationListener {
        void onDone(LocationResult result);
    }
}
