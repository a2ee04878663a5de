/*
 * Result of the shift listing. A positive server code sets servermessage and replaces the
 * formatted error with the raw Description, while the exception path always leaves servermessage
 * false.
 */
package it.selbera.milanointaxi.taxi.api;

public class ShiftExsResult extends TaskResult<ShiftExsRequest, ShiftExsResponse> {

    public final boolean servermessage;

    public ShiftExsResult(ShiftExsRequest request, ShiftExsResponse response) {
        super(request, response);
        // Reads response.Result again, so the response must not be null.
        this.servermessage = response.Result.Code > 0;
        if (this.servermessage)
            error = response.Result.Code > 0 ? response.Result.Description : null;
    }

    public ShiftExsResult(ShiftExsRequest request, Exception exception) {
        super(request, exception);
        this.servermessage = false;
    }
}
