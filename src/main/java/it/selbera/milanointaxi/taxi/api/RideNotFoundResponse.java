/*
 * Empty response body; only the Result inherited from Response is read.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideNotFoundResponse extends Response
{
}
