/*
 * Pairs a ShiftsRequest with its response or failure, with success and error set by TaskResult.
 */
package it.selbera.milanointaxi.taxi.api;

public class ShiftsResult extends TaskResult<ShiftsRequest, ShiftsResponse> {

    public ShiftsResult(ShiftsRequest request, ShiftsResponse response) {
        super(request, response);
    }

    public ShiftsResult(ShiftsRequest request, Exception exception) {
        super(request, exception);
    }
}
