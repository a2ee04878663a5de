/*
 * Pairs a RideNewRequest with its response or its failure; TaskResult decides success and error
 * for both.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideNewResult extends TaskResult<RideNewRequest, RideNewResponse> {

    public RideNewResult(RideNewRequest request, RideNewResponse response) {
        super(request, response);
    }

    public RideNewResult(RideNewRequest request, Exception exception) {
        super(request, exception);
    }
}
