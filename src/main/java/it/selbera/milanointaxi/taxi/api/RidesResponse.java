/*
 * Response holding the rides as a DriverRide array in the field Ride.
 */
package it.selbera.milanointaxi.taxi.api;

public class RidesResponse extends Response {

    public DriverRide[] Ride;
}
