/*
 * Password-recovery reply that adds nothing to the inherited Result status.
 */
package it.selbera.milanointaxi.taxi.api;

public class RecoverPasswordResponse extends Response {

}
