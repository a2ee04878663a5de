/*
 * Pairs a map request with its response or with the exception raised, through the TaskResult
 * constructors.
 */
package it.selbera.milanointaxi.taxi.api;

public class MapResult extends TaskResult<MapRequest, MapResponse> {
    public MapResult(MapRequest request, MapResponse response) {
        super(request, response);
    }

    public MapResult(MapRequest request, Exception exception) {
        super(request, exception);
    }
}
