package com.jalvivia.yards.data.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

public class Database {

    /**
     * Callback that receives one result value. The final parameter only stops the implementation
     * from reassigning it and does not affect callers.
     */
    public interface Consumer<T> {
        void consume(final T object);
    }

    /**
     * Wraps one consumer call and its argument as a Runnable, so it can be posted to a Handler or
     * run on another thread. The element is captured when the object is built, not when it runs.
     */
    private static class ConsumerRunnable<T> implements Runnable {
        private final Consumer<T> consumer;
        private final T element;

        private ConsumerRunnable(Consumer<T> consumer, T element) {
            this.consumer = consumer;
            this.element = element;
        }

        @Override
        public void run() {
            consumer.consume(element);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Exact old/new pairs cover versions 1 to 7. Each branch lists every statement needed
            // to go straight from oldVersion to newVersion, so a jump such as 1 to 7 runs only the
            // 1-to-7 branch, never 1-to-2 and 2-to-3 in a row. A target above 7 hits none of these
            // pairs, so this chain adds nothing for it. Only the "< N" blocks below run then.
            if (oldVersion == 1 && newVersion == 2) {
                // CREATE TABLE uses IF NOT EXISTS, so running it again on a database that already
                // has send_priority does nothing. The ALTER TABLE ADD COLUMN statements have no
                // such guard, and SQLite rejects a column that already exists.
                db.execSQL("CREATE TABLE IF NOT EXISTS send_priority(" +
                        "item_id TEXT NOT NULL, " +
                        "item_type INTEGER NOT NULL, " +
                        "action_time INTEGER NOT NULL, " +
                        "action_type INTEGER NOT NULL, " +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL);");
            } else if (oldVersion == 1 && newVersion == 3) {
                db.execSQL("CREATE TABLE IF NOT EXISTS send_priority(" +
                        "item_id TEXT NOT NULL, " +
                        "item_type INTEGER NOT NULL, " +
                        "action_time INTEGER NOT NULL, " +
                        "action_type INTEGER NOT NULL, " +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL);");
            } else if (oldVersion == 2 && newVersion == 3) {
                // No schema changes between versions 2 and 3.
            } else if (oldVersion == 1 && newVersion == 4) {
                db.execSQL("CREATE TABLE IF NOT EXISTS send_priority(" +
                        "item_id TEXT NOT NULL, " +
                        "item_type INTEGER NOT NULL, " +
                        "action_time INTEGER NOT NULL, " +
                        "action_type INTEGER NOT NULL, " +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL);");
                // ADD COLUMN with NOT NULL needs a non-null DEFAULT in SQLite, because existing
                // rows get that value. Here old rows get an empty JSON object '{}'.
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                // In yards the column is named type, but in mod_yards it is yard_type. Both get
                // the same default, so any query that joins or copies between the two tables must
                // map one name to the other.
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
            } else if (oldVersion == 2 && newVersion == 4) {
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
            } else if (oldVersion == 3 && newVersion == 4) {
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
            } else if (oldVersion == 1 && newVersion == 5) {
                db.execSQL("CREATE TABLE IF NOT EXISTS send_priority(" +
                        "item_id TEXT NOT NULL, " +
                        "item_type INTEGER NOT NULL, " +
                        "action_time INTEGER NOT NULL, " +
                        "action_type INTEGER NOT NULL, " +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL);");
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                // Existing mod_houses rows get action 'update' as their stored value.
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
            } else if (oldVersion == 2 && newVersion == 5) {
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
            } else if (oldVersion == 3 && newVersion == 5) {
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
            } else if (oldVersion == 4 && newVersion == 5) {
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
            } else if (oldVersion == 1 && newVersion == 6) {
                db.execSQL("CREATE TABLE IF NOT EXISTS send_priority(" +
                        "item_id TEXT NOT NULL, " +
                        "item_type INTEGER NOT NULL, " +
                        "action_time INTEGER NOT NULL, " +
                        "action_type INTEGER NOT NULL, " +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL);");
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
                // yard_id is the primary key, so each yard has at most one row in yards_internal.
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
            } else if (oldVersion == 2 && newVersion == 6) {
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
            } else if (oldVersion == 3 && newVersion == 6) {
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
            } else if (oldVersion == 4 && newVersion == 6) {
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
            } else if (oldVersion == 5 && newVersion == 6) {
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
            } else if (oldVersion == 1 && newVersion == 7) {
                db.execSQL("CREATE TABLE IF NOT EXISTS send_priority(" +
                        "item_id TEXT NOT NULL, " +
                        "item_type INTEGER NOT NULL, " +
                        "action_time INTEGER NOT NULL, " +
                        "action_type INTEGER NOT NULL, " +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL);");
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
                // oktmo and name are added as nullable with no default, so rows that existed
                // before the upgrade hold NULL in both columns.
                db.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
            } else if (oldVersion == 2 && newVersion == 7) {
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
                db.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
            } else if (oldVersion == 3 && newVersion == 7) {
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE yards ADD COLUMN type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN yard_type TEXT NOT NULL DEFAULT 'Дворовая территория';");
                db.execSQL("ALTER TABLE yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN destination TEXT NOT NULL DEFAULT 'Двор';");
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
                db.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
            } else if (oldVersion == 4 && newVersion == 7) {
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
                db.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
            } else if (oldVersion == 5 && newVersion == 7) {
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
                db.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
            } else if (oldVersion == 6 && newVersion == 7) {
                db.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
            }
            // From here on the checks are cumulative "oldVersion < N" guards, not exact pairs, so
            // one upgrade from any version below 13 runs every later block in order. A jump from 6
            // to 13 runs the 6-to-7 branch above and then all six blocks below. A new version adds
            // one more block after the last, and existing blocks must stay as they are.
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE object_type_items ADD COLUMN icon_slug TEXT;");
                db.execSQL("ALTER TABLE object_type_items ADD COLUMN outline TEXT;");
                db.execSQL("ALTER TABLE object_type_items ADD COLUMN fill TEXT;");
                db.execSQL("ALTER TABLE object_type_items ADD COLUMN line_type TEXT;");
            }
            if (oldVersion < 9) {
                // The draft flag has a different column name in each table: is_draft in
                // mod_yard_objects, draft in yard_objects. SQLite stores BOOLEAN as an integer, so
                // existing rows start at 0.
                db.execSQL("ALTER TABLE mod_yard_objects ADD COLUMN is_draft BOOLEAN NOT NULL DEFAULT(0);");
            }
            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE yard_objects ADD COLUMN draft BOOLEAN NOT NULL DEFAULT(0);");
            }
            if (oldVersion < 11) {
                // The primary key here is _id, not id as in send_priority.
                db.execSQL("CREATE TABLE IF NOT EXISTS territory_types(" +
                        "_id INTEGER NOT NULL PRIMARY KEY, " +
                        "attributes TEXT NOT NULL, " +
                        "class_name TEXT NOT NULL, " +
                        "description TEXT NOT NULL, " +
                        "contains_objects INTEGER NOT NULL" +
                        ");");
            }
            if (oldVersion < 12) {
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN json_values TEXT NOT NULL DEFAULT '{}';");
                // Rows that existed before this upgrade get class_id -1.
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN class_id INTEGER NOT NULL DEFAULT -1;");
                // Unlike the other statements, this one and the one at version 13 have no trailing
                // semicolon. execSQL runs a single statement, so it works either way.
                db.execSQL("ALTER TABLE yards ADD COLUMN json_values TEXT NOT NULL DEFAULT '{}'");
                db.execSQL("ALTER TABLE yards ADD COLUMN class_id INTEGER NOT NULL DEFAULT -1;");
            }
            if (oldVersion < 13) {
                // Existing rows start with old_json_values '{}'. That is the same starting value
                // json_values got at version 12.
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN old_json_values TEXT NOT NULL DEFAULT '{}'");
            }
        }
    }

    /**
     * Base for background work that takes input data and delivers a result of type R. It keeps the
     * Handler and the consumer, so a subclass can post the result back through the handler instead
     * of calling the consumer on the worker thread.
     */
    private abstract static class ProcessorRunnable<T, R> implements Runnable {
        private final Handler handler;
        private final Consumer<R> consumer;
        private final T data;

        protected ProcessorRunnable(Handler handler, Consumer<R> consumer, T data) {
            this.handler = handler;
            this.consumer = consumer;
            this.data = data;
        }

        @Override
        public final void run() {
            run(handler, consumer, data);
        }

        protected abstract void run(Handler handler, Consumer<R> consumer, T data);
    }

    /**
     * The order of these constants matters if code stores or compares them by ordinal(). Adding a
     * new one in the middle would shift the meaning of any saved ordinals.
     */
    public static enum SendStatus {
        None,
        Saved,
        InProcess,
        Completed
    }
}
