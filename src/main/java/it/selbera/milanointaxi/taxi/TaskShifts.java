/*
 * Fetches a driver's shifts with a GET to the "Shifts" endpoint in the background. The
 * ShiftsResult, holding the parsed ShiftsResponse or the caught exception, then goes to a listener
 * on the main thread.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.ShiftsRequest;
import it.selbera.milanointaxi.taxi.api.ShiftsResponse;
import it.selbera.milanointaxi.taxi.api.ShiftsResult;
import it.selbera.milanointaxi.taxi.api.WebApiParameter;

import java.util.ArrayList;
import java.util.List;

public class TaskShifts extends AsyncTask<ShiftsRequest, Void, ShiftsResult> {

    public interface TaskShiftsListener {
        void onDone(ShiftsResult result);
    }

    private final TaskShiftsListener mListener;

    public TaskShifts(final Context context, final TaskShiftsListener listener) {
        mListener = listener;
    }

    @Override
    protected ShiftsResult doInBackground(ShiftsRequest... requests) {
        return process(requests[0]);
    }

    @Override
    protected void onPostExecute(ShiftsResult result) {
        mListener.onDone(result);
    }

    private ShiftsResult process(final ShiftsRequest request) {
        try {
            // Three query parameters are built from the request: channel type and language id as
            // given, and the driver id converted to text.
            List<WebApiParameter> parameters = new ArrayList<>();
            parameters.add(new WebApiParameter("ChannelType", request.ChannelType));
            parameters.add(new WebApiParameter("LanguageId", request.LanguageId));
            parameters.add(new WebApiParameter("DriverId", Integer.toString(request.DriverId)));
            // No username or password is passed for this GET; only the timeouts, the parameters
            // and the shared Gson are used to fetch and parse the reply.
            return new ShiftsResult(request, OkHttpWebApiClient.get(
                    ApplicationMilanoInTaxi.API_URL + "Shifts",
                    null, null, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, parameters, ApplicationMilanoInTaxi.getGson(), ShiftsResponse.class, true));
        } catch (final Exception ex) {
            // Failures are returned, not thrown, so the listener still gets a result.
            return new ShiftsResult(request, ex);
        }
    }

    public TaskShifts run(final ShiftsRequest request) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
