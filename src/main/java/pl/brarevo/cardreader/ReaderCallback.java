/*
 * Receives a reader's events: readiness, status codes, a produced file with an identification-only
 * flag, parsed card data, and errors.
 */
package pl.brarevo.cardreader;

import java.io.File;

import pl.brarevo.cardreader.error.SmartCardException;
import pl.brarevo.cardreader.protocol.CardData;

public interface ReaderCallback {
    void onReady();
    void onStatus(int code);
    void onFile(File file, boolean identificationOnly);
    void onResponse(CardData data);
    void onError(SmartCardException error);
}
