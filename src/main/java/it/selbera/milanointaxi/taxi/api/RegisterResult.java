/*
 * Pairs a RegisterRequest with either the RegisterResponse received or the Exception raised
 * instead.
 */
package it.selbera.milanointaxi.taxi.api;

public class RegisterResult extends TaskResult<RegisterRequest, RegisterResponse> {
    public RegisterResult(RegisterRequest request, RegisterResponse response) {
        super(request, response);
    }

    public RegisterResult(RegisterRequest request, Exception exception) {
        super(request, exception);
    }
}
