/*
 * Loads map data from the backend's Map endpoint by GET on the AsyncTask thread pool and returns a
 * MapResult to the listener on the main thread. Three query parameters are built from the request:
 * channel type, language id and driver id. Unlike the POST tasks no credentials are sent, though
 * the app's timeouts still apply. The reply is parsed into MapResponse, and any exception is
 * wrapped in the result.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.MapRequest;
import it.selbera.milanointaxi.taxi.api.MapResponse;
import it.selbera.milanointaxi.taxi.api.MapResult;
import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.WebApiParameter;

import java.util.ArrayList;
import java.util.List;

public class TaskMap extends AsyncTask<MapRequest, Void, MapResult> {
    private final TaskMapListener mListener;

    public TaskMap(Context context, TaskMapListener listener) {
        mListener = listener;
    }

    @Override
    protected MapResult doInBackground(MapRequest... params) {
        return process(params[0]);
    }

    private MapResult process(MapRequest request) {
        try {
            // Parameters are passed in this order; a driver id of 42 is sent as the text "42".
            List<WebApiParameter> parameters = new ArrayList<>();
            parameters.add(new WebApiParameter("ChannelType", request.ChannelType));
            parameters.add(new WebApiParameter("LanguageId", request.LanguageId));
            parameters.add(new WebApiParameter("DriverId", Integer.toString(request.DriverId)));

            // The two nulls mean no user name or password for this call.
            return new MapResult(request, OkHttpWebApiClient.get(
                    ApplicationMilanoInTaxi.API_URL + "Map",
                    null,
                    null,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    parameters,
                    ApplicationMilanoInTaxi.getGson(),
                    MapResponse.class, true));
        } catch (Exception ex) {
            return new MapResult(request, ex);
        }
    }

    @Override
    protected void onPostExecute(MapResult result) {
        // The listener must not be null.
        mListener.onDone(result);
    }

    /**
     * One request per instance, as an AsyncTask can execute only once.
     */
    public TaskMap run(MapRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }

    public interface TaskMapListener {
        void onDone(MapResult result);
    }
}
