package it.selbera.milanointaxi.taxi.api;

/**
 * This extends TaskResult directly, so only code 0 counts as success here.
 */
public class RideNewResult extends TaskResult<RideNewRequest, RideNewResponse> {

    public RideNewResult(RideNewRequest r, RideNewResponse response) {
        super(r, response);
    }

    public RideNewResult(RideNewRequest r, Exception exception) {
        super(r, exception);
    }
}
