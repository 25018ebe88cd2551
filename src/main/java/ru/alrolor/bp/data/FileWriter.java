/*
 * Finds and reads backup files in a BudgetPlanner folder at the root of external storage.
 * prepareDirectory creates the folder when needed and the listing goes through it, while
 * getStringFromFile reads any given path whole as UTF-8 text.
 */
package ru.alrolor.bp.data;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The backup folder BudgetPlanner in external storage. */
public class FileWriter {
    public static boolean isSDReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File prepareDirectory() {
        File folder = new File(Environment.getExternalStorageDirectory(), "BudgetPlanner");
        // Creates the folder and any missing parents; an existing folder is left as it is.
        folder.mkdirs();
        return folder;
    }

    /** Bare names of the backup files, newest first. */
    public static String[] listBackupFileStrings() {
        File[] files = prepareDirectory().listFiles();
        ArrayList<File> backups = new ArrayList<>();
        // listFiles gives null when the folder can't be listed, which leaves the list empty.
        if (files != null) {
            for (File f : files) {
                // Only names that begin with "backup_" and end with ".csv" count.
                if (f.getName().startsWith("backup_") && f.getName().endsWith(".csv")) {
                    backups.add(f);
                }
            }
        }
        File[] sorted = backups.toArray(new File[0]);
        Arrays.sort(sorted, new ComparatorFileModifiedDesc());
        String[] names = new String[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            names[i] = sorted[i].getName();
        }
        return names;
    }

    public static String getStringFromFile(String fullPath) throws Exception {
        FileInputStream stream = new FileInputStream(fullPath);
        try {
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, ending the loop; the chunks are joined in
            // memory and decoded once, so a multibyte character split across two reads stays
            // whole.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            return data.toString("UTF-8");
        } finally {
            stream.close();
        }
    }
}
