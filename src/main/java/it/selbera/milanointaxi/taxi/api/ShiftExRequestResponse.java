/*
 * Response with two dates next to the inherited Result.
 */
package it.selbera.milanointaxi.taxi.api;

import java.util.Date;

public class ShiftExRequestResponse extends Response {

    public Date ApplyNoLaterThanDateTime;
    public Date ShiftExStartDateMin;
}
