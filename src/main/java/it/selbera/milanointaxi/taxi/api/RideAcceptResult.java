/*
 * Pairs a RideAcceptRequest with either its RideAcceptResponse or the Exception raised, through
 * RideTransactionResult.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideAcceptResult extends RideTransactionResult<RideAcceptRequest, RideAcceptResponse> {
    public RideAcceptResult(RideAcceptRequest request, RideAcceptResponse response){
        super(request, response);
    }

    public RideAcceptResult(RideAcceptRequest request, Exception exception){
        super(request, exception);
    }
}
