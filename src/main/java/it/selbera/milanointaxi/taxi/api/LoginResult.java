/*
 * Login outcome that flags when the server sent its own message.
 */
package it.selbera.milanointaxi.taxi.api;

public class LoginResult extends TaskResult<LoginRequest, LoginResponse> {
    public final boolean servermessage;

    public LoginResult(LoginRequest request, LoginResponse response) {
        super(request, response);

        // A result code above 1, for example 2, sets servermessage and replaces error with the
        // server's description; codes of 1 or below leave error as TaskResult set it.
        servermessage = response.Result.Code > 1;
        if (servermessage) {
            error = response.Result.Description;
        }
    }

    public LoginResult(LoginRequest request, Exception exception) {
        super(request, exception);

        servermessage = false;
    }
}
