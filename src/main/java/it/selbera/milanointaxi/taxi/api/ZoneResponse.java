/*
 * Reply holding a zone's id, name, rank and drivers.
 */
package it.selbera.milanointaxi.taxi.api;

public class ZoneResponse extends Response{

	public Integer ZoneId;
	public String ZoneName;
	public Integer ZoneRank;
	public ZoneDriver[] ZoneDriver;


}
