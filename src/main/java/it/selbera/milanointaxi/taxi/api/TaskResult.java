/*
 * Common outcome of a web API call, holding the request with either a response or an exception.
 * The response constructor derives success from the server code and builds a localized error text.
 * The exception constructor always fails and prefers OkHttpWebApiClient's mapped message.
 * Subclasses may change success or error after super returns.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;
import it.selbera.milanointaxi.taxi.R;

public class TaskResult<TRequest, TResponse extends Response> {

    public final TRequest request;
    public final TResponse response;
    public final Exception exception;
    public boolean success;
    public String error;

    public TaskResult(TRequest request, TResponse response) {
        this.request = request;

        // The response and its Result must be non-null, since both are dereferenced before
        // anything else.
        int code = response.Result.Code;
        String description = response.Result.Description;
        success = (code == 0);
        String format = ApplicationMilanoInTaxi.getContext().getString(R.string.result_format);
        // The format string comes from app resources and receives the description first and the
        // code second. For example, code 2 with description "Busy" produces a formatted error,
        // while code 0 leaves error null.
        error = success ? null : String.format(format, description, code);

        this.response = response;
        this.exception = null;
    }

    public TaskResult(TRequest request, Exception exception) {
        this.request = request;
        // A mapped message wins; otherwise the exception's own message is used, falling back to
        // toString when that message is null.
        String mappedErrorMessage = OkHttpWebApiClient.getMappedErrorMessage(exception);
        if (mappedErrorMessage != null)
            error = mappedErrorMessage;
        else
            error = exception == null || exception.getMessage() == null ? exception.toString() : exception.getMessage();

        // response stays null on this path, so callers must check success before reading it.
        success = false;
        this.response = null;
        this.exception = exception;
    }
}
