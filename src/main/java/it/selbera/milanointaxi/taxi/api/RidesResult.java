/*
 * Pairs a RidesRequest with its response or failure, with success and error set by TaskResult.
 */
package it.selbera.milanointaxi.taxi.api;

public class RidesResult extends TaskResult<RidesRequest, RidesResponse> {

    public RidesResult(RidesRequest request, RidesResponse response) {
        super(request, response);
    }

    public RidesResult(RidesRequest request, Exception exception) {
        super(request, exception);
    }
}
