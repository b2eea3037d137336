/*
 * Final subtype of SmartCardException, adding no fields beyond code and message.
 */
package pl.brarevo.cardreader.error;

public final class SmartCardFailedException extends SmartCardException {
    public SmartCardFailedException(ErrorCode error, String message) {
        super(error, message);
    }
}
