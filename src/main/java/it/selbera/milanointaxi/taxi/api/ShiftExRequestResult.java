/*
 * Result of the shift request that also marks server messages. A positive code sets servermessage
 * and replaces the formatted error with the server's raw Description. For example, code 3 gives
 * that Description as error, while code -1 keeps the TaskResult format.
 */
package it.selbera.milanointaxi.taxi.api;

public class ShiftExRequestResult extends TaskResult<ShiftExRequestRequest, ShiftExRequestResponse> {

    public final boolean servermessage;

    public ShiftExRequestResult(ShiftExRequestRequest request, ShiftExRequestResponse response) {
        super(request, response);
        // The response must be non-null here; its Result is read again.
        this.servermessage = response.Result.Code > 0;
        if (this.servermessage)
            error = response.Result.Code > 0 ? response.Result.Description : null;
    }

    public ShiftExRequestResult(ShiftExRequestRequest request, Exception exception) {
        super(request, exception);
        this.servermessage = false;
    }
}
