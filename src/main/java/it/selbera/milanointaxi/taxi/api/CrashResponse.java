/*
 * Response type for a crash report; it adds no fields to the shared Response base.
 */
package it.selbera.milanointaxi.taxi.api;

public class CrashResponse extends Response {

}
