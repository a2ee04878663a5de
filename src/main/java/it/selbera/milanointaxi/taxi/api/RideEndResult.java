/*
 * Pairs a RideEndRequest with either its RideEndResponse or the Exception raised, through
 * RideTransactionResult.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideEndResult extends RideTransactionResult<RideEndRequest, RideEndResponse> {
    public RideEndResult(RideEndRequest request, RideEndResponse response){
        super(request, response);
    }

    public RideEndResult(RideEndRequest request, Exception exception){
        super(request, exception);
    }
}
