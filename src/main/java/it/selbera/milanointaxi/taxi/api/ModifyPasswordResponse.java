/*
 * Password-change reply that adds nothing to the inherited Result status.
 */
package it.selbera.milanointaxi.taxi.api;

public class ModifyPasswordResponse extends Response {

}
