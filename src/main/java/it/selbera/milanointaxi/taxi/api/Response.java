/*
 * Base of every server reply: subclasses add their payload beside this shared Result status.
 */
package it.selbera.milanointaxi.taxi.api;

public abstract class Response
{
    public Result Result;
}
