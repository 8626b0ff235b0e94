/*
 * Carries a numeric error code with the exception message, taken either directly from the caller
 * or from a MobiTimeErrorMessage, whose errno and message fill the code and the message.
 */
package se.obvonia.android.net;

import se.obvonia.android.net.Models.MobiTimeErrorMessage;

public class HttpException extends Exception {

    private static final long serialVersionUID = -8485741499506789406L;

    /**
     * Status code 424, kept as a named constant for callers to compare against code.
     */
    public static final int HTTP_STATUS_METHOD_FAILURE = 424;

    /**
     * Name of a response header that carries a status code.
     */
    public static final String HTTP_HEADER_X_STATUS_CODE = "X-Status-Code";

    public int code;
    /**
     * Set only by the constructors that take a MobiTimeErrorMessage; it stays null for the
     * int-code constructors.
     */
    public MobiTimeErrorMessage mobiTimeErrorMessage;

    public HttpException(int code, String message) {
        super(message);

        this.code = code;
    }

    public HttpException(MobiTimeErrorMessage mobiTimeErrorMessage) {
        super(mobiTimeErrorMessage.message);

        this.code = mobiTimeErrorMessage.errno;
        this.mobiTimeErrorMessage = mobiTimeErrorMessage;
    }

    public HttpException(int code, String message, Throwable cause) {
        super(message, cause);

        this.code = code;
    }

    public HttpException(MobiTimeErrorMessage mobiTimeErrorMessage, Throwable cause) {
        super(mobiTimeErrorMessage.message, cause);

        this.code = mobiTimeErrorMessage.errno;
        this.mobiTimeErrorMessage = mobiTimeErrorMessage;
    }

    /**
     * Adds the code to the standard message, e.g. "...HttpException: timeout code=500".
     */
    @Override
    public String toString() {
        return super.toString() + " code=" + code;
    }
}
