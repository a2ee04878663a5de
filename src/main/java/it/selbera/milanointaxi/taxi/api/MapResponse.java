/*
 * Server reply carrying the zone list as an array of MapZone.
 */
package it.selbera.milanointaxi.taxi.api;

public class MapResponse extends Response {
    public MapZone[] MapZone;
}
