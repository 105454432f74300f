/*
 * Records app events as timestamped text lines: saves, sends and photo uploads or deletions of
 * houses, yards and yard objects, plus errors and free-form messages. Each public static method
 * builds a Russian message and hands it to addRecordAppend on the single instance that init
 * creates, so init must run with a Context before any logging call. When Settings has logging on,
 * each line is broadcast locally through Main at once and is then appended to one "log" string in
 * private SharedPreferences on a background thread. getLog reads that string under the same fair
 * lock the appender holds.
 */
package com.jalvivia.yards.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.ModHouse;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.ModYardObject;
import com.jalvivia.yards.data.SendHouse;
import com.jalvivia.yards.data.SendYard;
import com.jalvivia.yards.data.SendYardObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Logging {

    /**
     * Fair lock shared by the constructor, the background append task and getLog, so a read never
     * sees a half-finished read-modify-write of the stored log; waiting threads get it in roughly
     * arrival order.
     */
    private static final Lock lock = new ReentrantLock(true);
    /**
     * Set by init and dereferenced by every logging method; before init, those methods throw
     * NullPointerException (only error(Throwable) swallows it). Calling init again replaces the
     * instance.
     */
    private static Logging mInstance;
    /**
     * Preferences file "logging", whose key "log" holds the entire log as a single concatenated
     * string.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * One worker thread runs the append tasks one at a time in submission order, so stored lines
     * keep the order in which the logging methods were called.
     */
    private static final ExecutorService loggingExecutor = Executors.newSingleThreadExecutor();
    private static LoggingListener mLoggingListener;

    /**
     * House records carry only the house id and no action type, so they always use the "change"
     * wording, unlike the yard and object records.
     */
    public static void houseSave(ModHouse modHouse) {
        mInstance.addRecordAppend(String.format(Locale.US, "Сохранение: изменение дома %s", modHouse.getHouseId()));
    }

    public static void houseSend(SendHouse sendHouse) {
        mInstance.addRecordAppend(String.format(Locale.US, "Отправка: изменение дома %s", sendHouse.getHouseId()));
    }

    public static void houseSended(SendHouse sendHouse) {
        mInstance.addRecordAppend(String.format(Locale.US, "Отправлено: изменение дома %s", sendHouse.getHouseId()));
    }

    public static void yardSave(ModYard modYard) {
        // Add, Edit and Delete each choose a different verb for the same yard id. Any other action
        // type logs nothing, and a null one makes the enum switch throw NullPointerException.
        switch (modYard.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Сохранение: добавление двора %s", modYard.getYardId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Сохранение: изменение двора %s", modYard.getYardId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Сохранение: удаление двора %s", modYard.getYardId()));
                break;
        }
    }

    /**
     * Logged when a yard change starts to be sent; yardSended logs the matching completion, so the
     * pair brackets one send in the log.
     */
    public static void yardSend(SendYard sendYard) {
        switch (sendYard.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка: добавление двора %s", sendYard.getYardId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка: изменение двора %s", sendYard.getYardId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка: удаление двора %s", sendYard.getYardId()));
                break;
        }
    }

    /**
     * Logged before a yard photo upload; it has no picture id yet, while yardPhotoAdded logs the
     * id once the upload is done.
     */
    public static void yardPhotoAdd(SendYard sendYard) {
        switch (sendYard.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка фотографии; добавление двора %s", sendYard.getYardId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка фотографии: изменение двора %s", sendYard.getYardId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка фотографии: удаление двора %s", sendYard.getYardId()));
                break;
        }
    }

    /**
     * The picture id fills the first placeholder and the yard id the second; for example, picture
     * "p1" on yard 7 yields a line naming p1 and then 7.
     */
    public static void yardPhotoAdded(SendYard sendYard, String pictureId) {
        switch (sendYard.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлена фотография %s: добавление двора %s", pictureId, sendYard.getYardId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлена фотография %s: изменение двора %s", pictureId, sendYard.getYardId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлена фотография %s: удаление двора %s", pictureId, sendYard.getYardId()));
                break;
        }
    }

    /**
     * Start of a photo deletion for a yard, with the same picture-then-yard argument order as the
     * upload records.
     */
    public static void yardPhotoDelete(SendYard sendYard, String pictureId) {
        switch (sendYard.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Удаление фотографии %s: добавление двора %s", pictureId, sendYard.getYardId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Удаление фотографии %s: изменение двора %s", pictureId, sendYard.getYardId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Удаление фотографии %s: удаление двора %s", pictureId, sendYard.getYardId()));
                break;
        }
    }

    /**
     * Completion counterpart of yardPhotoDelete, with the same argument order.
     */
    public static void yardPhotoDeleted(SendYard sendYard, String pictureId) {
        switch (sendYard.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Удалена фотография %s: добавление двора %s", pictureId, sendYard.getYardId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Удалена фотография %s: изменение двора %s", pictureId, sendYard.getYardId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Удалена фотография %s: удаление двора %s", pictureId, sendYard.getYardId()));
                break;
        }
    }

    /**
     * Closes the pair opened by yardSend for the same action type.
     */
    public static void yardSended(SendYard sendYard) {
        switch (sendYard.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлено: добавление двора %s", sendYard.getYardId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлено: изменение двора %s", sendYard.getYardId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлено: удаление двора %s", sendYard.getYardId()));
                break;
        }
    }

    /**
     * Uses the local modification object rather than the send object; this record marks the save
     * stage, before any send records.
     */
    public static void yardObjectSave(ModYardObject modYardObject) {
        switch (modYardObject.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Сохранение: добавление объекта %s", modYardObject.getYardObjectId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Сохранение: изменение объекта %s", modYardObject.getYardObjectId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Сохранение: удаление объекта %s", modYardObject.getYardObjectId()));
                break;
        }
    }

    /**
     * Yard-object counterpart of yardSend; the message carries the object id, not a yard id.
     */
    public static void yardObjectSend(SendYardObject sendYardObject) {
        switch (sendYardObject.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка: добавление объекта %s", sendYardObject.getYardObjectId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка: изменение объекта %s", sendYardObject.getYardObjectId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка: удаление объекта %s", sendYardObject.getYardObjectId()));
                break;
        }
    }

    /**
     * Logged before an object photo upload, with no picture id, mirroring yardPhotoAdd.
     */
    public static void yardObjectPhotoAdd(SendYardObject sendYardObject) {
        switch (sendYardObject.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка фотографии: добавление объекта %s", sendYardObject.getYardObjectId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка фотографии: изменение объекта %s", sendYardObject.getYardObjectId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправка фотографии: удаление объекта %s", sendYardObject.getYardObjectId()));
                break;
        }
    }

    /**
     * The picture id comes first in the message and the object id second.
     */
    public static void yardObjectPhotoAdded(SendYardObject sendYardObject, String pictureId) {
        switch (sendYardObject.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлена фотография %s: добавление объекта %s", pictureId, sendYardObject.getYardObjectId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлена фотография %s: изменение объекта %s", pictureId, sendYardObject.getYardObjectId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлена фотография %s: удаление объекта %s", pictureId, sendYardObject.getYardObjectId()));
                break;
        }
    }

    /**
     * Start of an object photo deletion, paired with yardObjectPhotoDeleted.
     */
    public static void yardObjectPhotoDelete(SendYardObject sendYardObject, String pictureId) {
        switch (sendYardObject.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Удаление фотографии %s: добавление объекта %s", pictureId, sendYardObject.getYardObjectId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Удаление фотографии %s: изменение объекта %s", pictureId, sendYardObject.getYardObjectId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Удаление фотографии %s: удаление объекта %s", pictureId, sendYardObject.getYardObjectId()));
                break;
        }
    }

    /**
     * Completion counterpart of yardObjectPhotoDelete.
     */
    public static void yardObjectPhotoDeleted(SendYardObject sendYardObject, String pictureId) {
        switch (sendYardObject.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Удалена фотография %s: добавление объекта %s", pictureId, sendYardObject.getYardObjectId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Удалена фотография %s: изменение объекта %s", pictureId, sendYardObject.getYardObjectId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Удалена фотография %s: удаление объекта %s", pictureId, sendYardObject.getYardObjectId()));
                break;
        }
    }

    /**
     * Closes the pair opened by yardObjectSend.
     */
    public static void yardObjectSended(SendYardObject sendYardObject) {
        switch (sendYardObject.getActionType()) {
            case Add:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлено: добавление объекта %s", sendYardObject.getYardObjectId()));
                break;
            case Edit:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлено: изменение объекта %s", sendYardObject.getYardObjectId()));
                break;
            case Delete:
                mInstance.addRecordAppend(String.format(Locale.US, "Отправлено: удаление объекта %s", sendYardObject.getYardObjectId()));
                break;
        }
    }

    /**
     * A null message is logged as the bare error word; otherwise the word plus a colon is
     * prepended, so error records are easy to spot.
     */
    public static void error(String message) {
        if (message != null)
            mInstance.addRecordAppend(String.format(Locale.US, "Ошибка: %s", message));
        else mInstance.addRecordAppend("Ошибка");
    }

    /**
     * Renders the full stack trace, causes included, into a string and passes it to error(String),
     * so it gets the same prefix. Any exception inside, including the NullPointerException when
     * init has not run, is caught and dropped, so logging an error never throws.
     */
    public static void error(Throwable throwable) {
        try {
            if (throwable != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                String stackTrace = sw.toString();
                error(stackTrace);
                // Closing follows the error call because the trace string is already extracted;
                // closing a StringWriter has no effect on that string.
                pw.close();
                sw.close();
            } else {
                mInstance.addRecordAppend("Ошибка");
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Logged as given, with no prefix; only the timestamp is added.
     */
    public static void message(String message) {
        mInstance.addRecordAppend(message);
    }

    /**
     * Must be called before any logging method. Each call builds a fresh instance bound to this
     * Context's preferences.
     */
    public static void init(Context context) {
        mInstance = new Logging(context);
    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public static void setLoggingListener(LoggingListener loggingListener) {
        mLoggingListener = loggingListener;
    }

    private Logging(Context context) {
        try {
            lock.lock();
            // The preferences handle is assigned under the lock that the append task and getLog
            // also take.
            mSharedPreferences = context.getSharedPreferences("logging", Context.MODE_PRIVATE);
        } finally {
            lock.unlock();
        }
    }

    private void addRecordAppend(String message) {
        // When the setting is off, nothing is broadcast or stored, and the message is simply
        // discarded.
        if (Settings.getInstance().getNeedLog()) {
            Calendar calendar = Calendar.getInstance();
            // Only the time of day is stamped, with no date; for example, 9:05:03 gives "09:05:03
            // message" with a trailing newline that separates records in the stored string.
            final String text = String.format(Locale.US, "%02d:%02d:%02d %s\n", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), message);
            // The broadcast goes out on the calling thread before the background write, so a live
            // log view gets the line even if storing it is delayed.
            Intent intent = new Intent("com.jalvivia.yards.BACKGROUND_SERVICE_LOG_APPEND");
            intent.putExtra("com.jalvivia.yards.BACKGROUND_SERVICE_LOG_APPEND_MESSAGE", text);
            Main.sendLocalBroadcast(intent);
            // Append the record to the stored log off the calling thread
            loggingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        lock.lock();
                        // A missing key means nothing has been logged yet, so it counts as empty.
                        // Each append reads and rewrites the whole string, so the cost grows with
                        // the log's length.
                        String log = mSharedPreferences.getString("log", null);
                        if (log == null) log = "";
                        log += text;
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putString("log", log);
                        // commit writes synchronously, but it runs on the logging thread, so the
                        // caller never waits for disk.
                        editor.commit();
                    } finally {
                        lock.unlock();
                    }
                }
            });
        }
    }

    /**
     * Returns null if nothing has been stored yet. Lines already broadcast but still queued on the
     * logging thread are not included yet.
     */
    public static String getLog() {
        try {
            lock.lock();
            return mInstance.mSharedPreferences.getString("log", null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callback interface for code that wants to know when the log changes; setLoggingListener
     * holds a single instance.
     */
    public interface LoggingListener {
        void onLoggingChanged();
    }

}
