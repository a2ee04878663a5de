/*
 * Pairs a VerificationCodeNewRequest with its response or failure; TaskResult treats only code 0
 * as success.
 */
package it.selbera.milanointaxi.taxi.api;

public class VerificationCodeNewResult extends TaskResult<VerificationCodeNewRequest, VerificationCodeNewResponse> {

    public VerificationCodeNewResult(VerificationCodeNewRequest request, VerificationCodeNewResponse response) {
        super(request, response);
    }

    public VerificationCodeNewResult(VerificationCodeNewRequest request, Exception exception) {
        super(request, exception);
    }
}
