/*
 * Posts a VerificationCodeNewRequest to the "VerificationCodeNew" endpoint on a pool thread and
 * returns a VerificationCodeNewResult to a listener on the main thread. process makes the network
 * call and turns any exception into a result, so onPostExecute needs no error handling of its own.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.VerificationCodeNewRequest;
import it.selbera.milanointaxi.taxi.api.VerificationCodeNewResponse;
import it.selbera.milanointaxi.taxi.api.VerificationCodeNewResult;

public class TaskVerificationCodeNew extends AsyncTask<VerificationCodeNewRequest, Void, VerificationCodeNewResult> {

    public interface TaskVerificationCodeNewListener {
        void onDone(VerificationCodeNewResult result);
    }

    private final TaskVerificationCodeNewListener mListener;

    public TaskVerificationCodeNew(final Context context, final TaskVerificationCodeNewListener listener) {
        mListener = listener;
    }

    @Override
    protected VerificationCodeNewResult doInBackground(VerificationCodeNewRequest... requests) {
        // Only requests[0] is used; run supplies exactly one.
        return process(requests[0]);
    }

    @Override
    protected void onPostExecute(VerificationCodeNewResult result) {
        mListener.onDone(result);
    }

    private VerificationCodeNewResult process(final VerificationCodeNewRequest request) {
        try {
            // Serializes the request with the shared Gson instance, authenticates with the
            // application's username and password, and parses the reply into
            // VerificationCodeNewResponse.
            return new VerificationCodeNewResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "VerificationCodeNew",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    VerificationCodeNewResponse.class,
                    true
            ));
        } catch (final Exception ex) {
            // The failed result is built from the same request, mirroring the success path.
            return new VerificationCodeNewResult(request, ex);
        }
    }

    public TaskVerificationCodeNew run(final VerificationCodeNewRequest request) {
        // Runs alongside other tasks on the shared pool and returns this so the caller can keep a
        // reference.
        executeOnExecutor(THREAD_POOL_EXECUTOR, request);
        return this;
    }
}
