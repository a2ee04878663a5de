/*
 * Plain TaskResult for the progress call, so only code 0 is success, unlike the ride results built
 * on RideTransactionResult.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideProgressResult extends TaskResult<RideProgressRequest, RideProgressResponse>
{
    public RideProgressResult(RideProgressRequest request, RideProgressResponse response) {
        super(request, response);
    }

    public RideProgressResult(RideProgressRequest request, Exception exception) {
        super(request, exception);
    }
}
