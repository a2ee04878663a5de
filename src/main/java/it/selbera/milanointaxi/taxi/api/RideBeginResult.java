/*
 * Pairs a RideBeginRequest with either its RideBeginResponse or the Exception raised, through
 * RideTransactionResult.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideBeginResult extends RideTransactionResult<RideBeginRequest, RideBeginResponse> {
    public RideBeginResult(RideBeginRequest request, RideBeginResponse response){
        super(request, response);
    }

    public RideBeginResult(RideBeginRequest request, Exception exception){
        super(request, exception);
    }
}
