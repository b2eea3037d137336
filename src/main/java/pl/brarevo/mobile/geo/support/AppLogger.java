/*
 * Appends timestamped lines to text files in a per-day folder under the archiver's logs directory:
 * info lines go to log.log, errors to error.log and exception traces to exception.log. Every
 * method is static and nothing is written until archiver is set and has a context.
 */
package pl.brarevo.mobile.geo.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class AppLogger {
    public static LogArchiver archiver = null;

    public static void info(String message) {
        AppLogger.write(message, "log.log");
    }

    private static void write(String message, String fileName) {
        // Messages logged before setup are dropped without error.
        if (null == AppLogger.archiver || null == AppLogger.archiver.context) {
            return;
        }

        File dir = new File(
                AppLogger.archiver.getLogsDirectory(),
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        // The file is opened in append mode and closed after each line; an IOException is
        // swallowed so a failed write does not reach the caller.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, true))) {
            writer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                    + ": " + message + "\n");
        } catch (IOException e) {
        }
    }

    public static void logException(Throwable e) {
        String logMessage = "Exception";

        // Walks the cause chain: each level adds its message and stack frames, separated by a
        // "caused by:" line, until a throwable with no cause is reached.
        while (true) {
            logMessage += "\n" + e.getMessage();

            for (StackTraceElement el : e.getStackTrace()) {
                logMessage += "\n\t" + el.toString();
            }

            if (e.getCause() == null) {
                break;
            }

            logMessage += "\n" + "caused by:";
            e = e.getCause();
        }

        logMessage += "\n\n";
        // Only a marker goes to log.log; the full trace goes to exception.log.
        AppLogger.write("!Exception", "log.log");
        AppLogger.write(logMessage, "exception.log");
    }

    public static void error(String message) {
        AppLogger.write(message, "error.log");
    }
}
