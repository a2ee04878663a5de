/*
 * Pairs a crash request with either the server response or the exception that stopped the call,
 * through the two TaskResult constructors.
 */
package it.selbera.milanointaxi.taxi.api;

public class CrashResult extends TaskResult<CrashRequest, CrashResponse> {
    public CrashResult(CrashRequest request, CrashResponse response) {
        super(request, response);
    }

    public CrashResult(CrashRequest request, Exception exception) {
        super(request, exception);
    }
}
