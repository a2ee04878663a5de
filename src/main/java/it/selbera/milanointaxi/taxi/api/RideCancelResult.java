/*
 * Pairs a RideCancelRequest with either its RideCancelResponse or the Exception raised, through
 * RideTransactionResult.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideCancelResult extends RideTransactionResult<RideCancelRequest, RideCancelResponse>
{
    public RideCancelResult(RideCancelRequest request, RideCancelResponse response){
        super(request, response);
    }

    public RideCancelResult(RideCancelRequest request, Exception exception){
        super(request, exception);
    }
}
