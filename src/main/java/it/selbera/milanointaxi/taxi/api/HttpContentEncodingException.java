/*
 * Exception for a response whose content encoding is not supported. It keeps the encoding name and
 * formats it into the message, for example "Unsupported content encoding: br".
 */
package it.selbera.milanointaxi.taxi.api;

public class HttpContentEncodingException extends Exception {
    private static final long serialVersionUID = -4863209211097189398L;

    public final String Encoding;

    public HttpContentEncodingException(String encoding) {
        super(String.format("Unsupported content encoding: %1$s", encoding));

        Encoding = encoding;
    }
}
