/*
 * Status carried by a reply: a numeric Code and its Description text.
 */
package it.selbera.milanointaxi.taxi.api;

public class Result
{
    public int Code;
    public String Description;
}
