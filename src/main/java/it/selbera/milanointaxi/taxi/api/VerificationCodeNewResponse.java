/*
 * Response carrying the VerificationCode string beside the inherited Result.
 */
package it.selbera.milanointaxi.taxi.api;

public class VerificationCodeNewResponse extends Response {

    public String VerificationCode;
}
