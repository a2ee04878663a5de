/*
 * Empty response body; only the inherited Result is read.
 */
package it.selbera.milanointaxi.taxi.api;

public class ShiftSetResponse extends Response {
}
