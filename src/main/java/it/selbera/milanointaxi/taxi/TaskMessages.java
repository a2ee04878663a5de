/*
 * Reads messages from the backend's Messages endpoint by GET on the AsyncTask thread pool and
 * delivers a MessagesResult to the listener on the main thread. The request's channel type,
 * language id and driver id become query parameters, no credentials are sent, and the app's
 * timeouts apply. The reply is parsed into MessagesResponse, and any thrown exception is caught
 * and wrapped, so unless the task is cancelled the listener gets a result.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.taxi.api.MessagesRequest;
import it.selbera.milanointaxi.taxi.api.MessagesResponse;
import it.selbera.milanointaxi.taxi.api.MessagesResult;
import it.selbera.milanointaxi.taxi.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.taxi.api.WebApiParameter;

import java.util.ArrayList;
import java.util.List;

public class TaskMessages extends AsyncTask<MessagesRequest, Void, MessagesResult> {
    private final TaskMessagesListener mListener;

    public TaskMessages(Context context, TaskMessagesListener listener) {
        mListener = listener;
    }

    @Override
    protected MessagesResult doInBackground(MessagesRequest... params) {
        return process(params[0]);
    }

    private MessagesResult process(MessagesRequest request) {
        try {
            // The driver id is an int and is turned into text; a driver id of 7 goes out as "7".
            List<WebApiParameter> parameters = new ArrayList<>();
            parameters.add(new WebApiParameter("ChannelType", request.ChannelType));
            parameters.add(new WebApiParameter("LanguageId", request.LanguageId));
            parameters.add(new WebApiParameter("DriverId", Integer.toString(request.DriverId)));

            // Null user name and password mean this GET carries no login, unlike the POST tasks.
            return new MessagesResult(request, OkHttpWebApiClient.get(
                    ApplicationMilanoInTaxi.API_URL + "Messages",
                    null,
                    null,
                    ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT,
                    ApplicationMilanoInTaxi.API_READ_TIMEOUT,
                    parameters,
                    ApplicationMilanoInTaxi.getGson(),
                    MessagesResponse.class, true));
        } catch (Exception ex) {
            return new MessagesResult(request, ex);
        }
    }

    @Override
    protected void onPostExecute(MessagesResult result) {
        // The listener must be non-null, since it is called directly.
        mListener.onDone(result);
    }

    /**
     * Each instance executes once on the shared pool; a later refresh needs a new TaskMessages.
     */
    public TaskMessages run(MessagesRequest request) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return this;
    }

    public interface TaskMessagesListener {
        void onDone(MessagesResult result);
    }
}
