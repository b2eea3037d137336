/*
 * Checked exception pairing an ErrorCode with a message; getErrorCode returns the code, and
 * toString shows only the code, not the message.
 */
package pl.brarevo.cardreader.error;

public class SmartCardException extends Exception {
    private final ErrorCode errorCode;

    public SmartCardException(ErrorCode error, String message) {
        super(message);
        errorCode = error;
    }

    /**
     * Get detailed error code.
     *
     * @return ErrorCode
     */
    public final ErrorCode getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String toString() {
        return "SmartCardException : " + errorCode.toString();
    }
}
