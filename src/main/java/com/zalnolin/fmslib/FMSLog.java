/*
 * Logs messages to Logcat and, up to a configurable level, to rotating text files in an FMSLog
 * folder under the app's files directory. The file size limit, number of files and minimum level
 * are kept in preferences, and a stored value of zero falls back to a default. Every file write
 * goes to slot 0. When slot 0 nears the size limit, rotateFiles moves it to the first free
 * numbered slot; if every slot is taken, it shifts the numbered files down and reuses the top
 * slot. getLogs reads slots 1 upward, then slot 0.
 */
package com.zalnolin.fmslib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FMSLog {
    /**
     * %d is the slot number; slot 0 is the file currently being written.
     */
    private static final String LOG_PATH = "FMSLog/fmsLog.%d.txt";
    private static final String FILE_NUMBER_PREF_KEY = "FMSLog/fileNumber";
    private static final String MAX_LENGTH_PREF_KEY = "FMSLog/maxLength";
    private static final String MINIMUM_LOG_LEVEL_PREF_KEY = "FMSLog/minLogLevel";
    /**
     * Shared by every appendLog call, which is why appendLog is synchronized.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final long DEFAULT_MAX_FILE_LENGTH = 1024 * 1024;   // 1 MB per file max
    private static final long DEFAULT_NUMBER_OF_FILES = 3;   // 3 files limit
    private static final long DEFAULT_MINIMUM_LOG_LEVEL = LogType.DEBUG.getPriority();

    public static void setMaxFileLength(long fileLength) {
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                MAX_LENGTH_PREF_KEY,
                fileLength);
    }

    /**
     * A stored 0 falls back to the 1 MiB default.
     */
    public static long getMaxFileLength() {
        long maxFileLength = FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                MAX_LENGTH_PREF_KEY);
        if (maxFileLength == 0) {
            maxFileLength = DEFAULT_MAX_FILE_LENGTH;
        }
        return maxFileLength;
    }

    public static void setMinimumLogLevel(long minLogLevel) {
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                MINIMUM_LOG_LEVEL_PREF_KEY,
                minLogLevel);
    }

    /**
     * A stored 0 falls back to DEBUG (3). Because priorities are compared with <=, a level of 1
     * sends only errors to the file and 4 also sends verbose messages.
     */
    public static long getMinimumLogLevel() {
        long minimumLogLevel = FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                MINIMUM_LOG_LEVEL_PREF_KEY);
        if (minimumLogLevel == 0) {
            minimumLogLevel = DEFAULT_MINIMUM_LOG_LEVEL;
        }
        return minimumLogLevel;
    }

    /**
     * Changing the count deletes every existing log file and recreates the empty folder.
     */
    public static void setNumberOfFiles(long fileNumber) {
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                FILE_NUMBER_PREF_KEY,
                fileNumber);

        clearLogsFolder();
    }

    /**
     * Values below 3, including 0, are raised to 3, so rotation always uses at least slots 0, 1
     * and 2.
     */
    public static long getNumberOfFiles() {
        long numberOfFiles = FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                FILE_NUMBER_PREF_KEY);
        if (numberOfFiles == 0 || numberOfFiles < DEFAULT_NUMBER_OF_FILES) {
            numberOfFiles = DEFAULT_NUMBER_OF_FILES;
        }
        return numberOfFiles;
    }

    /**
     * A lower number means more severe; the file filter keeps types whose priority is at most the
     * minimum log level.
     */
    public enum LogType {
        ERROR(1),
        INFO (2),
        DEBUG (3),
        VERBOSE (4);
        
        private int priority;

        LogType(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return this.priority;
        }
    }

    // Call FMSLog.* same as Log.*; messages up to the minimum log level are also written to the log file
    public static void e(String message) { log(message, LogType.ERROR, null); }
    public static void e(String message, Throwable throwable) { log(message, LogType.ERROR, throwable); }
    public static void d(String message) { log(message, LogType.DEBUG, null); }
    public static void i(String message) { log(message, LogType.INFO, null); }
    public static void v(String message) { log(message, LogType.VERBOSE, null); }

    private static void log(String message, LogType type, Throwable throwable) {
        if (type == LogType.VERBOSE) {
            Log.v(FMSApplication.APP_LOG_TAG, message);
        } else if (type == LogType.ERROR) {
            if (throwable == null) {
                Log.e(FMSApplication.APP_LOG_TAG, message);
            } else {
                Log.e(FMSApplication.APP_LOG_TAG, message, throwable);
            }
        } else if (type == LogType.INFO) {
            Log.i(FMSApplication.APP_LOG_TAG, message);
        } else if (type == LogType.DEBUG) {
            Log.d(FMSApplication.APP_LOG_TAG, message);
        }

        // With the default level 3, ERROR, INFO and DEBUG reach the file, and VERBOSE goes only to
        // Logcat. A throwable's message is appended to the text with no separator, and its stack
        // trace goes only to Logcat.
        if (type.getPriority() <= FMSLog.getMinimumLogLevel())
            writeMessageToFile(throwable != null?(new StringBuilder(message).append(throwable.getMessage()).toString()):message, type);
    }

    private static void writeMessageToFile(String message, LogType type) {
        File logFile = getCurrentLogFile();
        appendLog(logFile, message, type);
    }

    /**
     * Rotates when slot 0 is within 100 bytes of the limit, for example at 1,048,476 bytes with
     * the 1 MiB default. getZeroFile then creates a fresh empty slot 0.
     */
    private static File getCurrentLogFile() {
        File currentFile = getZeroFile();

        if (currentFile.length() >= getMaxFileLength() - 100) {
            rotateFiles(currentFile);
            currentFile = getZeroFile();
        }

        return currentFile;
    }

    // synchronized: the shared dateFormat is not thread-safe.
    private static synchronized void appendLog(File file, String text, LogType type)
    {
        // Opens the file in append mode; each entry becomes one line shaped like "yyyy-MM-dd
        // HH:mm:ss INFO/ text".
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(file, true))) {
            buf.append(dateFormat.format(new Date()));
            buf.append(" ");
            buf.append(type.name());
            buf.append("/ ");
            buf.append(text);
            buf.newLine();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns slot 0, creating the FMSLog folder and an empty file if they are missing. Creation
     * errors are printed and the File is returned anyway.
     */
    private static File getZeroFile() {
        File zeroFile = new File(FMSApplication.appContext().getFilesDir(),
                String.format(LOG_PATH, 0));

        if (!zeroFile.exists()) {
            try {
                if (!zeroFile.getParentFile().exists()) {
                    zeroFile.getParentFile().mkdirs();
                }
                zeroFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return zeroFile;
    }

    /**
     * First tries slots 1 to count-1 in order and renames slot 0 into the first one that is
     * missing or empty. If all are full, with the default 3 slots, 2 is renamed onto 1 and then 0
     * onto 2. The old content of slot 1 is replaced, and slot 2 holds the most recently rotated
     * file.
     */
    private static void rotateFiles(File rotatingFile) {
        boolean rotated = false;
        for (int i = 1; i < getNumberOfFiles() && !rotated; i++) {
            File f = new File(FMSApplication.appContext().getFilesDir(),
                    String.format(LOG_PATH, i));
            if (!f.exists() || f.length() < 1) {
                rotatingFile.renameTo(f);
                rotated = true;
            }
        }

        if (!rotated) {
            // shift
            for (int i = 2; i < getNumberOfFiles(); i++) {
                new File(FMSApplication.appContext().getFilesDir(),
                        String.format(LOG_PATH, i)).renameTo(new File(FMSApplication.appContext().getFilesDir(),
                                String.format(LOG_PATH, i - 1)));

                if (i == getNumberOfFiles() - 1) {
                    new File(FMSApplication.appContext().getFilesDir(),
                            String.format(LOG_PATH, 0)).renameTo(new File(FMSApplication.appContext().getFilesDir(),
                            String.format(LOG_PATH, i)));
                }
            }
        }
    }

    /**
     * Concatenates slots 1 to count-1 and then slot 0, ending each line with the platform line
     * separator. Returns "" if the folder is missing or empty, and skips slots whose files do not
     * exist.
     */
    public static String getLogs() {
        File logRoot = new File(FMSApplication.appContext().getFilesDir(), "FMSLog");
        if (!logRoot.exists() || logRoot.listFiles().length == 0) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        String newline = System.getProperty("line.separator");
        for (int i = 1; i < getNumberOfFiles(); i++) {
            try {
                File file = new File(FMSApplication.appContext().getFilesDir(),
                        String.format(LOG_PATH, i));
                if (!file.exists())
                    continue;

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    String nextLine;

                    while ((nextLine = reader.readLine()) != null) {
                        stringBuilder.append(nextLine);
                        stringBuilder.append(newline);
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        File file = new File(FMSApplication.appContext().getFilesDir(),
                String.format(LOG_PATH, 0));

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String nextLine;

            while ((nextLine = reader.readLine()) != null) {
                stringBuilder.append(nextLine);
                stringBuilder.append(newline);
            }
        }
        catch (Exception e) {
            // a missing or unreadable current file is ignored
        }


        return stringBuilder.toString();
    }

    /**
     * Lists each entry of the FMSLog folder as "name:length ", for example "fmsLog.0.txt:512 ".
     */
    private static String getListOfLogFiles() {
        File logRoot = new File(FMSApplication.appContext().getFilesDir(), "FMSLog");
        if (!logRoot.exists() || logRoot.listFiles().length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        File dir = logRoot;
        for (String fileName : dir.list()) {
            File file = new File(dir, fileName);
            builder.append(file.getName());
            builder.append(":");
            builder.append(file.length());
            builder.append(" ");
        }

        return builder.toString();
    }

    /**
     * Deletes the folder with its files and recreates it empty; does nothing when the folder is
     * absent or already empty.
     */
    private static void clearLogsFolder() {
        File logRoot = new File(FMSApplication.appContext().getFilesDir(), "FMSLog");
        if (!logRoot.exists() || logRoot.listFiles().length == 0) {
            return;
        }

        FMSFile.deleteFiles(logRoot);
        logRoot.mkdirs();
    }
}
