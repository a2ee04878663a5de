/*
 * Pairs a RideGatheringRequest with either its RideGatheringResponse or the Exception raised,
 * through RideTransactionResult.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideGatheringResult extends RideTransactionResult<RideGatheringRequest, RideGatheringResponse> {
    public RideGatheringResult(RideGatheringRequest request, RideGatheringResponse response){
        super(request, response);
    }

    public RideGatheringResult(RideGatheringRequest request, Exception exception){
        super(request, exception);
    }
}
