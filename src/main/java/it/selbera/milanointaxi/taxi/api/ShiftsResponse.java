/*
 * Response with the current shift's name, description, id and forced flag, plus a Shift array.
 */
package it.selbera.milanointaxi.taxi.api;

public class ShiftsResponse extends Response {

    public String ShiftName;
    public String ShiftDescription;
    public Integer ShiftId;
    public Boolean ShiftForced;

    public Shift[] Shift;
}
