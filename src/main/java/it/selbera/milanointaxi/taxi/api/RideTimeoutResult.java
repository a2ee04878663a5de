/*
 * Result of the timeout call; through RideTransactionResult, code -4 counts as success alongside
 * 0.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideTimeoutResult extends RideTransactionResult<RideTimeoutRequest, RideTimeoutResponse> {

    public RideTimeoutResult(RideTimeoutRequest request, RideTimeoutResponse response) {
        super(request, response);
    }

    public RideTimeoutResult(RideTimeoutRequest request, Exception exception) {
        super(request, exception);
    }
}
