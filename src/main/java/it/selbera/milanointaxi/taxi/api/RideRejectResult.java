/*
 * Result of the reject call; through RideTransactionResult, code -4 is also treated as success,
 * not only 0.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideRejectResult extends RideTransactionResult<RideRejectRequest, RideRejectResponse> {

    public RideRejectResult(RideRejectRequest request, RideRejectResponse response) {
        super(request, response);
    }

    public RideRejectResult(RideRejectRequest request, Exception exception) {
        super(request, exception);
    }
}
