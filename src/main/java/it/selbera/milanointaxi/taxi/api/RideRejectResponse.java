/*
 * Empty response body; only the inherited Result matters.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideRejectResponse extends Response
{
}
