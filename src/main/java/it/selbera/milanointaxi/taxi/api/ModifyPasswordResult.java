/*
 * Ties a ModifyPasswordRequest to either the ModifyPasswordResponse it got back or the Exception
 * that took its place.
 */
package it.selbera.milanointaxi.taxi.api;

public class ModifyPasswordResult extends TaskResult<ModifyPasswordRequest, ModifyPasswordResponse> {
    public ModifyPasswordResult(ModifyPasswordRequest request, ModifyPasswordResponse response) {
        super(request, response);
    }

    public ModifyPasswordResult(ModifyPasswordRequest request, Exception exception) {
        super(request, exception);
    }
}
