/*
 * Result of the not-found call; because it extends RideTransactionResult, a server code of -4
 * counts as success as well as 0.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideNotFoundResult extends RideTransactionResult<RideNotFoundRequest, RideNotFoundResponse> {

    public RideNotFoundResult(RideNotFoundRequest request, RideNotFoundResponse response) {
        super(request, response);
    }

    public RideNotFoundResult(RideNotFoundRequest request, Exception exception) {
        super(request, exception);
    }
}
