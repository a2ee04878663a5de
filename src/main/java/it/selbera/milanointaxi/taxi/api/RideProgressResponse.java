/*
 * Response echoing a Progress value alongside the inherited Result.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideProgressResponse extends Response
{
    public Progress Progress;
}
