/*
 * Pairs a MessagesRequest with either the MessagesResponse it received or the Exception raised
 * instead.
 */
package it.selbera.milanointaxi.taxi.api;

public class MessagesResult extends TaskResult<MessagesRequest, MessagesResponse> {
    public MessagesResult(MessagesRequest request, MessagesResponse response) {
        super(request, response);
    }

    public MessagesResult(MessagesRequest request, Exception exception) {
        super(request, exception);
    }
}
