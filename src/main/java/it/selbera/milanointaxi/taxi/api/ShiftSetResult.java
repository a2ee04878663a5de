/*
 * Pairs a ShiftSetRequest with its response or failure; only code 0 is success.
 */
package it.selbera.milanointaxi.taxi.api;

public class ShiftSetResult extends TaskResult<ShiftSetRequest, ShiftSetResponse> {

    public ShiftSetResult(ShiftSetRequest request, ShiftSetResponse response) {
        super(request, response);
    }

    public ShiftSetResult(ShiftSetRequest request, Exception exception) {
        super(request, exception);
    }
}
