/*
 * Writes the app's log lines to Logcat and to a text file in the logs folder of the app's external
 * files directory. A lazily built singleton opens one file when first used and holds its writer.
 * Each method except eProd and e(Throwable) prints to Logcat first. If the writer exists, each
 * method then posts the timestamped write to a DispatchQueue instead of writing inline. n writes
 * separately into per-minute files, and cleanupLogs deletes everything in the folder except the
 * current file.
 */
package com.jalvivia.yards;

import android.util.Log;

import com.jalvivia.yards.data.time.FastDateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * Class is helper(static) + singleton for file logging
 * Log place - external storage "logs"
 */
@SuppressWarnings("unused")

public class FileLog {

    private static final String TAG = "Yards";
    /**
     * Created by getInstance on first use and kept for the process; every logging call and every
     * queued write goes through it.
     */
    private static FileLog mInstance = null;
    /**
     * Stays null when the log file could not be set up. All file writes except n then become
     * no-ops, while methods that call Log still print to Logcat.
     */
    private OutputStreamWriter mStreamWriter = null;
    private FastDateFormat mDateFormat = null;
    /**
     * Minute-resolution pattern used only by n, so calls within the same minute share one file.
     */
    private FastDateFormat mFileNameDateFormat = null;
    private DispatchQueue mLogDispatchQueue = null;
    private File mCurrentFile = null;

    private FileLog() {
        mDateFormat = FastDateFormat.getInstance("dd_MM_yyyy_HH_mm_ss", Locale.US);
        mFileNameDateFormat = FastDateFormat.getInstance("yyyy-MM-dd_HH-mm", Locale.US);
        mLogDispatchQueue = new DispatchQueue("logDispatchQueue");

        try {
            File sdCard = Main.getAppContext().getExternalFilesDir(null);
            // Without external storage the constructor returns here, leaving both mCurrentFile and
            // mStreamWriter null.
            if (sdCard == null) {
                return;
            }
            File dir = new File(sdCard.getAbsolutePath() + "/logs");
            dir.mkdirs();
            // Named after the creation time to the second, so each new singleton normally gets its
            // own file.
            mCurrentFile = new File(dir, mDateFormat.format(System.currentTimeMillis()) + ".txt");
        } catch (Exception e) {
            //ignore
        }

        // If the block above failed, mCurrentFile is null and the resulting exception is
        // swallowed, so mStreamWriter stays null for the life of the singleton.
        try {
            mCurrentFile.createNewFile();
            // Opened without append, so an existing file with the same name is overwritten.
            FileOutputStream stream = new FileOutputStream(mCurrentFile);
            mStreamWriter = new OutputStreamWriter(stream);
            mStreamWriter.write("-----start log " + mDateFormat.format(System.currentTimeMillis()) + "-----\n");
            mStreamWriter.flush();
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the queued runnables
     * also call it again when they run.
     */
    public static synchronized FileLog getInstance() {
        if (mInstance == null) {
            mInstance = new FileLog();
        }
        return mInstance;
    }

    /**
     * Prints to Logcat at once, then queues the timestamped message line followed by
     * exception.toString(). A write failure, including one from a null exception, is swallowed.
     */
    public static void e(final String message, final Throwable exception) {
        Log.e(TAG, message, exception);
        if (getInstance().mStreamWriter != null) {
            getInstance().mLogDispatchQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        getInstance().mStreamWriter.write(getInstance().mDateFormat.format(System.currentTimeMillis()) + " E\tmessages: " + message + "\n");
                        getInstance().mStreamWriter.write(exception.toString());
                        getInstance().mStreamWriter.flush();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            });
        }
    }

    public static void e(final String message) {
        Log.e(TAG, message);
        if (getInstance().mStreamWriter != null) {
            getInstance().mLogDispatchQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        getInstance().mStreamWriter.write(getInstance().mDateFormat.format(System.currentTimeMillis()) + " E\tmessages: " + message + "\n");
                        getInstance().mStreamWriter.flush();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            });
        }
    }

    /**
     * Writes only to the file, never to Logcat: one timestamped line for the throwable and one per
     * stack frame, then a single flush.
     */
    public static void eProd(final Throwable e) {
        if (getInstance().mStreamWriter != null) {
            getInstance().mLogDispatchQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        getInstance().mStreamWriter.write(getInstance().mDateFormat.format(System.currentTimeMillis()) + " E\tmessages: " + String.valueOf(e) + "\n");
                        StackTraceElement[] stackTraceElements = e.getStackTrace();
                        for (int a = 0; a < stackTraceElements.length; a++) {
                            getInstance().mStreamWriter.write(getInstance().mDateFormat.format(System.currentTimeMillis()) + " E\tmessages: " + stackTraceElements[a] + "\n");
                        }
                        getInstance().mStreamWriter.flush();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            });
        }
    }

    /**
     * Produces the same output as eProd; the throwable is not sent to Logcat.
     */
    public static void e(final Throwable e) {
        if (getInstance().mStreamWriter != null) {
            getInstance().mLogDispatchQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        getInstance().mStreamWriter.write(getInstance().mDateFormat.format(System.currentTimeMillis()) + " E\tmessages: " + String.valueOf(e) + "\n");
                        StackTraceElement[] stackTraceElements = e.getStackTrace();
                        for (int a = 0; a < stackTraceElements.length; a++) {
                            getInstance().mStreamWriter.write(getInstance().mDateFormat.format(System.currentTimeMillis()) + " E\tmessages: " + stackTraceElements[a] + "\n");
                        }
                        getInstance().mStreamWriter.flush();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            });
        }
    }

    /**
     * Logcat output happens on every call; the file line is tagged D and is written only when the
     * writer exists.
     */
    public static void d(final String message) {
        Log.d(TAG, message);
        if (getInstance().mStreamWriter != null) {
            getInstance().mLogDispatchQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        getInstance().mStreamWriter.write(getInstance().mDateFormat.format(System.currentTimeMillis()) + " D\tmessages: " + message + "\n");
                        getInstance().mStreamWriter.flush();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            });
        }
    }

    public static void w(final String message) {
        Log.w(TAG, message);
        if (getInstance().mStreamWriter != null) {
            getInstance().mLogDispatchQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        getInstance().mStreamWriter.write(getInstance().mDateFormat.format(System.currentTimeMillis()) + " W\tmessages: " + message + "\n");
                        getInstance().mStreamWriter.flush();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            });
        }
    }

    /**
     * Runs on the caller's thread rather than the dispatch queue. It deletes every entry in logs
     * except the current session file, including n's per-minute files. If the singleton did not
     * exist yet, getInstance creates it after listFiles has run, so its new file is not in the
     * array.
     */
    public static void cleanupLogs() {
        File dir;
        File sdCard = Main.getAppContext().getExternalFilesDir(null);
        if (sdCard == null) {
            return;
        }
        dir = new File(sdCard.getAbsolutePath() + "/logs");
        // listFiles returns null when the directory is missing or unreadable, leaving nothing to
        // delete.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int a = 0; a < files.length; a++) {
            File file = files[a];
            if (getInstance().mCurrentFile != null && file.getAbsolutePath().equals(getInstance().mCurrentFile.getAbsolutePath())) {
                continue;
            }
            file.delete();
        }
    }

    /**
     * Does not depend on mStreamWriter. Each call opens log_ plus the current minute, writes the
     * timestamp and the message on separate lines, then closes the file. Two calls in the same
     * minute land in one file; a call in the next minute starts a new file.
     */
    public static void n(final String message) {
        final FileLog fileLog = getInstance();
        fileLog.mLogDispatchQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    File sdCard = Main.getAppContext().getExternalFilesDir(null);
                    if (sdCard == null) {
                        return;
                    }
                    File dir = new File(sdCard.getAbsolutePath() + "/logs");
                    dir.mkdirs();
                    File file = new File(dir, "log_" + fileLog.mFileNameDateFormat.format(System.currentTimeMillis()) + ".txt");
                    OutputStreamWriter streamWriter;
                    FileOutputStream stream;
                    // A new file is created; an existing one is opened in append mode so earlier
                    // entries from that minute are kept.
                    if (!file.exists()) {
                        file.createNewFile();
                        stream = new FileOutputStream(file);
                    } else {
                        stream = new FileOutputStream(file, true);
                    }
                    streamWriter = new OutputStreamWriter(stream);
                    streamWriter.write(fileLog.mDateFormat.format(System.currentTimeMillis()) + "\n" + message + "\n");

                    streamWriter.flush();
                    streamWriter.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        });
    }
}
