/*
 * Plate details returned by the server, beside the inherited Result status.
 */
package it.selbera.milanointaxi.taxi.api;

public class PlateResponse extends Response
{
    public String Plate;
    public String License;
    public String City;
    public String ShiftEx;
    public String SatSunShiftEx;
}
