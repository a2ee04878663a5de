/*
 * Ties a RecoverPasswordRequest to either the RecoverPasswordResponse received or the Exception
 * that took its place.
 */
package it.selbera.milanointaxi.taxi.api;

public class RecoverPasswordResult extends TaskResult<RecoverPasswordRequest, RecoverPasswordResponse> {
    public RecoverPasswordResult(RecoverPasswordRequest request, RecoverPasswordResponse response) {
        super(request, response);
    }

    public RecoverPasswordResult(RecoverPasswordRequest request, Exception exception) {
        super(request, exception);
    }
}
