/*
 * Pairs a RideAcceptTimeoutRequest with either its RideAcceptTimeoutResponse or the Exception
 * raised, through RideTransactionResult.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideAcceptTimeoutResult extends RideTransactionResult<RideAcceptTimeoutRequest, RideAcceptTimeoutResponse> {
    public RideAcceptTimeoutResult(RideAcceptTimeoutRequest request, RideAcceptTimeoutResponse response){
        super(request, response);
    }

    public RideAcceptTimeoutResult(RideAcceptTimeoutRequest request, Exception exception){
        super(request, exception);
    }
}
