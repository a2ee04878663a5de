/*
 * Result base for ride transaction calls that widens success. TaskResult sets success only for
 * code 0, and the response constructor here also sets it for -4. The exception path is passed
 * through unchanged.
 */
package it.selbera.milanointaxi.taxi.api;

public class RideTransactionResult<TRequest, TResponse extends Response> extends TaskResult<TRequest, TResponse> {

    public RideTransactionResult(TRequest request, TResponse response) {
        super(request, response);

        // il codice -4 viene considerato anch'esso un successo
        if (response != null && response.Result.Code == -4)
        {
            // The error text formatted by TaskResult for a non-zero code stays set, so callers
            // must check success rather than whether error is null.
            success = true;
        }
    }

    public RideTransactionResult(TRequest request, Exception exception) {
        super(request, exception);
    }
}
