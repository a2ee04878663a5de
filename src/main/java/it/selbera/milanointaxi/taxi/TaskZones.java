/*
 * Fetches the list of zones for a driver with a GET to the "Zones" endpoint off the main thread
 * and hands the ZonesResult to a listener on the main thread. Unlike the single-zone lookup, it
 * adds an OrderByName flag to the query.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.WebApiParameter;
import it.selbera.milanointaxi.taxi.api.ZonesRequest;
import it.selbera.milanointaxi.taxi.api.ZonesResponse;
import it.selbera.milanointaxi.taxi.api.ZonesResult;

import java.util.ArrayList;
import java.util.List;

public class TaskZones extends AsyncTask<ZonesRequest, Void, ZonesResult> {

    public interface TaskZonesListener {
        void onDone(ZonesResult result);
    }

    private final TaskZonesListener mListener;

    public TaskZones(final Context context, final TaskZonesListener listener) {
        mListener = listener;
    }

    @Override
    protected ZonesResult doInBackground(ZonesRequest... requests) {
        return process(requests[0]);
    }

    @Override
    protected void onPostExecute(ZonesResult result) {
        mListener.onDone(result);
    }

    private ZonesResult process(final ZonesRequest request) {
        try {
            List<WebApiParameter> parameters = new ArrayList<>();
            parameters.add(new WebApiParameter("ChannelType", request.ChannelType));
            parameters.add(new WebApiParameter("LanguageId", request.LanguageId));
            parameters.add(new WebApiParameter("DriverId", Integer.toString(request.DriverId)));
            // The boolean is sent as text, "true" or "false", via Boolean.toString.
            parameters.add(new WebApiParameter("OrderByName", Boolean.toString(request.OrderByName)));
            // Null username and password mean no credentials are passed; the reply is parsed into
            // ZonesResponse with the shared Gson.
            return new ZonesResult(request, OkHttpWebApiClient.get(
                    ApplicationMilanoInTaxi.API_URL + "Zones",
                    null, null, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, parameters, ApplicationMilanoInTaxi.getGson(), ZonesResponse.class, true));
        } catch (final Exception ex) {
            // A thrown exception is wrapped with the request so the listener still receives a
            // result.
            return new ZonesResult(request, ex);
        }
    }


    public TaskZones run(final ZonesRequest request) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
