/*
 * Pairs a PlateRequest with its PlateResponse or the Exception raised instead, and marks replies
 * that carry a server message.
 */
package it.selbera.milanointaxi.taxi.api;

public class PlateResult extends TaskResult<PlateRequest, PlateResponse> {
    public final boolean servermessage;

    public PlateResult(PlateRequest request, PlateResponse response){
        super(request, response);

        // Any Code above zero means the server sent a message, and its Description becomes the
        // inherited error. A Code of 0 or below leaves error untouched. Result must be non-null
        // here.
        servermessage = response.Result.Code > 0;

        if(servermessage){
            error = response.Result.Description;
        }
    }

    public PlateResult(PlateRequest request, Exception exception){
        super(request, exception);

        servermessage = false;
    }
}
