/*
 * Writes byte chunks to a file through a buffered stream. open must be called before write, close
 * or getFile; until then the stream is null. Each write is flushed straight away, so data already
 * reaches the file even if close is never called.
 */
package pl.brarevo.cardreader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BinaryFileWriter {
    private BufferedOutputStream output;
    private File tempFile;

    public final synchronized void close() {
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void open(File target) throws IOException {
        try {
            tempFile = target;
            // The result of createNewFile is not needed, since FileOutputStream opens an existing
            // file anyway and truncates it.
            tempFile.createNewFile();
            output = new BufferedOutputStream(new FileOutputStream(tempFile));
        } catch (IOException e) {
            // The cause is dropped, so callers only learn that opening failed.
            throw new IOException();
        }
    }

    public final synchronized void write(byte[] data) {
        try {
            output.write(data);
            output.flush();
        } catch (IOException e) {
            // Write errors are printed rather than thrown, so a caller cannot detect a lost chunk.
            e.printStackTrace();
        }
    }

    public final synchronized File getFile() {
        return tempFile;
    }
}
