/*
 * Pairs a MessageNewRequest with the outcome of that call: either the MessageNewResponse received
 * or the Exception raised in its place.
 */
package it.selbera.milanointaxi.taxi.api;

public class MessageNewResult extends TaskResult<MessageNewRequest, MessageNewResponse> {
    public MessageNewResult(MessageNewRequest request, MessageNewResponse response) {
        super(request, response);
    }

    public MessageNewResult(MessageNewRequest request, Exception exception) {
        super(request, exception);
    }
}
