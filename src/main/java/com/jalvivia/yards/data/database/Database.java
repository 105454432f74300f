package com.jalvivia.yards.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.time.FastDateFormat;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Database {

    /**
     * A single-method callback used to hand back results from asynchronous work. It may be invoked
     * on a thread other than the caller's.
     */
    public interface Consumer<T> {
        void consume(T p0);
    }

    public static final String YARD_NORTH_LAT = "north_lat";
    public static final String YARD_SOUTH_LAT = "south_lat";
    public static final String YARD_WEST_LON = "west_lon";
    public static final String YARD_EAST_LON = "east_lon";
    public static final String YARD_PICTURES = "pictures";
    public static final String YARD_CREATED = "created";
    public static final String YARD_MODIFIED = "modified";
    public static final String YARD_SQUARE = "square";
    public static final String YARD_AREA = "area";
    public static final String YARD_JSON_VALUES = "json_values";
    public static final String YARD_COMPLETE = "complete";
    public static final String YARD_ID = "id";
    public static final String YARD_RIGHTHOLDERS_JSON = "rightholders_json";
    public static final String YARD_TYPE = "type";
    public static final String YARD_DESTINATION = "destination";
    public static final String YARD_CLASS_ID = "class_id";
    public static final String YARD_OKTMO = "oktmo";
    public static final String YARD_NAME = "name";
    public static final String YARD_INTERNAL_YARD_ID = "yard_id";
    /**
     * The same column name as YARD_COMPLETE but in a different table, and declared TEXT there
     * rather than INTEGER, so values read back from the two tables can differ in type.
     */
    public static final String YARD_INTERNAL_COMPLETE = "complete";
    /**
     * Bumping this value makes the SQLiteOpenHelper run its upgrade path on existing installs. Any
     * change to the CREATE statements below needs a matching migration, because CREATE TABLE IF
     * NOT EXISTS does not alter a table that already exists.
     */
    private static final int DB_VERSION = 13;
    /**
     * Changing the file name starts from an empty database; existing data stays in the old file.
     */
    private static final String DB_NAME = "yards4";
    private static final String TABLE_HOUSES = "houses";
    private static final String TABLE_MOD_HOUSES = "mod_houses";
    private static final String TABLE_MOD_YARDS = "mod_yards";
    private static final String TABLE_MOD_YARD_OBJECTS = "mod_yard_objects";
    private static final String TABLE_YARDS = "yards";
    private static final String TABLE_YARD_OBJECTS = "yard_objects";
    private static final String TABLE_YARDS_INTERNAL = "yards_internal";
    private static final String TABLE_MAPPING = "mapping";
    private static final String TABLE_LOCATIONS = "locations";
    private static final String TABLE_IMAGES = "images";
    private static final String TABLE_COUNTERS = "counters";
    private static final String TABLE_OBJECT_TYPE_CATEGORIES = "object_type_categories";
    private static final String TABLE_OBJECT_TYPE_ITEMS = "object_type_items";
    private static final String TABLE_ID_MAPPING = "id_mapping";
    private static final String TABLE_SEND_PRIORITY = "send_priority";
    private static final String TABLE_TERRITORY_TYPES = "territory_types";

    static final String COUNTER_DATE = "date";
    static final String COUNTER_ID = "id";
    static final String COUNTER_NAME = "name";
    static final String COUNTER_VALUE = "value";

    public static final String DATABASE_ADDED_LOCATION = "com.jalvivia.yards.DATABASE_ADDED_LOCATION";
    public static final String DATABASE_HOUSES_UPDATED = "com.jalvivia.yards.DATABASE_HOUSES_UPDATED";
    public static final String DATABASE_HOUSE_CHANGED = "com.jalvivia.yards.DATABASE_HOUSE_CHANGED";
    public static final String DATABASE_HOUSE_DELETED = "com.jalvivia.yards.DATABASE_HOUSE_DELETED";
    public static final String DATABASE_ITEMS_IDS = "com.jalvivia.yards.DATABASE_ITEMS_IDS";
    public static final String DATABASE_ITEMS_IDS_NEW = "com.jalvivia.yards.DATABASE_ITEMS_IDS_NEW";
    public static final String DATABASE_ITEMS_IDS_OLD = "com.jalvivia.yards.DATABASE_ITEMS_IDS_OLD";
    private static final String DATABASE_SCHEME_UPDATED = "com.jalvivia.yards.DATABASE_SCHEME_UPDATED";
    public static final String DATABASE_SENDED_LOCATION = "com.jalvivia.yards.DATABASE_SENDED_LOCATION";
    public static final String DATABASE_YARDS_UPDATED = "com.jalvivia.yards.DATABASE_YARDS_UPDATED";
    public static final String DATABASE_YARD_CHANGED = "com.jalvivia.yards.DATABASE_YARD_CHANGED";
    public static final String DATABASE_YARD_DELETED = "com.jalvivia.yards.DATABASE_YARD_DELETED";
    public static final String DATABASE_YARD_OBJECTS_CHANGED = "com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED";
    public static final String DATABASE_YARD_OBJECTS_UPDATED = "com.jalvivia.yards.DATABASE_YARD_OBJECTS_UPDATED";
    public static final String DATABASE_YARD_RELATED_HOUSES_CHANGED = "com.jalvivia.yards.DATABASE_YARD_RELATED_HOUSES_CHANGED";

    public static final String HOUSE_ADDRESS = "address";
    public static final String HOUSE_COMPLETE = "complete";
    public static final String HOUSE_CONTROL_METHOD = "control_method";
    public static final String HOUSE_CREATED = "created";
    public static final String HOUSE_HOUSE_STATE = "house_state";
    public static final String HOUSE_HOUSE_TYPE = "house_type";
    public static final String HOUSE_ID = "id";
    public static final String HOUSE_LAT = "lat";
    public static final String HOUSE_LON = "lon";
    public static final String HOUSE_MODIFIED = "modified";
    public static final String HOUSE_OKTMO = "oktmo";
    public static final String HOUSE_TOTAL_SQUARE = "total_square";
    public static final String HOUSE_UK = "uk";
    public static final String HOUSE_YEAR = "year";

    public static final String ID_MAPPING_ID = "id";
    public static final String ID_MAPPING_ITEM_ID = "item_id";
    public static final String ID_MAPPING_TEMP_ITEM_ID = "temp_item_id";
    public static final String ID_MAPPING_TYPE = "type";

    public static final String IMAGE_CREATED = "created";
    public static final String IMAGE_ID = "id";
    public static final String IMAGE_PATH = "path";
    public static final String IMAGE_REMOTE = "remote";

    public static final String LOCATION_ALT = "alt";
    public static final String LOCATION_BEARING = "bearing";
    public static final String LOCATION_ID = "id";
    public static final String LOCATION_IN_WORK = "in_work";
    public static final String LOCATION_LAT = "lat";
    public static final String LOCATION_LON = "lon";
    public static final String LOCATION_SEND_TIME = "send_time";
    public static final String LOCATION_SPEED = "speed";
    public static final String LOCATION_TIME = "time";

    /**
     * The stored column names carry the mapping_ prefix, unlike the constant names. Queries must
     * use these constants rather than house_id or yard_id.
     */
    public static final String MAPPING_HOUSE_ID = "mapping_house";
    private static final String MAPPING_ID = "mapping_id";
    public static final String MAPPING_YARD_ID = "mapping_yard";

    public static final String MOD_HOUSE_ACTION = "action";
    public static final String MOD_HOUSE_CLEAR_TIME = "clear_time";
    public static final String MOD_HOUSE_CREATE_TIME = "create_time";
    public static final String MOD_HOUSE_HOUSE_ID = "house_id";
    public static final String MOD_HOUSE_ID = "id";
    public static final String MOD_HOUSE_MOD_COMPLETE = "mod_complete";
    public static final String MOD_HOUSE_MOD_LAT = "mod_lat";
    public static final String MOD_HOUSE_MOD_LON = "mod_lon";
    public static final String MOD_HOUSE_OLD_COMPLETE = "old_complete";
    public static final String MOD_HOUSE_OLD_LAT = "old_lat";
    public static final String MOD_HOUSE_OLD_LON = "old_lon";
    public static final String MOD_HOUSE_SEND_TIME = "send_time";
    public static final String MOD_HOUSE_TITLE = "title";

    public static final String MOD_YARD_ACTION_TYPE = "action_type";
    public static final String MOD_YARD_CLASS_ID = "class_id";
    public static final String MOD_YARD_CLEAR_TIME = "clear_time";
    public static final String MOD_YARD_CREATE_TIME = "create_time";
    public static final String MOD_YARD_DESTINATION = "destination";
    public static final String MOD_YARD_ID = "id";
    public static final String MOD_YARD_JSON_VALUES = "json_values";
    public static final String MOD_YARD_MOD_AREA = "mod_area";
    public static final String MOD_YARD_MOD_COMPLETE = "mod_complete";
    public static final String MOD_YARD_MOD_SQUARE = "mod_square";
    public static final String MOD_YARD_NAME = "name";
    public static final String MOD_YARD_NEW_HOUSES_IDS = "new_houses_ids";
    public static final String MOD_YARD_NEW_PICTURES = "new_pictures";
    public static final String MOD_YARD_OKTMO = "oktmo";
    public static final String MOD_YARD_OLD_AREA = "old_area";
    public static final String MOD_YARD_OLD_COMPLETE = "old_complete";
    public static final String MOD_YARD_OLD_HOUSES_IDS = "old_houses_ids";
    public static final String MOD_YARD_OLD_JSON_VALUES = "old_json_values";
    public static final String MOD_YARD_OLD_PICTURES = "old_pictures";
    public static final String MOD_YARD_OLD_SQUARE = "old_square";
    public static final String MOD_YARD_RIGHTHOLDERS_JSON = "rightholders_json";
    public static final String MOD_YARD_SENDED = "sended";
    public static final String MOD_YARD_SENDED_PICTURES = "sended_pictures";
    public static final String MOD_YARD_SEND_TIME = "send_time";
    public static final String MOD_YARD_TITLE = "title";
    public static final String MOD_YARD_TYPE = "yard_type";
    public static final String MOD_YARD_YARD_ID = "yard_id";

    public static final String MOD_YARD_OBJECT_ACTION_TYPE = "action_type";
    public static final String MOD_YARD_OBJECT_CLEAR_TIME = "clear_time";
    public static final String MOD_YARD_OBJECT_CREATE_TIME = "create_time";
    public static final String MOD_YARD_OBJECT_ID = "id";
    public static final String MOD_YARD_OBJECT_IS_DRAFT = "is_draft";
    public static final String MOD_YARD_OBJECT_OBJECT_TYPE = "object_type";
    public static final String MOD_YARD_OBJECT_ORIGINAL_YARD_OBJECT = "original_yard_object";
    public static final String MOD_YARD_OBJECT_SENDED = "sended";
    public static final String MOD_YARD_OBJECT_SENDED_PICTURES = "sended_pictures";
    public static final String MOD_YARD_OBJECT_SEND_TIME = "send_time";
    public static final String MOD_YARD_OBJECT_TITLE = "title";
    /**
     * Both object tables store their values under the column name val, not values.
     */
    public static final String MOD_YARD_OBJECT_VALUES = "val";
    public static final String MOD_YARD_OBJECT_YARD_ID = "yard_id";
    public static final String MOD_YARD_OBJECT_YARD_OBJECT_ID = "yard_object_id";

    public static final String OBJECT_TYPE_CATEGORY_DESCR = "descr";
    public static final String OBJECT_TYPE_CATEGORY_ID = "id";
    public static final String OBJECT_TYPE_CATEGORY_POSITION = "position";

    public static final String OBJECT_TYPE_ITEM_ATTRIBUTES = "attributes";
    public static final String OBJECT_TYPE_ITEM_CATEGORY_ID = "category_id";
    public static final String OBJECT_TYPE_ITEM_DESCR = "descr";
    public static final String OBJECT_TYPE_ITEM_FILL = "fill";
    public static final String OBJECT_TYPE_ITEM_ICON_SLUG = "icon_slug";
    public static final String OBJECT_TYPE_ITEM_ID = "id";
    public static final String OBJECT_TYPE_ITEM_IMAGE = "image";
    public static final String OBJECT_TYPE_ITEM_INSTRUCTION = "instruction";
    public static final String OBJECT_TYPE_ITEM_LINE_TYPE = "line_type";
    public static final String OBJECT_TYPE_ITEM_OUTLINE = "outline";
    public static final String OBJECT_TYPE_ITEM_POSITION = "position";

    public static final String SEND_PRIORITY_ACTION_TIME = "action_time";
    public static final String SEND_PRIORITY_ACTION_TYPE = "action_type";
    public static final String SEND_PRIORITY_ID = "id";
    public static final String SEND_PRIORITY_ITEM_ID = "item_id";
    public static final String SEND_PRIORITY_ITEM_TYPE = "item_type";

    public static final String YARD_OBJECT_CREATED = "created";
    public static final String YARD_OBJECT_DRAFT = "draft";
    public static final String YARD_OBJECT_ID = "id";
    public static final String YARD_OBJECT_MODIFIED = "modified";
    public static final String YARD_OBJECT_SUBCLASS = "subclass";
    public static final String YARD_OBJECT_VALUES = "val";
    public static final String YARD_OBJECT_YARD = "yard";

    private static final String DB_CREATE_HOUSES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_HOUSES + "(" +
                    HOUSE_CREATED + " INTEGER NOT NULL, " +
                    HOUSE_MODIFIED + " INTEGER, " +
                    HOUSE_OKTMO + " INTEGER NOT NULL, " +
                    HOUSE_COMPLETE + " INTEGER NOT NULL, " +
                    HOUSE_ADDRESS + " TEXT NOT NULL, " +
                    HOUSE_LAT + " REAL NOT NULL, " +
                    HOUSE_LON + " REAL NOT NULL, " +
                    HOUSE_HOUSE_TYPE + " TEXT, " +
                    HOUSE_HOUSE_STATE + " TEXT, " +
                    HOUSE_YEAR + " TEXT, " +
                    HOUSE_TOTAL_SQUARE + " TEXT, " +
                    HOUSE_UK + " TEXT, " +
                    HOUSE_CONTROL_METHOD + " TEXT, " +
                    HOUSE_ID + " TEXT PRIMARY KEY NOT NULL" +
                    ");";

    private static final String DB_CREATE_MOD_HOUSES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MOD_HOUSES + "(" +
                    MOD_HOUSE_ACTION + " TEXT NOT NULL, " +
                    MOD_HOUSE_TITLE + " TEXT NOT NULL, " +
                    MOD_HOUSE_HOUSE_ID + " TEXT NOT NULL, " +
                    MOD_HOUSE_CREATE_TIME + " INTEGER NOT NULL, " +
                    MOD_HOUSE_SEND_TIME + " INTEGER, " +
                    MOD_HOUSE_CLEAR_TIME + " INTEGER, " +
                    MOD_HOUSE_OLD_COMPLETE + " INTEGER NOT NULL, " +
                    MOD_HOUSE_MOD_COMPLETE + " INTEGER, " +
                    MOD_HOUSE_OLD_LAT + " REAL NOT NULL, " +
                    MOD_HOUSE_OLD_LON + " REAL NOT NULL, " +
                    MOD_HOUSE_MOD_LAT + " REAL, " +
                    MOD_HOUSE_MOD_LON + " REAL, " +
                    MOD_HOUSE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    private static final String DB_CREATE_MOD_YARDS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MOD_YARDS + "(" +
                    MOD_YARD_TITLE + " TEXT NOT NULL, " +
                    MOD_YARD_YARD_ID + " TEXT NOT NULL, " +
                    MOD_YARD_ACTION_TYPE + " INTEGER NOT NULL, " +
                    MOD_YARD_CREATE_TIME + " INTEGER NOT NULL, " +
                    MOD_YARD_SENDED + " INTEGER NOT NULL, " +
                    MOD_YARD_SENDED_PICTURES + " TEXT NOT NULL, " +
                    MOD_YARD_SEND_TIME + " INTEGER, " +
                    MOD_YARD_CLEAR_TIME + " INTEGER, " +
                    MOD_YARD_OLD_PICTURES + " TEXT NOT NULL, " +
                    MOD_YARD_NEW_PICTURES + " TEXT NOT NULL, " +
                    MOD_YARD_OLD_HOUSES_IDS + " TEXT NOT NULL, " +
                    MOD_YARD_NEW_HOUSES_IDS + " TEXT NOT NULL, " +
                    MOD_YARD_OLD_AREA + " TEXT NOT NULL, " +
                    MOD_YARD_MOD_AREA + " TEXT, "+
                    MOD_YARD_OLD_SQUARE + " REAL NOT NULL, " +
                    MOD_YARD_MOD_SQUARE + " REAL, " +
                    MOD_YARD_OLD_COMPLETE + " INTEGER NOT NULL, " +
                    MOD_YARD_MOD_COMPLETE + " INTEGER, " +
                    MOD_YARD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    MOD_YARD_RIGHTHOLDERS_JSON + " TEXT NOT NULL DEFAULT '{}', " +
                    MOD_YARD_TYPE + " TEXT NOT NULL DEFAULT '\u0414\u0432\u043e\u0440\u043e\u0432\u0430\u044f \u0442\u0435\u0440\u0440\u0438\u0442\u043e\u0440\u0438\u044f', " +
                    MOD_YARD_DESTINATION + " TEXT NOT NULL DEFAULT '\u0414\u0432\u043e\u0440', " +
                    MOD_YARD_OKTMO + " TEXT, " +
                    MOD_YARD_NAME + " TEXT, " +
                    MOD_YARD_JSON_VALUES + " TEXT NOT NULL DEFAULT '{}', " +
                    MOD_YARD_CLASS_ID + " INTEGER NOT NULL DEFAULT -1, " +
                    MOD_YARD_OLD_JSON_VALUES + " TEXT NOT NULL DEFAULT '{}'" +
                    ");";

    private static final String DB_CREATE_MOD_YARD_OBJECTS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MOD_YARD_OBJECTS + "(" +
                    MOD_YARD_OBJECT_TITLE + " TEXT NOT NULL, " +
                    MOD_YARD_OBJECT_YARD_ID + " TEXT NOT NULL, " +
                    MOD_YARD_OBJECT_YARD_OBJECT_ID + " TEXT NOT NULL, " +
                    MOD_YARD_OBJECT_ACTION_TYPE + " INTEGER NOT NULL, " +
                    MOD_YARD_OBJECT_CREATE_TIME + " INTEGER NOT NULL, " +
                    MOD_YARD_OBJECT_SENDED + " INTEGER NOT NULL, " +
                    MOD_YARD_OBJECT_SENDED_PICTURES + " TEXT NOT NULL, " +
                    MOD_YARD_OBJECT_SEND_TIME + " INTEGER, " +
                    MOD_YARD_OBJECT_CLEAR_TIME + " INTEGER, " +
                    MOD_YARD_OBJECT_ORIGINAL_YARD_OBJECT + " TEXT, " +
                    MOD_YARD_OBJECT_OBJECT_TYPE + " TEXT NOT NULL, " +
                    MOD_YARD_OBJECT_VALUES + " TEXT NOT NULL, " +
                    MOD_YARD_OBJECT_IS_DRAFT + " BOOLEAN NOT NULL DEFAULT(0), " +
                    MOD_YARD_OBJECT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    /**
     * The four bound columns are nullable, so a yard row may have no bounding box. Spatial queries
     * must allow for NULL in them.
     */
    private static final String DB_CREATE_YARDS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_YARDS + "(" +
                    YARD_PICTURES + " TEXT NOT NULL, " +
                    YARD_CREATED + " INTEGER NOT NULL, " +
                    YARD_MODIFIED + " INTEGER, " +
                    YARD_AREA + " TEXT NOT NULL, " +
                    YARD_SQUARE + " REAL NOT NULL, " +
                    YARD_COMPLETE + " INTEGER NOT NULL, " +
                    YARD_NORTH_LAT + " REAL, " +
                    YARD_SOUTH_LAT + " REAL, " +
                    YARD_WEST_LON + " REAL, " +
                    YARD_EAST_LON + " REAL, " +
                    YARD_ID + " TEXT PRIMARY KEY NOT NULL, " +
                    YARD_RIGHTHOLDERS_JSON + " TEXT NOT NULL DEFAULT '{}', " +
                    YARD_TYPE + " TEXT NOT NULL DEFAULT '\u0414\u0432\u043e\u0440\u043e\u0432\u0430\u044f \u0442\u0435\u0440\u0440\u0438\u0442\u043e\u0440\u0438\u044f', " +
                    YARD_DESTINATION + " TEXT NOT NULL DEFAULT '\u0414\u0432\u043e\u0440', " +
                    YARD_OKTMO + " TEXT, " +
                    YARD_NAME + " TEXT, " +
                    YARD_JSON_VALUES + " TEXT NOT NULL, " +
                    YARD_CLASS_ID + " INTEGER NOT NULL DEFAULT -1" +
                    ");";

    private static final String DB_CREATE_YARDS_INTERNAL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_YARDS_INTERNAL + "(" +
                    YARD_INTERNAL_COMPLETE + " TEXT NOT NULL, " +
                    YARD_INTERNAL_YARD_ID + " TEXT PRIMARY KEY NOT NULL" +
                    ");";

    private static final String DB_CREATE_YARD_OBJECTS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_YARD_OBJECTS + "(" +
                    YARD_OBJECT_CREATED + " INTEGER NOT NULL, " +
                    YARD_OBJECT_MODIFIED + " INTEGER, " +
                    YARD_OBJECT_YARD + " TEXT NOT NULL, " +
                    YARD_OBJECT_SUBCLASS + " INTEGER NOT NULL, " +
                    YARD_OBJECT_VALUES + " TEXT NOT NULL, " +
                    YARD_OBJECT_DRAFT + " BOOLEAN NOT NULL DEFAULT(0), " +
                    YARD_OBJECT_ID + " TEXT PRIMARY KEY NOT NULL" +
                    ");";

    /**
     * Nothing here stops the same house–yard pair from being inserted twice. Duplicates have to be
     * avoided by the callers that write to this table.
     */
    private static final String DB_CREATE_MAPPING =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MAPPING + "(" +
                    MAPPING_HOUSE_ID + " TEXT NOT NULL, " +
                    MAPPING_YARD_ID + " TEXT NOT NULL, " +
                    MAPPING_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    private static final String DB_CREATE_LOCATIONS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_LOCATIONS + "(" +
                    LOCATION_IN_WORK + " INTEGER NOT NULL, " +
                    LOCATION_TIME + " INTEGER NOT NULL, " +
                    LOCATION_LAT + " REAL NOT NULL, " +
                    LOCATION_LON + " REAL NOT NULL, " +
                    LOCATION_ALT + " REAL NOT NULL, " +
                    LOCATION_SPEED + " REAL NOT NULL, " +
                    LOCATION_BEARING + " REAL NOT NULL, " +
                    LOCATION_SEND_TIME + " INTEGER, " +
                    LOCATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    private static final String DB_CREATE_IMAGES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_IMAGES + "(" +
                    IMAGE_CREATED + " INTEGER NOT NULL, " +
                    IMAGE_PATH + " TEXT NOT NULL, " +
                    IMAGE_REMOTE + " TEXT, " +
                    IMAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    private static final String DB_CREATE_COUNTERS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_COUNTERS + "(" +
                    COUNTER_NAME + " TEXT NOT NULL, " +
                    COUNTER_DATE + " TEXT NOT NULL, " +
                    COUNTER_VALUE + " INTEGER NOT NULL, " +
                    COUNTER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    private static final String DB_CREATE_OBJECT_TYPE_CATEGORIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_OBJECT_TYPE_CATEGORIES + "(" +
                    OBJECT_TYPE_CATEGORY_POSITION + " INTEGER NOT NULL, " +
                    OBJECT_TYPE_CATEGORY_DESCR + " TEXT NOT NULL, " +
                    OBJECT_TYPE_CATEGORY_ID + " INTEGER PRIMARY KEY NOT NULL" +
                    ");";

    private static final String DB_CREATE_OBJECT_TYPE_ITEMS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_OBJECT_TYPE_ITEMS + "(" +
                    OBJECT_TYPE_ITEM_POSITION + " INTEGER NOT NULL, " +
                    OBJECT_TYPE_ITEM_CATEGORY_ID + " INTEGER NOT NULL, " +
                    OBJECT_TYPE_ITEM_DESCR + " TEXT NOT NULL, " +
                    OBJECT_TYPE_ITEM_IMAGE + " BLOB, " +
                    OBJECT_TYPE_ITEM_ATTRIBUTES + " TEXT NOT NULL, " +
                    OBJECT_TYPE_ITEM_INSTRUCTION + " TEXT, " +
                    OBJECT_TYPE_ITEM_ID + " INTEGER PRIMARY KEY NOT NULL, " +
                    OBJECT_TYPE_ITEM_ICON_SLUG + " TEXT, " +
                    OBJECT_TYPE_ITEM_OUTLINE + " TEXT, " +
                    OBJECT_TYPE_ITEM_FILL + " TEXT, " +
                    OBJECT_TYPE_ITEM_LINE_TYPE + " TEXT" +
                    ");";

    /**
     * There is no unique constraint on temp_item_id, so one temporary id can map to more than one
     * item unless the writers prevent it.
     */
    private static final String DB_CREATE_ID_MAPPING =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ID_MAPPING + "(" +
                    ID_MAPPING_TYPE + " INTEGER NOT NULL, " +
                    ID_MAPPING_TEMP_ITEM_ID + " TEXT NOT NULL, " +
                    ID_MAPPING_ITEM_ID + " TEXT NOT NULL, " +
                    ID_MAPPING_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    /**
     * Rows carry only an item reference, an item type and action times. The autoincrement id keeps
     * insertion order when two rows share the same action_time.
     */
    private static final String DB_CREATE_SEND_PRIORITY =
            "CREATE TABLE IF NOT EXISTS " + TABLE_SEND_PRIORITY + "(" +
                    SEND_PRIORITY_ITEM_ID + " TEXT NOT NULL, " +
                    SEND_PRIORITY_ITEM_TYPE + " INTEGER NOT NULL, " +
                    SEND_PRIORITY_ACTION_TIME + " INTEGER NOT NULL, " +
                    SEND_PRIORITY_ACTION_TYPE + " INTEGER NOT NULL, " +
                    SEND_PRIORITY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    /**
     * This is the only table keyed by _id. Its attributes column reuses the object-type attributes
     * name, while the remaining columns are literals with no constants, so renaming them means
     * editing the strings here.
     */
    private static final String DB_CREATE_TERRITORY_TYPES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_TERRITORY_TYPES + "(" +
                    "_id INTEGER NOT NULL PRIMARY KEY, " +
                    OBJECT_TYPE_ITEM_ATTRIBUTES + " TEXT NOT NULL, " +
                    "class_name TEXT NOT NULL, " +
                    "description TEXT NOT NULL, " +
                    "contains_objects INTEGER NOT NULL" +
                    ");";

    private static Database mInstance;

    /**
     * Volatile so that a flag set on one thread is seen by others; it does not make a check
     * followed by a set atomic.
     */
    private volatile boolean databaseDoctorExecuted = false;
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDatabaseConnection;
    private Handler mMainThreadHandler;
    private FastDateFormat mDateFormat;

    /**
     * A single-thread executor runs submitted tasks one at a time in submission order, so tasks
     * queued here never overlap with one another.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Volatile so that a value assigned on the executor thread is visible to readers on other
     * threads without locking.
     */
    private volatile DataScheme mDataScheme;
    private volatile List<TerritoryClassifier> mTerritoryClassifier;

    /**
     * A dedicated lock object, kept separate from the class monitor that getInstance synchronizes
     * on, so guarding the classifier list does not contend with singleton creation.
     */
    private final Object mTerritoryClassifierLock = new Object();

    public static synchronized Database getInstance() {
        // The lazy initialization is guarded by the synchronized static method, so concurrent
        // first callers build only one instance and one connection.
        if (mInstance == null) {
            // Main.getAppContext() must already return a usable context when the first call
            // arrives; the constructor uses it straight away to create the helper and open the
            // database.
            mInstance = new Database(Main.getAppContext());
        }

        return mInstance;
    }

    private Database(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // Bound to the main looper so that work posted through it runs on the UI thread, whichever
        // thread the database code is on.
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        // Builds a day-month-year pattern with no separators, for example 05032021 for the fifth
        // of March. Locale.US keeps the digits ASCII whatever the device locale is.
        mDateFormat = FastDateFormat.getInstance("ddMMyyyy", Locale.US);

        // The writable connection is opened once, eagerly, on the constructing thread. Creating or
        // upgrading the schema therefore happens on the first getInstance call, on whatever thread
        // makes it. Every later query shares this single connection.
        mDatabaseConnection = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Runs SQLite's integrity check over the whole file, which can be slow on a large database.
     * Avoid calling it on the UI thread.
     */
    public boolean isCorrupted() {
        return !mDatabaseConnection.isDatabaseIntegrityOk();
    }

    // Blocks the calling thread until the asynchronous backup reports its result.
    public boolean backupDatabaseSync(Context context, String dbName) {
        // An Exchanger is used rather than a plain field so that the result is handed over safely
        // between the two threads. It also acts as the rendezvous point the caller waits on.
        final Exchanger<Boolean> exchanger = new Exchanger<>();

        // The result has to come back through the consumer. The value this method returns is
        // whatever the consumer passes, not the placeholder handed over on the calling side.
        backupDatabase(context, dbName, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    // The callback thread must not be the calling thread. If backupDatabase
                    // invoked the consumer synchronously on the caller's thread, this exchange
                    // would wait for a partner that cannot arrive until it returns, and the method
                    // would deadlock.
                    exchanger.exchange(element);
                } catch (InterruptedException ignored) {
                }
            }
        });

        try {
            // Hands a placeholder false to the callback thread and receives the real result back.
            // The callback's own exchange pairs with this one, so the caller stays blocked until
            // backupDatabase invokes the consumer. If the consumer is never called, this blocks
            // forever. If it is called twice, the second call blocks its own thread waiting for a
            // partner.
            return exchanger.exchange(false);
        } catch (InterruptedException e) {
            // An interrupt while waiting counts as a failed backup. After the interrupt, the
            // callback's later exchange has no partner and blocks the thread that runs it.
            return false;
        }
    }

}
