/*
 * Server reply to a messages query: the inherited Result status plus the Message array.
 */
package it.selbera.milanointaxi.taxi.api;

public class MessagesResponse extends Response
{
    public Message[] Message;
}
