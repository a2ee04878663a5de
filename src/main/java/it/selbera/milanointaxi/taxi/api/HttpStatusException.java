/*
 * Exception carrying the HTTP status a server returned, kept in Status; status 404 gives the
 * message "Server returned status: 404".
 */
package it.selbera.milanointaxi.taxi.api;

public class HttpStatusException extends Exception {
    private static final long serialVersionUID = -4148433499415212382L;

    public final int Status;

    public HttpStatusException(int status) {
        super(String.format("Server returned status: %1$d", status));

        Status = status;
    }
}
