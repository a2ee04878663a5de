/*
 * Wraps the outcome of a directions call. It counts as a success only when the response status is
 * exactly "OK", and the decoded data is built only then. Otherwise error holds a readable message
 * and data stays null.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;
import it.selbera.milanointaxi.taxi.R;

public class DirectionsResult {
    public final boolean success;
    public final String error;
    public final DirectionsRequest request;

    public final DirectionsResponse response;
    public final DirectionsData data;
    public final Exception exception;

    public DirectionsResult(DirectionsRequest request, DirectionsResponse response) {
        this.request = request;

        success = "OK".equals(response.status);

        String resultFormat = ApplicationMilanoInTaxi.getContext().getString(R.string.result_format);
        // A non-OK status string is inserted into the result_format string resource; on success
        // error stays null.
        error = success ? null : String.format(resultFormat, response.status);

        this.response = response;
        exception = null;
        
        data = success ? new DirectionsData(request, response) : null;
    }

    public DirectionsResult(DirectionsRequest request, Exception exception) {
        this.request = request;

        // Prefers the client's mapped message for the exception, then the exception's own message,
        // then the empty string, so error is never null in this constructor.
        String mappedErrorMessage = OkHttpWebApiClient.getMappedErrorMessage(exception);
        if (mappedErrorMessage != null) {
            error = mappedErrorMessage;
        } else {
            error = exception == null ? "" : exception.getMessage() == null ? "" : exception.getMessage();
        }
        success = false;

        response = null;
        this.exception = exception;
        
        data = null;
    }

}
