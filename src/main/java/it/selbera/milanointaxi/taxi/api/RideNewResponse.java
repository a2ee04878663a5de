/*
 * Response for the new-ride call: a single Ride plus the two message counters next to the
 * inherited Result.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideNewResponse extends Response {

    public Ride Ride;
    public int NewCDMIMessages;
    public int NewDriverMessages;
}
