/*
 * Fetches zone data for a driver with a GET to the "Zone" endpoint in the background and reports
 * the ZoneResult to a listener on the main thread.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.WebApiParameter;
import it.selbera.milanointaxi.taxi.api.ZoneRequest;
import it.selbera.milanointaxi.taxi.api.ZoneResponse;
import it.selbera.milanointaxi.taxi.api.ZoneResult;

import java.util.ArrayList;
import java.util.List;

public class TaskZone extends AsyncTask<ZoneRequest, Void, ZoneResult> {

    public interface TaskZoneListener {
        void onDone(ZoneResult result);
    }

    /**
     * Set once in the constructor and invoked once when the task completes.
     */
    private final TaskZoneListener mListener;

    public TaskZone(final Context context, final TaskZoneListener listener) {
        mListener = listener;
    }

    @Override
    protected ZoneResult doInBackground(ZoneRequest... requests) {
        return process(requests[0]);
    }

    @Override
    protected void onPostExecute(ZoneResult result) {
        mListener.onDone(result);
    }

    private ZoneResult process(final ZoneRequest request) {
        try {
            // The GET carries the request as name/value pairs; a DriverId of 7 is sent as "7".
            List<WebApiParameter> parameters = new ArrayList<>();
            parameters.add(new WebApiParameter("ChannelType", request.ChannelType));
            parameters.add(new WebApiParameter("LanguageId", request.LanguageId));
            parameters.add(new WebApiParameter("DriverId", Integer.toString(request.DriverId)));
            // No credentials are passed for this call, unlike the POST tasks; the reply is parsed
            // into ZoneResponse with the shared Gson.
            return new ZoneResult(request, OkHttpWebApiClient.get(
                    ApplicationMilanoInTaxi.API_URL + "Zone",
                    null, null, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, parameters, ApplicationMilanoInTaxi.getGson(), ZoneResponse.class, true));
        } catch (final Exception ex) {
            // Any exception is captured in the result instead of escaping the background thread.
            return new ZoneResult(request, ex);
        }
    }

    public TaskZone run(final ZoneRequest request) {
        // Executes on the pool so this lookup can overlap other tasks.
        executeOnExecutor(THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
