/*
 * Fetches the rides for a driver with a GET to the "Rides" endpoint on a pool thread. A
 * RidesResult wrapping either the parsed RidesResponse or the thrown exception then goes to a
 * listener on the main thread.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.RidesRequest;
import it.selbera.milanointaxi.taxi.api.RidesResponse;
import it.selbera.milanointaxi.taxi.api.RidesResult;
import it.selbera.milanointaxi.taxi.api.WebApiParameter;

import java.util.ArrayList;
import java.util.List;

public class TaskRides extends AsyncTask<RidesRequest, Void, RidesResult> {

    public interface TaskRidesListener {
        void onDone(RidesResult result);
    }

    private final TaskRidesListener mListener;

    public TaskRides(final Context context, final TaskRidesListener listener) {
        mListener = listener;
    }

    @Override
    protected RidesResult doInBackground(RidesRequest... requests) {
        return process(requests[0]);
    }

    @Override
    protected void onPostExecute(RidesResult result) {
        mListener.onDone(result);
    }

    private RidesResult process(final RidesRequest request) {
        try {
            // The request's fields travel as query parameters rather than a JSON body, each value
            // as a string.
            List<WebApiParameter> parameters = new ArrayList<>();
            parameters.add(new WebApiParameter("ChannelType", request.ChannelType));
            parameters.add(new WebApiParameter("LanguageId", request.LanguageId));
            // DriverId is an int, so it is converted to text; for example, 42 becomes "42".
            parameters.add(new WebApiParameter("DriverId", Integer.toString(request.DriverId)));
            // Username and password are passed as null here, unlike the POST tasks, so no
            // credentials are supplied for this call.
            return new RidesResult(request, OkHttpWebApiClient.get(
                    ApplicationMilanoInTaxi.API_URL + "Rides",
                    null, null, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, parameters, ApplicationMilanoInTaxi.getGson(), RidesResponse.class, true));
        } catch (final Exception ex) {
            return new RidesResult(request, ex);
        }
    }

    public TaskRides run(final RidesRequest request) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
