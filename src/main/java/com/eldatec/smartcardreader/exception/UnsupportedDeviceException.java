package com.eldatec.smartcardreader.exception;

/**
 * Unsupported device connection attempt.
 */
public final class UnsupportedDeviceException extends Exception {
}
