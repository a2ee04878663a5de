/*
 * Pairs a ZonesRequest with either its ZonesResponse or an Exception, one constructor each.
 */
package it.selbera.milanointaxi.taxi.api;

public class ZonesResult extends TaskResult<ZonesRequest, ZonesResponse>{

	public ZonesResult(ZonesRequest request, ZonesResponse response){
		super(request, response);
	}

	public ZonesResult(ZonesRequest request, Exception responseException){
		super(request, responseException);
	}
}
