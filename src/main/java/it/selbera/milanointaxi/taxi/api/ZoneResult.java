/*
 * Pairs a ZoneRequest with either its ZoneResponse or an Exception, one constructor each.
 */
package it.selbera.milanointaxi.taxi.api;

public class ZoneResult extends TaskResult<ZoneRequest, ZoneResponse> {

	public ZoneResult(ZoneRequest request, ZoneResponse response){
		super(request, response);
	}

	public ZoneResult(ZoneRequest request, Exception responseException){
		super(request, responseException);
	}
}
