/*
 * Immutable outcome of one call, built by ScpmResults from a Bundle or an exception. The
 * constructor does no validation, so resultMessage and token may be null.
 */
package app.result;

/**
 * Outcome of one policy provider call: resultCode is 1 on success and 0 on failure, statusCode 0
 * when the provider had nothing to object (-1 when the call itself threw). resultMessage holds the
 * provider's result message and token what the call returned (for register, the token).
 */
public class BaseResult {
    public final int statusCode;
    public final int resultCode;
    public final String resultMessage;
    public final String token;

    public BaseResult(int statusCode, int resultCode, String resultMessage, String token) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
        this.token = token;
    }
}
