/*
 * Failure codes that SmartCardException carries alongside its message and prints in its toString.
 */
package pl.brarevo.cardreader.error;

public enum ErrorCode {
    NO_RESULT_DATA,
    NO_REQUESTS,
    ATR_NOT_FOUND,
    DEVICE_NOT_FOUND,
    SELECT_EF_FAILED,
    DF_CHANGE,
    NEGATIVE_ARRAY,
    TRANSMIT_ERROR,
    RECEIVED_NULL,
    NO_INTERFACES,
    USB_DEVICE_NULL,
    DEVICE_CONNECTION_FAILED,
    END_POINT_NULL,
    OPEN_FILE_FAILED,
    NO_SIZES,
    NO_APP_ID,
    UNKNOWN;
}
