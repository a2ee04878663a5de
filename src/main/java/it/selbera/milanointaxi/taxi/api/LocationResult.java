/*
 * Pairs a location request with either its response or the exception raised while sending it,
 * through the shared TaskResult constructors.
 */
package it.selbera.milanointaxi.taxi.api;

public class LocationResult extends TaskResult<LocationRequest, LocationResponse> {
    public LocationResult(LocationRequest request, LocationResponse response) {
        super(request, response);
    }

    public LocationResult(LocationRequest request, Exception exception) {
        super(request, exception);
    }
}
