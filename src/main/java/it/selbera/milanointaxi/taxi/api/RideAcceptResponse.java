/*
 * Accept reply that adds nothing to the inherited Result status.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideAcceptResponse extends Response
{
}
