/*
 * Server reply to a location report, adding state and zone fields to Response; every added field
 * is boxed and may be null.
 */
package it.selbera.milanointaxi.taxi.api;

public class LocationResponse extends Response {
    public Integer State;
    public String StateDescription;
    public Integer ZoneId;
    public String ZoneName;
    public Integer ZoneRank;
}
