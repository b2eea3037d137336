/*
 * Manages the folder of daily log directories: it chooses where that folder lives, prunes dated
 * subfolders older than 30 days when constructed, and packs the whole tree into logs.zip.
 * createZip replaces any earlier archive, writes the new one inside the same folder and returns
 * it, or null when writing fails; deleteZip removes it afterwards. AppLogger checks the
 * package-private context field before writing.
 */
package pl.brarevo.mobile.geo.support;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LogArchiver {
    /**
     * 30 days of 86 400 000 ms each, which is 2 592 000 000 ms.
     */
    private final long retentionMillis = 86400000L * 30;
    private final String datePattern = "yyyy-MM-dd";
    private final int bufferSize = 2048;
    private final String zipName = "logs.zip";
    Context context = null;

    public LogArchiver(Context context) {
        this.context = context;
        // Pruning runs once per instance, so old folders go only when a new archiver is built.
        this.pruneOldDirs();
    }

    private boolean deleteRecursively(File target) {
        boolean result;

        // A missing target counts as deleted. For a directory, the result reflects only its own
        // removal, so one that still holds an undeletable child returns false.
        if (!target.exists()) {
            result = true;
        } else if (target.isFile()) {
            result = target.delete();
        } else {
            for (File child : target.listFiles()) {
                this.deleteRecursively(child);
            }
            result = target.delete();
        }

        return result;
    }

    /**
     * Entry names carry the path relative to the logs folder: log.log inside a day folder becomes
     * that folder name, a separator and log.log.
     */
    private void addToZip(File file, ZipOutputStream zos, String prefix) throws IOException {
        if (file.exists()) {
            File[] entries = file.listFiles();
            byte[] buffer = new byte[this.bufferSize];

            for (int i = 0; i < entries.length; i++) {
                File archiveFile = entries[i];
                // logs.zip lives in the folder being zipped and is already open for writing, so it
                // is skipped to keep the archive out of itself.
                if (!archiveFile.getName().equals(this.zipName)) {
                    if (!archiveFile.isDirectory()) {
                        try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(archiveFile), this.bufferSize)) {
                            ZipEntry entry = new ZipEntry(prefix + archiveFile.getName());
                            zos.putNextEntry(entry);

                            int count;
                            while ((count = origin.read(buffer, 0, this.bufferSize)) != -1) {
                                zos.write(buffer, 0, count);
                            }
                        }
                    } else {
                        addToZip(archiveFile, zos, prefix + archiveFile.getName() + File.separator);
                    }
                }
            }
        }
    }

    private void pruneOldDirs() {
        File basePath = new File(this.getLogsDirectory());

        if (basePath.exists()) {
            File[] entries = basePath.listFiles();
            DateFormat dateFormat = new SimpleDateFormat(this.datePattern);
            long now = System.currentTimeMillis();

            for (File entry : entries) {
                // Plain files at the top level, including logs.zip, are never pruned here.
                if (!entry.isFile()) {
                    Date date;

                    try {
                        date = dateFormat.parse(entry.getName());
                    } catch (ParseException p) {
                        // skip directories not named by datePattern
                        continue;
                    }

                    // A parsed name gives midnight local time of that day, so a folder goes once
                    // more than 30 days have passed since the start of its date.
                    if (now - date.getTime() > retentionMillis) {
                        deleteRecursively(entry);
                    }
                }
            }
        }
    }

    private String zipPath() {
        return getLogsDirectory() + File.separator + this.zipName;
    }

    public final File createZip() {
        File result = null;
        try {
            File zipFile = new File(zipPath());
            // Remove any previous archive before zipping.
            this.deleteZip();

            // try-with-resources closes the stream, which finishes the archive, before the file is
            // returned.
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
                File logsDir = new File(getLogsDirectory());
                addToZip(logsDir, zos, "");
            }
            result = zipFile;
        } catch (IOException ignored) {
            // A failed zip gives null.
        }

        return result;
    }

    public final void deleteZip() {
        File zipFile = new File(zipPath());
        if (zipFile.exists()) {
            zipFile.delete();
        }
    }

    final String getLogsDirectory() {
        // Re-evaluated on each call: external app storage is used when mounted and available,
        // otherwise internal files storage, with "tracker" appended to either.
        File internalDir = this.context.getFilesDir();

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalDir = this.context.getExternalFilesDir(null);
            if (externalDir != null) {
                internalDir = externalDir;
            }
        }

        return internalDir.getAbsolutePath() + File.separator + "tracker";
    }
}
