/*
 * Posts a crash report to the backend's Crash endpoint with the app's API credentials and
 * timeouts, on the calling thread rather than in the background. Either the parsed CrashResponse
 * or the thrown exception is wrapped in a CrashResult, so process never throws and callers inspect
 * the result instead.
 */
package it.selbera.milanointaxi.taxi;

import it.selbera.milanointaxi.taxi.api.CrashRequest;
import it.selbera.milanointaxi.taxi.api.CrashResponse;
import it.selbera.milanointaxi.taxi.api.CrashResult;
import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;

public class TaskCrash {
    public CrashResult process(CrashRequest request) {
        try {
            return new CrashResult(request, OkHttpWebApiClient.post(
                 ApplicationMilanoInTaxi.API_URL + "Crash",
                 ApplicationMilanoInTaxi.API_USERNAME,
                 ApplicationMilanoInTaxi.API_PASSWORD,
                 ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                 ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                 request,
                 ApplicationMilanoInTaxi.getGson(),
                 CrashResponse.class, true));
        } catch (Exception ex) {
            return new CrashResult(request, ex);
        }
    }
}
