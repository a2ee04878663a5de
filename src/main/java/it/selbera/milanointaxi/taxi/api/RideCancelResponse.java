/*
 * Cancel reply that adds nothing to the inherited Result status.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideCancelResponse extends Response
{
}
