/*
 * Response listing ShiftEx options, a ShiftExType string and ShiftExSatSunShiftEx pairs.
 */
package it.selbera.milanointaxi.taxi.api;

public class ShiftExsResponse extends Response {

    public ShiftEx[] ShiftEx;
    public String ShiftExType;
    public ShiftExSatSunShiftEx[] ShiftExSatSunShiftEx;
}
