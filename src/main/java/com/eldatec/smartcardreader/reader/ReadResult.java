package com.eldatec.smartcardreader.reader;

import java.io.ByteArrayOutputStream;

import pl.brarevo.tacholib.TachoAdditionalData;

/**
 * A class to hold the results of a tachograph read.
 */
public final class ReadResult {

  // On success
  ByteArrayOutputStream data = null;
  TachoAdditionalData additionalData = null;

  // On error
  String errorKey = "";

  /**
   * True only from the data constructor. On error, data and additionalData stay null; on success,
   * errorKey stays "".
   */
  public boolean success;

  /**
   * Creates a success container.
   */
  public ReadResult(ByteArrayOutputStream data, TachoAdditionalData additionalData) {
    this.success = true;
    this.data = data;
    this.additionalData = additionalData;
  }

  /**
   * Creates an error container.
   */
  public ReadResult(String errorKey) {
    this.success = false;
    this.errorKey = errorKey;
  }
}
