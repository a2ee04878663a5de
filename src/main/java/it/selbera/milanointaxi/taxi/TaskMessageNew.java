/*
 * Posts a new message to the backend's MessageNew endpoint in the background and hands a
 * MessageNewResult to the listener on the main thread. The request object is the body, sent with
 * the app's API credentials and timeouts, and the reply is parsed into MessageNewResponse. Any
 * exception during the call is caught and stored in the result, so the listener learns of failures
 * through the same callback as successes.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.MessageNewRequest;
import it.selbera.milanointaxi.taxi.api.MessageNewResponse;
import it.selbera.milanointaxi.taxi.api.MessageNewResult;
import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;

public class TaskMessageNew extends AsyncTask<MessageNewRequest, Void, MessageNewResult> {
    private final TaskMessageNewListener mListener;

    public TaskMessageNew(Context context, TaskMessageNewListener listener) {
        mListener = listener;
    }

    @Override
    protected MessageNewResult doInBackground(MessageNewRequest... params) {
        return process(params[0]);
    }

    private MessageNewResult process(MessageNewRequest request) {
        try {
            return new MessageNewResult(request, OkHttpWebApiClient.post(
                    ApplicationMilanoInTaxi.API_URL + "MessageNew",
                    ApplicationMilanoInTaxi.API_USERNAME,
                    ApplicationMilanoInTaxi.API_PASSWORD,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    request,
                    ApplicationMilanoInTaxi.getGson(),
                    MessageNewResponse.class, true));
        } catch (Exception ex) {
            return new MessageNewResult(request, ex);
        }
    }

    @Override
    protected void onPostExecute(MessageNewResult result) {
        // No null check, so the constructor needs a real listener.
        mListener.onDone(result);
    }

    /**
     * The thread pool lets this run alongside other tasks; create a new instance for each message,
     * since a task runs once.
     */
    public TaskMessageNew run(MessageNewRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }

    public interface TaskMessageNewListener {
        void onDone(MessageNewResult result);
    }
}
