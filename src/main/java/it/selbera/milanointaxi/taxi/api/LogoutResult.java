/*
 * Pairs a logout request with its response or with the exception that ended the call, through the
 * TaskResult constructors.
 */
package it.selbera.milanointaxi.taxi.api;

public class LogoutResult extends TaskResult<LogoutRequest, LogoutResponse> {
    public LogoutResult(LogoutRequest request, LogoutResponse response) {
        super(request, response);
    }

    public LogoutResult(LogoutRequest request, Exception exception) {
        super(request, exception);
    }
}
