/*
 * Response type for a sent message; it adds no fields to Response.
 */
package it.selbera.milanointaxi.taxi.api;

public class MessageNewResponse extends Response {

}
