/*
 * Gathering reply that adds nothing to the inherited Result status.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideGatheringResponse extends Response
{
}
