/*
 * Keeps the app's local SQLite store of houses, yards, yard objects, their pending local edits,
 * images, GPS points, counters and send priorities behind one lazily created instance. Every read
 * and write is queued on a single-thread executor, so tasks run one at a time, in submission
 * order, over the shared mDatabaseConnection. Each Async method hands its result to a Consumer,
 * usually posted to the main thread through mMainThreadHandler. Each Sync wrapper blocks its
 * caller on an Exchanger until that Consumer passes the value across. Server rows and unsent local
 * mod_* rows are merged when items are read, and the send, clear and update methods reconcile the
 * two after an upload or a server sync.
 */
package com.jalvivia.yards.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.ActionType;
import com.jalvivia.yards.data.ApiHouse;
import com.jalvivia.yards.data.ApiObjectType;
import com.jalvivia.yards.data.ApiObjectTypeCategory;
import com.jalvivia.yards.data.ApiPicture;
import com.jalvivia.yards.data.ApiYard;
import com.jalvivia.yards.data.ApiYardObject;
import com.jalvivia.yards.data.DataException;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.DbImage;
import com.jalvivia.yards.data.DbItemHouse;
import com.jalvivia.yards.data.DbItemIdMapping;
import com.jalvivia.yards.data.DbItemYard;
import com.jalvivia.yards.data.DbItemYardInternal;
import com.jalvivia.yards.data.DbItemYardObject;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.HouseFilter;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemLocation;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.ModHouse;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.ModYardObject;
import com.jalvivia.yards.data.MutableYard;
import com.jalvivia.yards.data.ObjectType;
import com.jalvivia.yards.data.SendHouse;
import com.jalvivia.yards.data.SendPriority;
import com.jalvivia.yards.data.SendYard;
import com.jalvivia.yards.data.SendYardObject;
import com.jalvivia.yards.data.search.SearchAddress;
import com.jalvivia.yards.data.time.FastDateFormat;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.settings.Logging;
import com.jalvivia.yards.ui.utils.Triple;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.json.JSONException;

public class Database {

    /**
     * Receives one result from a database task. Which thread calls consume depends on the method.
     * Most post it to the main thread through mMainThreadHandler. The backup and restore tasks,
     * getCacheImageUnsafeAsync and the variants given a false handler flag call it directly on the
     * executor thread, and a slow consume there delays every queued task.
     */
    public interface Consumer<T> {
        void consume(T element);
    }

    /**
     * The four edge columns store a yard's bounding box. getDbItemYardsPageInternal compares them
     * with a map's LatLngBounds to pick candidate yards in SQL. The finer polygon test in
     * getYardsInternal is applied only to yards that come from local Add edits.
     */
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
    /**
     * Text primary key holding a yard's server id. Because of it, an insert with CONFLICT_REPLACE
     * overwrites the existing row with the same id instead of adding a second one.
     */
    public static final String YARD_ID = "id";
    public static final String YARD_RIGHTHOLDERS_JSON = "rightholders_json";
    public static final String YARD_TYPE = "type";
    public static final String YARD_DESTINATION = "destination";
    public static final String YARD_CLASS_ID = "class_id";
    public static final String YARD_OKTMO = "oktmo";
    public static final String YARD_NAME = "name";
    /**
     * yards_internal keeps one completeness row per yard. yard_id is its primary key and
     * saveYardAsync writes with CONFLICT_REPLACE, so saving the same yard twice leaves only the
     * newest completeness text.
     */
    public static final String YARD_INTERNAL_YARD_ID = "yard_id";
    public static final String YARD_INTERNAL_COMPLETE = "complete";
    private static final int DB_VERSION = 13;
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

    /**
     * Counters table columns: name is a Counters.Type key, date is the day string from
     * stringFromDate, and value is the running total for that name on that day.
     * incrementCounterInternal updates an existing name-and-day row before it would insert a new
     * one.
     */
    static final String COUNTER_DATE = "date";
    static final String COUNTER_ID = "id";
    static final String COUNTER_NAME = "name";
    static final String COUNTER_VALUE = "value";

    /**
     * Local broadcast actions sent after data changes. The methods below build their intents from
     * matching string literals, so an action renamed here must also be renamed where it is sent
     * and where receivers listen for it.
     */
    public static final String DATABASE_ADDED_LOCATION = "com.jalvivia.yards.DATABASE_ADDED_LOCATION";
    public static final String DATABASE_HOUSES_UPDATED = "com.jalvivia.yards.DATABASE_HOUSES_UPDATED";
    public static final String DATABASE_HOUSE_CHANGED = "com.jalvivia.yards.DATABASE_HOUSE_CHANGED";
    public static final String DATABASE_HOUSE_DELETED = "com.jalvivia.yards.DATABASE_HOUSE_DELETED";
    /**
     * Extra keys of those broadcasts. DATABASE_ITEMS_IDS carries the changed or deleted ids as a
     * string list. The OLD and NEW keys carry a yard edit's house ids before and after the change.
     */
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

    /**
     * Columns of houses. id is a text primary key, and it is the value that mod_houses.house_id
     * and mapping.mapping_house refer to in the joins and deletes below.
     */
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

    /**
     * id_mapping links a temporary id created on the device to the id the server assigned, per
     * item type. setSendedAsync records a pair through ObjectId.addIdMapping when an uploaded
     * yard, yard object or picture had no server id yet.
     */
    public static final String ID_MAPPING_ID = "id";
    public static final String ID_MAPPING_ITEM_ID = "item_id";
    public static final String ID_MAPPING_TEMP_ITEM_ID = "temp_item_id";
    public static final String ID_MAPPING_TYPE = "type";

    /**
     * images rows: path is the local file and remote the server photo value. A NULL remote selects
     * the rows getLocalImagesAsync returns, a non-NULL one those of getCacheImagesAsync. The
     * setSendedAsync methods fill remote, matched by path, after a picture upload.
     */
    public static final String IMAGE_CREATED = "created";
    public static final String IMAGE_ID = "id";
    public static final String IMAGE_PATH = "path";
    public static final String IMAGE_REMOTE = "remote";

    /**
     * locations hold GPS points. send_time stays NULL until setSendedAsync(ItemLocation) stamps
     * it. getLocationsForSendAsync returns only points with send_time NULL and in_work above zero.
     */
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
     * mapping is the many-to-many link between houses and yards, one row per pair with its own
     * autoincrement id. A yard shared by three houses therefore has three rows.
     */
    public static final String MAPPING_HOUSE_ID = "mapping_house";
    private static final String MAPPING_ID = "mapping_id";
    public static final String MAPPING_YARD_ID = "mapping_yard";

    /**
     * mod_houses rows are local edits to a house: old_* hold the values before the edit and mod_*
     * the edited ones. A NULL send_time means the edit is not yet uploaded, and a NULL clear_time
     * means it still shows in history.
     */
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

    /**
     * mod_yards columns mirror mod_houses for yards. old_ and new_ pairs hold pictures, house ids,
     * area, square, completeness and JSON values. sended and sended_pictures hold upload state
     * between attempts, and markYardsAsNotSendedAsync resets sended together with send_time.
     */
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

    /**
     * mod_yard_objects rows record local edits to a yard object. Each row references both the yard
     * and the object, carries the object's values in val, and uses the same send_time, clear_time
     * and sended bookkeeping as mod_yards. is_draft marks drafts, which addModYardObjectAsync
     * stores without counting.
     */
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
    public static final String MOD_YARD_OBJECT_VALUES = "val";
    public static final String MOD_YARD_OBJECT_YARD_ID = "yard_id";
    public static final String MOD_YARD_OBJECT_YARD_OBJECT_ID = "yard_object_id";

    /**
     * Category columns. setDataSchemeAsync hands each category its list index through
     * fillContentValues, and getDataSchemeInternal sorts categories by position.
     */
    public static final String OBJECT_TYPE_CATEGORY_DESCR = "descr";
    public static final String OBJECT_TYPE_CATEGORY_ID = "id";
    public static final String OBJECT_TYPE_CATEGORY_POSITION = "position";

    /**
     * object_type_items describe yard object types. category_id links an item to its category, and
     * position orders items in getDataSchemeInternal's query. icon_slug, outline, fill and
     * line_type are the columns that checkAndRestoreDatabaseSchemaIfNeeded and onUpgrade add to
     * databases that lack them.
     */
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

    /**
     * send_priority rows change an item's place in the upload queue. getSendPriorityInternal reads
     * them ordered by action_time, SendPriority.sort orders the send groups with them, and the
     * setSended methods delete the rows of a group once it is uploaded.
     */
    public static final String SEND_PRIORITY_ACTION_TIME = "action_time";
    public static final String SEND_PRIORITY_ACTION_TYPE = "action_type";
    public static final String SEND_PRIORITY_ID = "id";
    public static final String SEND_PRIORITY_ITEM_ID = "item_id";
    public static final String SEND_PRIORITY_ITEM_TYPE = "item_type";

    /**
     * yard_objects hold server copies of yard objects. yard is the parent yard's server id,
     * subclass the object type, val the values text, and draft a flag that defaults to 0.
     */
    public static final String YARD_OBJECT_CREATED = "created";
    public static final String YARD_OBJECT_DRAFT = "draft";
    public static final String YARD_OBJECT_ID = "id";
    public static final String YARD_OBJECT_MODIFIED = "modified";
    public static final String YARD_OBJECT_SUBCLASS = "subclass";
    public static final String YARD_OBJECT_VALUES = "val";
    public static final String YARD_OBJECT_YARD = "yard";

    /**
     * Schema of houses. lat and lon are REAL and NOT NULL, which lets getRawHousesPageInternal
     * compare them against map bounds directly in SQL.
     */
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

    /**
     * Schema of mod_houses. setSendedAsync and setClearedAsync update rows by the autoincrement
     * id, and getModHousesInternal returns rows in create_time order.
     */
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

    /**
     * Schema of mod_yards. SQLite only accepts ADD COLUMN ... NOT NULL when the column has a
     * non-NULL default, which is why the later NOT NULL columns carry '{}', -1 or fixed text
     * defaults. Rows that existed before such a column was added read those defaults.
     */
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

    /**
     * Schema of mod_yard_objects. original_yard_object is the only nullable content column.
     * is_draft defaults to 0, so rows that existed before the column was added count as
     * non-drafts.
     */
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
     * Schema of yards. The four edge columns may be NULL. Any comparison with NULL is not true in
     * SQLite, so a yard without edges fails every test of a bounds query.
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

    /**
     * Schema of yards_internal: one completeness text per yard id, which is the primary key.
     */
    private static final String DB_CREATE_YARDS_INTERNAL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_YARDS_INTERNAL + "(" +
                    YARD_INTERNAL_COMPLETE + " TEXT NOT NULL, " +
                    YARD_INTERNAL_YARD_ID + " TEXT PRIMARY KEY NOT NULL" +
                    ");";

    /**
     * Schema of yard_objects. The server's text id is the primary key, so the CONFLICT_REPLACE
     * inserts in updateWithApiYardObjectsAsync overwrite an existing object instead of duplicating
     * it.
     */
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
     * Schema of mapping. Nothing makes a house and yard pair unique, so the sync code deletes a
     * yard's mapping rows before inserting its new set, as updateWithApiYardsAsync does on update.
     */
    private static final String DB_CREATE_MAPPING =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MAPPING + "(" +
                    MAPPING_HOUSE_ID + " TEXT NOT NULL, " +
                    MAPPING_YARD_ID + " TEXT NOT NULL, " +
                    MAPPING_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    /**
     * Schema of locations. Every measured field is NOT NULL; only send_time may be empty, and it
     * marks an uploaded point.
     */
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

    /**
     * Schema of images. The autoincrement id is what addImageAsync writes back into DbImage.mId
     * and what deleteImageAsync deletes by.
     */
    private static final String DB_CREATE_IMAGES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_IMAGES + "(" +
                    IMAGE_CREATED + " INTEGER NOT NULL, " +
                    IMAGE_PATH + " TEXT NOT NULL, " +
                    IMAGE_REMOTE + " TEXT, " +
                    IMAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    /**
     * Schema of counters. Nothing makes name and date unique; one row per name and day comes only
     * from incrementCounterInternal querying before it inserts.
     */
    private static final String DB_CREATE_COUNTERS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_COUNTERS + "(" +
                    COUNTER_NAME + " TEXT NOT NULL, " +
                    COUNTER_DATE + " TEXT NOT NULL, " +
                    COUNTER_VALUE + " INTEGER NOT NULL, " +
                    COUNTER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    /**
     * Schema of object_type_categories. The integer id is the primary key. A repeated id makes
     * setDataSchemeAsync's insertOrThrow throw, which rolls back the whole replacement.
     */
    private static final String DB_CREATE_OBJECT_TYPE_CATEGORIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_OBJECT_TYPE_CATEGORIES + "(" +
                    OBJECT_TYPE_CATEGORY_POSITION + " INTEGER NOT NULL, " +
                    OBJECT_TYPE_CATEGORY_DESCR + " TEXT NOT NULL, " +
                    OBJECT_TYPE_CATEGORY_ID + " INTEGER PRIMARY KEY NOT NULL" +
                    ");";

    /**
     * Schema of object_type_items. The integer id is the primary key, and image is an optional
     * BLOB.
     */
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
     * Schema of id_mapping: type, temporary id and server id, keyed by an autoincrement id.
     */
    private static final String DB_CREATE_ID_MAPPING =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ID_MAPPING + "(" +
                    ID_MAPPING_TYPE + " INTEGER NOT NULL, " +
                    ID_MAPPING_TEMP_ITEM_ID + " TEXT NOT NULL, " +
                    ID_MAPPING_ITEM_ID + " TEXT NOT NULL, " +
                    ID_MAPPING_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                    ");";

    /**
     * Schema of send_priority. Every field is required; action_time orders the rows when they are
     * read.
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
     * Schema of territory_types. setTerritorySchemeAsync writes with CONFLICT_REPLACE, so a row
     * carrying an existing _id overwrites the old row.
     */
    private static final String DB_CREATE_TERRITORY_TYPES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_TERRITORY_TYPES + "(" +
                    "_id INTEGER NOT NULL PRIMARY KEY, " +
                    OBJECT_TYPE_ITEM_ATTRIBUTES + " TEXT NOT NULL, " +
                    "class_name TEXT NOT NULL, " +
                    "description TEXT NOT NULL, " +
                    "contains_objects INTEGER NOT NULL" +
                    ");";

    /**
     * The one instance, created on the first getInstance call with the application context.
     */
    private static Database mInstance;

    /**
     * Set by the first checkAndRestoreDatabaseSchemaIfNeeded call so later calls return at once.
     * volatile makes the flag visible to every thread that reads it.
     */
    private volatile boolean databaseDoctorExecuted = false;
    /**
     * Replaced by backupDatabase and restoreFromBackupDatabase after they close the file. Tasks
     * must read mDatabaseConnection when they run rather than keep a reference from an earlier
     * task, because that connection may be closed.
     */
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDatabaseConnection;
    /**
     * Handler on the main looper. Most ProcessorRunnables receive it so their results reach
     * consumers on the UI thread.
     */
    private Handler mMainThreadHandler;
    /**
     * Turns a timestamp into a day string, day then month then four-digit year. Every increment
     * within one day therefore shares one counter row per name.
     */
    private FastDateFormat mDateFormat;

    /**
     * One worker thread runs every queued task in submission order. This serializes all access to
     * mDatabaseConnection, and a write queued before a read is visible to that read.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Cached category and type scheme. getDataSchemeInternal builds it lazily, and
     * setDataSchemeAsync sets it to null so the next read rebuilds it from the new rows.
     */
    private volatile DataScheme mDataScheme;
    /**
     * Cached territory classifiers. A null or empty list counts as not loaded, so
     * getTerritorySchemeInternal queries again until the table returns at least one row.
     */
    private volatile List<TerritoryClassifier> mTerritoryClassifier;

    /**
     * Lock for loading and replacing mTerritoryClassifier, so a load and setTerritorySchemeAsync
     * do not interleave.
     */
    private final Object mTerritoryClassifierLock = new Object();

    /**
     * Creates the instance on first use with Main.getAppContext(). The method is synchronized on
     * the class, so two threads calling at once cannot build two instances. Construction opens the
     * database, so the first caller also pays for creating or upgrading the file.
     */
    public static synchronized Database getInstance() {
        if (mInstance == null) {
            mInstance = new Database(Main.getAppContext());
        }

        return mInstance;
    }

    private Database(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        mDateFormat = FastDateFormat.getInstance("ddMMyyyy", Locale.US);

        // getWritableDatabase opens the file on whichever thread called getInstance. When needed
        // it first runs DatabaseHelper.onCreate or onUpgrade there.
        mDatabaseConnection = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Runs SQLite's integrity check on the open connection from the calling thread, outside the
     * executor, so it can take a while on a large file.
     */
    public boolean isCorrupted() {
        return !mDatabaseConnection.isDatabaseIntegrityOk();
    }

    // Blocks the calling thread until the asynchronous backup reports its result.
    public boolean backupDatabaseSync(Context context, String dbName) {
        // backupDatabase calls the consumer directly on the executor thread, so this Exchanger
        // pairs that thread with the caller. The false the caller offers is only there to complete
        // the swap.
        final Exchanger<Boolean> exchanger = new Exchanger<>();

        backupDatabase(context, dbName, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ignored) {
                }
            }
        });

        try {
            return exchanger.exchange(false);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Performer of database request for later processing data in main thread.
     *
     * @param <T> type of side data flow first.
     * @param <R> type of side data flow second.
     */
    private static abstract class ProcessorRunnable<T, R> implements Runnable {
        /**
         * May be null. The variants that take a handler flag pass null to have the consumer called
         * directly on the executor thread, and their run bodies check for it before posting.
         */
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
            // Passes the captured handler, consumer and data to the typed run, so each task reads
            // its inputs from parameters instead of from outer variables.
            run(handler, consumer, data);
        }

        protected abstract void run(Handler handler, Consumer<R> consumer, T data);
    }

    /**
     * Consumer.
     *
     * @param <T> data type.
     */
    private static class ConsumerRunnable<T> implements Runnable {
        /**
         * Carries one value to a consumer through handler.post. The value is fixed when the
         * runnable is created, after the database work has finished.
         */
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

    /**
     * Restore backup database, which was loaded with application.
     *
     * @param context  Application context.
     * @param consumer Consumer of backup completion.
     */
    public void restoreFromBackupDatabase(final Context context, final Consumer<Boolean> consumer) {
        // Queued on the executor, so it runs after every task already submitted and before later
        // ones. The instance lock is held for the whole file swap and reopen.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (Database.this) {
                    try {
                        // Closed first so the database file is replaced while no connection holds
                        // it open.
                        mDatabaseConnection.close();

                        final File currentDB = context.getDatabasePath("yards4");
                        // An existing file is deleted and recreated empty before the copy. A
                        // missing one is created by the FileOutputStream below.
                        if (currentDB.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            currentDB.delete();
                            //noinspection ResultOfMethodCallIgnored
                            currentDB.createNewFile();
                        }

                        byte[] buffer = new byte[1024];
                        int length;
                        // The replacement comes from the app's bundled assets under the name
                        // yards4.db.
                        InputStream myInput = context.getAssets().open("yards4.db");
                        OutputStream myOutput = new FileOutputStream(currentDB);

                        // read returns -1 at the end of the stream, which stops the loop. Each
                        // pass writes exactly the bytes just read, up to 1024 at a time.
                        while ((length = myInput.read(buffer)) > 0) {
                            myOutput.write(buffer, 0, length);
                        }

                        myOutput.close();
                        myOutput.flush();
                        myInput.close();

                        // Reported on the executor thread while the instance lock is still held,
                        // not on the main thread.
                        consumer.consume(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.consume(false);
                    } finally {
                        // Runs on success and on failure alike: a new helper reopens the file. If
                        // the copied database carries a user_version lower than 13,
                        // SQLiteOpenHelper runs onUpgrade on it here before the connection is
                        // returned.
                        mDatabaseHelper = new DatabaseHelper(context);
                        mDatabaseConnection = mDatabaseHelper.getWritableDatabase();
                    }
                }
            }
        });
    }

    /**
     * Create backup for database to public folder Downloads.
     *
     * @param context  Application context.
     * @param consumer Consumer of backup completion.
     */
    public void backupDatabase(final Context context, final String databaseName, final Consumer<Boolean> consumer) {
        // Queued like the restore. The live connection is closed while the file is copied and
        // reopened afterwards, all under the instance lock.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (Database.this) {
                    try {
                        mDatabaseConnection.close();

                        // The copy always goes to the shared Downloads directory under the fixed
                        // name yards4.db, whatever databaseName is.
                        final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        final File backupDB = new File(path, "yards4.db");

                        if (backupDB.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            backupDB.delete();
                            //noinspection ResultOfMethodCallIgnored
                            backupDB.createNewFile();
                        }

                        // The source is the app database named by databaseName. When that file
                        // does not exist nothing is copied, yet the consumer still receives true.
                        final File currentDb = context.getDatabasePath(databaseName);
                        if (currentDb.exists()) {
                            FileInputStream fis = new FileInputStream(currentDb);
                            FileOutputStream fos = new FileOutputStream(backupDB);
                            // transferFrom copies the whole source, from offset 0 to its current
                            // size, into the destination in one call.
                            fos.getChannel().transferFrom(fis.getChannel(), 0, fis.getChannel().size());

                            fis.close();
                            fos.close();
                        }
                        consumer.consume(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.consume(false);
                    } finally {
                        // Reopens the connection whether or not the copy succeeded, so later tasks
                        // have an open database either way.
                        mDatabaseHelper = new DatabaseHelper(context);
                        mDatabaseConnection = mDatabaseHelper.getWritableDatabase();
                    }
                }
            }
        });
    }

    /**
     * Analyze database for correct schema. Not created table will be created.
     *
     * Execute only ones.
     */
    public void checkAndRestoreDatabaseSchemaIfNeeded() {
        // Only the first call on this instance queues the check. The flag is set before queuing,
        // so a call made while the check is still pending returns as well.
        if(databaseDoctorExecuted)
            return;

        databaseDoctorExecuted = true;

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (Database.this) {
                    // When the integrity check fails nothing is created or altered. Because the
                    // flag is already set, the check is not queued again on this instance.
                    if(mDatabaseConnection.isDatabaseIntegrityOk()) {
                        try {
                            // Each of the four tables is created only when sqlite_master has no
                            // table of that name. The column lists match DatabaseHelper.onCreate,
                            // so a recreated table has the same columns as on a fresh install. All
                            // four creations share one try, so a failure skips the rest of them.
                            if(!tableExists(mDatabaseConnection, "object_type_items"))
                                mDatabaseConnection.execSQL(
                                        "CREATE TABLE IF NOT EXISTS object_type_items(" +
                                                "position INTEGER NOT NULL, " +
                                                "category_id INTEGER NOT NULL, " +
                                                "descr TEXT NOT NULL, " +
                                                "image BLOB, " +
                                                "attributes TEXT NOT NULL, " +
                                                "instruction TEXT, " +
                                                "id INTEGER PRIMARY KEY NOT NULL, " +
                                                "icon_slug TEXT, " +
                                                "outline TEXT, " +
                                                "fill TEXT, " +
                                                "line_type TEXT" +
                                                ");"
                                );

                            // A mod_yards table created here already has oktmo and name, so the
                            // column check below finds both and adds nothing.
                            if(!tableExists(mDatabaseConnection, "mod_yards"))
                                mDatabaseConnection.execSQL(
                                        "CREATE TABLE IF NOT EXISTS mod_yards(" +
                                                "title TEXT NOT NULL, " +
                                                "yard_id TEXT NOT NULL, " +
                                                "action_type INTEGER NOT NULL, " +
                                                "create_time INTEGER NOT NULL, " +
                                                "sended INTEGER NOT NULL, " +
                                                "sended_pictures TEXT NOT NULL, " +
                                                "send_time INTEGER, " +
                                                "clear_time INTEGER, " +
                                                "old_pictures TEXT NOT NULL, " +
                                                "new_pictures TEXT NOT NULL, " +
                                                "old_houses_ids TEXT NOT NULL, " +
                                                "new_houses_ids TEXT NOT NULL, " +
                                                "old_area TEXT NOT NULL, " +
                                                "mod_area TEXT, " +
                                                "old_square REAL NOT NULL, " +
                                                "mod_square REAL, " +
                                                "old_complete INTEGER NOT NULL, " +
                                                "mod_complete INTEGER, " +
                                                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                                "rightholders_json TEXT NOT NULL DEFAULT '{}', " +
                                                "yard_type TEXT NOT NULL DEFAULT 'Дворовая территория', " +
                                                "destination TEXT NOT NULL DEFAULT 'Двор', " +
                                                "oktmo TEXT, " +
                                                "name TEXT, " +
                                                "json_values TEXT NOT NULL DEFAULT '{}', " +
                                                "class_id INTEGER NOT NULL DEFAULT -1, " +
                                                "old_json_values TEXT NOT NULL DEFAULT '{}'" +
                                                ");"
                                );

                            if(!tableExists(mDatabaseConnection, "yards"))
                                mDatabaseConnection.execSQL(
                                        "CREATE TABLE IF NOT EXISTS yards(" +
                                                "pictures TEXT NOT NULL, " +
                                                "created INTEGER NOT NULL, " +
                                                "modified INTEGER, " +
                                                "area TEXT NOT NULL, " +
                                                "square REAL NOT NULL, " +
                                                "complete INTEGER NOT NULL, " +
                                                "north_lat REAL, " +
                                                "south_lat REAL, " +
                                                "west_lon REAL, " +
                                                "east_lon REAL, " +
                                                "id TEXT PRIMARY KEY NOT NULL, " +
                                                "rightholders_json TEXT NOT NULL DEFAULT '{}', " +
                                                "type TEXT NOT NULL DEFAULT 'Дворовая территория', " +
                                                "destination TEXT NOT NULL DEFAULT 'Двор', " +
                                                "oktmo TEXT, " +
                                                "name TEXT, " +
                                                "json_values TEXT NOT NULL, " +
                                                "class_id INTEGER NOT NULL DEFAULT -1" +
                                                ");"
                                );

                            if(!tableExists(mDatabaseConnection, "yards_internal"))
                                mDatabaseConnection.execSQL(
                                        "CREATE TABLE IF NOT EXISTS yards_internal(" +
                                            "complete TEXT NOT NULL, " +
                                            "yard_id TEXT PRIMARY KEY NOT NULL" +
                                            ");"
                                );
                        } catch (Exception e) {
                            // A failure while creating tables is logged, and the column checks
                            // below still run, each in its own try block.
                            e.printStackTrace();
                            FileLog.eProd(e);
                        }

                        // append new columns for mod_yards
                        // PRAGMA table_info(mod_yards)
                        Cursor cursor = null;
                        try {
                            cursor = mDatabaseConnection.rawQuery("PRAGMA table_info(mod_yards)", new String[0]);

                            boolean foundOktmo = false;
                            boolean foundName = false;
                            for(ColumnInfo col : ColumnInfo.fromCursorList(cursor)) {
                                if(col.getName().equals("oktmo"))
                                    foundOktmo = true;
                                if(col.getName().equals("name"))
                                    foundName = true;
                            }

                            // Only the missing columns are added, because ALTER TABLE ADD COLUMN
                            // fails when a column of that name already exists.
                            if(!foundOktmo)
                                mDatabaseConnection.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                            if(!foundName)
                                mDatabaseConnection.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
                        } catch(Exception e) {
                            e.printStackTrace();
                            FileLog.eProd(e);
                        } finally {
                            if(cursor != null)
                                cursor.close();
                        }

                        // PRAGMA table_info(yards)
                        cursor = null;
                        try {
                            // The same check for yards. A failure in the mod_yards block above
                            // does not skip it.
                            cursor = mDatabaseConnection.rawQuery("PRAGMA table_info(yards)", new String[0]);

                            boolean foundOktmo = false;
                            boolean foundName = false;
                            for(ColumnInfo col : ColumnInfo.fromCursorList(cursor)) {
                                if(col.getName().equals("oktmo"))
                                    foundOktmo = true;
                                if(col.getName().equals("name"))
                                    foundName = true;
                            }

                            if(!foundOktmo)
                                mDatabaseConnection.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                            if(!foundName)
                                mDatabaseConnection.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                        } catch(Exception e) {
                            e.printStackTrace();
                            FileLog.eProd(e);
                        } finally {
                            if(cursor != null)
                                cursor.close();
                        }

                        // PRAGMA table_info(object_type_items)
                        cursor = null;
                        try {
                            // object_type_items is checked the same way. Any combination of its
                            // four display columns may be missing, and each missing one is added
                            // on its own.
                            cursor = mDatabaseConnection.rawQuery("PRAGMA table_info(object_type_items)", new String[0]);

                            boolean foundIconSlug = false;
                            boolean foundOutline = false;
                            boolean foundFill = false;
                            boolean foundLineType = false;
                            for(ColumnInfo col : ColumnInfo.fromCursorList(cursor)) {
                                if(col.getName().equals("icon_slug"))
                                    foundIconSlug = true;
                                if(col.getName().equals("outline"))
                                    foundOutline = true;
                                if(col.getName().equals("fill"))
                                    foundFill = true;
                                if(col.getName().equals("line_type"))
                                    foundLineType = true;
                            }

                            if(!foundIconSlug)
                                mDatabaseConnection.execSQL("ALTER TABLE object_type_items ADD COLUMN icon_slug TEXT;");
                            if(!foundOutline)
                                mDatabaseConnection.execSQL("ALTER TABLE object_type_items ADD COLUMN outline TEXT;");
                            if(!foundFill)
                                mDatabaseConnection.execSQL("ALTER TABLE object_type_items ADD COLUMN fill TEXT;");
                            if(!foundLineType)
                                mDatabaseConnection.execSQL("ALTER TABLE object_type_items ADD COLUMN line_type TEXT;");
                        } catch(Exception e) {
                            e.printStackTrace();
                            FileLog.eProd(e);
                        } finally {
                            if(cursor != null)
                                cursor.close();
                        }
                    }
                }
            }
        });
    }

    // Internal
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        // Returns false without querying when the name or the connection is null, or when the
        // connection is closed.
        if(tableName == null || db == null || !db.isOpen())
            return false;
        // sqlite_master lists every schema object. Filtering on type 'table' keeps an index or
        // view with the same name from counting, and the name must match exactly.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
        if(!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        // The count is the number of tables with that name, so any value above zero means the
        // table exists.
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    /**
     * Update houses which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable houses send time must be after value.
     * @param sendTimeBefore Modifiable houses send time must be before value.
     * @param failureConsumer Consumer which will be executed if request was failed.
     *                        Executed in main thread.
     */
    private void markHousesAsNotSendedAsync(final long sendTimeAfter, final long sendTimeBefore, final Consumer<Exception> failureConsumer) {
        // Runs on the executor. The consumer receives null on success or the caught exception,
        // posted to the main thread in both cases.
        mExecutorService.execute(new ProcessorRunnable<Pair<Long, Long>, Exception>(mMainThreadHandler, failureConsumer,
                new Pair<>(sendTimeAfter, sendTimeBefore)) {
            @Override
            public void run(Handler handler, Consumer<Exception> consumer, Pair<Long, Long> data) {
                try {
                    mDatabaseConnection.beginTransaction();
                    // Both bounds are inclusive and are inserted into the SQL as plain long
                    // values. With 1000 and 2000, rows whose send_time is 1000, 1500 or 2000 are
                    // cleared. Rows with a NULL send_time never match, and a lower bound above the
                    // upper one matches nothing.
                    mDatabaseConnection.execSQL("UPDATE mod_houses SET send_time = NULL WHERE send_time >= " + data.first + " AND send_time <= " + data.second);
                    mDatabaseConnection.setTransactionSuccessful();
                    handler.post(new ConsumerRunnable<Exception>(consumer, null));
                } catch (Exception e) {
                    handler.post(new ConsumerRunnable<Exception>(consumer, e));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Update houses which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable houses send time must be after value.
     * @param sendTimeBefore Modifiable houses send time must be before value.
     * @return Exception on error or null on successful executed request.
     */
    public Exception markHousesAsNotSendedSync(final long sendTimeAfter, final long sendTimeBefore) {
        // The consumer is posted to the main thread and must meet this thread at the Exchanger. If
        // this were the main thread, it would block in exchange and the posted consumer could
        // never run, so the call is refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }
        final Exchanger<Exception> exchanger = new Exchanger<>();
        markHousesAsNotSendedAsync(sendTimeAfter, sendTimeBefore, new Consumer<Exception>() {
            @Override
            public void consume(Exception element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // Asking for a null result.
                }
            }
        });
        try {
            // Waits for the consumer's value; the null offered here is what the consumer's side
            // receives and ignores. An interrupt returns the InterruptedException itself as the
            // error.
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return e;
        }
    }

    /**
     * Update yards which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable yards send time must be after value.
     * @param sendTimeBefore Modifiable yards send time must be before value.
     * @param failureConsumer Consumer which will be executed if request was failed.
     *                        Executed in main thread.
     */
    public void markYardsAsNotSendedAsync(final long sendTimeAfter, final long sendTimeBefore, final Consumer<Exception> failureConsumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<Long, Long>, Exception>(mMainThreadHandler, failureConsumer,
                new Pair<>(sendTimeAfter, sendTimeBefore)) {
            @Override
            public void run(Handler handler, Consumer<Exception> consumer, Pair<Long, Long> data) {
                try {
                    mDatabaseConnection.beginTransaction();
                    // Clears send_time and resets sended to 0 within the same inclusive range.
                    // Both the sent stamp and the sended flag are undone, so getYardsForSendAsync,
                    // which selects send_time IS NULL, lists these edits again.
                    mDatabaseConnection.execSQL("UPDATE mod_yards " +
                            "SET send_time = NULL, sended = 0 " +
                            "WHERE send_time >= " + data.first + " AND send_time <= " + data.second);
                    mDatabaseConnection.setTransactionSuccessful();
                    handler.post(new ConsumerRunnable<Exception>(consumer, null));
                } catch (Exception e) {
                    handler.post(new ConsumerRunnable<Exception>(consumer, e));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Update yards which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable yards send time must be after value.
     * @param sendTimeBefore Modifiable yards send time must be before value.
     * @return Exception on error or null on successful executed request.
     */
    public Exception markYardsAsNotSendedSync(final long sendTimeAfter, final long sendTimeBefore) {
        // Pairs this thread with the consumer on the main thread through the Exchanger and returns
        // the consumer's error, or null.
        final Exchanger<Exception> exchanger = new Exchanger<>();
        markYardsAsNotSendedAsync(sendTimeAfter, sendTimeBefore, new Consumer<Exception>() {
            @Override
            public void consume(Exception element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // Asking for a null result.
                }
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Update yard objects which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable objects send time must be after value.
     * @param sendTimeBefore Modifiable objects send time must be before value.
     */
    public void markYardObjectsAsNotSendedAsync(final long sendTimeAfter, final long sendTimeBefore, final Consumer<Exception> failureConsumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<Long, Long>, Exception>(mMainThreadHandler, failureConsumer,
                new Pair<>(sendTimeAfter, sendTimeBefore)) {
            @Override
            public void run(Handler handler, Consumer<Exception> consumer, Pair<Long, Long> data) {
                try {
                    mDatabaseConnection.beginTransaction();
                    // The same reset for object edits: send_time is cleared and sended set to 0
                    // inside the inclusive range, so getYardObjectsForSendAsync lists the edits
                    // again.
                    mDatabaseConnection.execSQL("UPDATE mod_yard_objects " +
                            "SET send_time = NULL, sended = 0 " +
                            "WHERE send_time >= " + data.first + " AND send_time <= " + data.second);
                    mDatabaseConnection.setTransactionSuccessful();
                    handler.post(new ConsumerRunnable<Exception>(consumer, null));
                } catch (Exception e) {
                    handler.post(new ConsumerRunnable<Exception>(consumer, e));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Update yard objects which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable objects send time must be after value.
     * @param sendTimeBefore Modifiable objects send time must be before value.
     * @return Exception on error or null on successful executed request.
     */
    public Exception markYardObjectsAsNotSendedSync(final long sendTimeAfter, final long sendTimeBefore) {
        final Exchanger<Exception> exchanger = new Exchanger<>();
        markYardObjectsAsNotSendedAsync(sendTimeAfter, sendTimeBefore, new Consumer<Exception>() {
            @Override
            public void consume(Exception element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // Asking for a null result.
                }
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Obtain data scheme (categories and types).
     *
     * The result is cached after the first load.
     */
    private DataScheme getDataSchemeInternal() {
        // Reads the volatile cache once into a local, so the null check and the return see the
        // same value.
        DataScheme dataScheme = mDataScheme;
        if(dataScheme == null) {
            // Obtain object types
            final List<ObjectType> objectTypes = new ArrayList<>();
            // Types are loaded first, ordered by position, because each Category built below picks
            // its items from this list.
            final Cursor objectTypesCursor = mDatabaseConnection.query(
                    "object_type_items",
                    ObjectType.CONTENT_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    "position"
            );
            if(objectTypesCursor.moveToFirst()) {
                do {
                    // A row that ObjectType cannot parse is logged and skipped, so one bad type
                    // does not hide the rest of the scheme.
                    try {
                        objectTypes.add(new ObjectType(objectTypesCursor));
                    } catch(Exception e) {
                        FileLog.e("Incorrect object type in database", e);
                    }
                } while(objectTypesCursor.moveToNext());
            }
            objectTypesCursor.close();
            // Categories
            final List<DataScheme.Category> scheme = new ArrayList<>();
            final Cursor categoryCursor = mDatabaseConnection.query(
                    "object_type_categories",
                    DataScheme.Category.CONTENT_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    "position"
            );
            if(categoryCursor.moveToFirst()) {
                do {
                    // Each category is built from its cursor row together with the full type list,
                    // in position order.
                    scheme.add(new DataScheme.Category(categoryCursor, objectTypes));
                } while(categoryCursor.moveToNext());
            }
            categoryCursor.close();
            // End category
            dataScheme = new DataScheme(scheme);
            // The scheme is cached even when both tables are empty, so an empty scheme stays in
            // use until setDataSchemeAsync clears the cache.
            mDataScheme = dataScheme;
        }
        return dataScheme;
    }

    /**
     * Loads the classifiers, or takes them from the cache, on the executor and posts them to the
     * main thread. null is posted when loading failed.
     */
    public void getTerritorySchemeAsync(final Consumer<List<TerritoryClassifier>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<TerritoryClassifier>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<TerritoryClassifier>> consumer, Void data) {
                handler.post(new ConsumerRunnable<>(consumer, getTerritorySchemeInternal()));
            }
        });
    }

    /**
     * Refused on the main thread for the same Exchanger reason as the other sync wrappers. Returns
     * null when loading failed or the wait was interrupted.
     */
    public List<TerritoryClassifier> getTerritorySchemeSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<List<TerritoryClassifier>> exchanger = new Exchanger<>();
        getTerritorySchemeAsync(new Consumer<List<TerritoryClassifier>>() {
            @Override
            public void consume(List<TerritoryClassifier> scheme) {
                try {
                    exchanger.exchange(scheme);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private List<TerritoryClassifier> getTerritorySchemeInternal() {
        List<TerritoryClassifier> value = mTerritoryClassifier;
        // Double-checked loading: an unlocked read first, then a second read under
        // mTerritoryClassifierLock. When the cache is empty, only one thread queries; others wait
        // on the lock and then find the list.
        if (value == null || value.isEmpty()) {
            synchronized (mTerritoryClassifierLock) {
                value = mTerritoryClassifier;
                if (value == null || value.isEmpty()) {
                    Cursor cursor = null;
                    try {
                        String query = "SELECT * FROM territory_types;";
                        cursor = mDatabaseConnection.rawQuery(query, null);

                        // The field is assigned before sorting, so the cached classifiers are the
                        // same objects whose attribute lists are sorted in place below.
                        value = mTerritoryClassifier = TerritoryClassifier.Contract.fromCursorList(cursor);

                        for (TerritoryClassifier classifier: value) {
                            for (TerritoryClassifier.Attribute attr: classifier.getAttributes()) {
                                Log.wtf("Database", "WAS: " + attr.getOrder() + ". attr[" + attr.getName() + "]");
                            }

                            // Attributes are sorted in place with
                            // TerritoryClassifier.ATTR_COMPARATOR. The wtf log lines before and
                            // after record each attribute's order on both sides of the sort.
                            Collections.sort(classifier.getAttributes(), TerritoryClassifier.ATTR_COMPARATOR);

                            for (TerritoryClassifier.Attribute attr: classifier.getAttributes()) {
                                Log.wtf("Database", "NOW: " + attr.getOrder() + ". attr[" + attr.getName() + "]");
                            }
                        }
                    } catch (Exception e) {
                        // On failure the method returns null to its caller.
                        value = null;
                        e.printStackTrace();
                    } finally {
                        if (cursor != null && !cursor.isClosed()) cursor.close();
                    }
                }
            }
        }

        return value;
    }

    public void setTerritorySchemeAsync(final List<TerritoryClassifier> classifiers, final Consumer<Boolean> consumer) {
        // Every classifier row is written with CONFLICT_REPLACE, so a row whose primary key
        // already exists is overwritten. Rows not in the list are not deleted.
        mExecutorService.execute(new ProcessorRunnable<List<TerritoryClassifier>, Boolean>(mMainThreadHandler, consumer, classifiers) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, List<TerritoryClassifier> data) {
                try {
                    mDatabaseConnection.beginTransaction();
                    List<ContentValues> contentValuesList = TerritoryClassifier.Contract.toContentValuesList(data);
                    for (ContentValues contentValues : contentValuesList) {
                        mDatabaseConnection.insertWithOnConflict("territory_types", null, contentValues,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    mDatabaseConnection.setTransactionSuccessful();
                    // The cache takes the caller's list as given, without a reload, and only after
                    // the transaction has been marked successful.
                    synchronized (mTerritoryClassifierLock) {
                        mTerritoryClassifier = data;
                    }
                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> setTerritoryScheme()>", e);
                    handler.post(new ConsumerRunnable<>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    public Boolean setTerritorySchemeSync(final List<TerritoryClassifier> classifiers) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        setTerritorySchemeAsync(classifiers, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean result) {
                try {
                    exchanger.exchange(result);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void getDataSchemeAsync(final Consumer<DataScheme> consumer) {
        // Posts the cached or freshly loaded scheme to the main thread.
        mExecutorService.execute(new ProcessorRunnable<Void, DataScheme>(mMainThreadHandler, consumer, null) {
            @Override
            public void run(Handler handler, Consumer<DataScheme> consumer, Void data) {
                handler.post(new ConsumerRunnable<>(consumer, getDataSchemeInternal()));
            }
        });
    }

    public DataScheme getDataSchemeSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<DataScheme> exchanger = new Exchanger<>();
        getDataSchemeAsync(new Consumer<DataScheme>() {
            @Override
            public void consume(DataScheme scheme) {
                try {
                    exchanger.exchange(scheme);
                } catch (InterruptedException e) {
                }
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private void setDataSchemeAsync(final List<ApiObjectTypeCategory> categories, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<List<ApiObjectTypeCategory>, Boolean>(mMainThreadHandler, consumer, categories) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, List<ApiObjectTypeCategory> categories) {
                // Both tables are emptied and refilled in one transaction, so a failed insert
                // rolls back and the previous scheme stays in place.
                mDatabaseConnection.beginTransaction();
                try {
                    mDatabaseConnection.delete("object_type_items", null, null);
                    mDatabaseConnection.delete("object_type_categories", null, null);

                    List<ApiObjectType> items;
                    // Each category is filled with its list index i, and each item with its
                    // category's id and its index j within that category, through
                    // fillContentValues.
                    for (int i = 0; i < categories.size(); i++) {
                        ApiObjectTypeCategory category = categories.get(i);
                        items = category.getItems();

                        ContentValues categoryContentValues = new ContentValues();
                        category.fillContentValues(categoryContentValues, i);
                        mDatabaseConnection.insertOrThrow("object_type_categories", null, categoryContentValues);

                        for (int j = 0; j < items.size(); j++) {
                            ApiObjectType item = items.get(j);
                            ContentValues contentValues = new ContentValues();
                            item.fillContentValues(contentValues, category.getId(), j);
                            mDatabaseConnection.insertOrThrow("object_type_items", null, contentValues);
                        }
                    }

                    mDatabaseConnection.setTransactionSuccessful();
                    // The cache is cleared after the rows are marked successful, so the next
                    // getDataSchemeInternal rebuilds from the new rows. The broadcast tells
                    // listeners on the UI thread that the scheme changed.
                    mDataScheme = null;

                    Main.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_SCHEME_UPDATED"));
                        }
                    });

                    handler.post(new ConsumerRunnable<>(consumer, true));
                    // Returns early so the false below is posted only after an exception. finally
                    // still runs endTransaction, which commits because the transaction was marked
                    // successful.
                    return;

                } catch (Exception e) {
                    FileLog.e("Failed <Database -> setDataScheme()>", e);
                } finally {
                    mDatabaseConnection.endTransaction();
                }

                handler.post(new ConsumerRunnable<>(consumer, false));
            }
        });
    }

    public Boolean setDataSchemeSync(final List<ApiObjectTypeCategory> categories) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        setDataSchemeAsync(categories, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean result) {
                try {
                    exchanger.exchange(result);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Lists images whose remote is NULL. No ORDER BY is given, so rows come in table order.
     */
    public void getLocalImagesAsync(final Consumer<List<DbImage>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<DbImage>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<DbImage>> consumer, Void data) {
                List<DbImage> list = new ArrayList<>();
                Cursor cursor = mDatabaseConnection.query(
                        "images",
                        DbImage.CONTENT_PROJECTION,
                        "remote IS NULL",
                        null, null, null, null);

                if (cursor.moveToFirst()) {
                    do {
                        list.add(new DbImage(cursor));
                    } while (cursor.moveToNext());
                }

                cursor.close();
                handler.post(new ConsumerRunnable<>(consumer, list));
            }
        });
    }

    public List<DbImage> getLocalImagesSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<List<DbImage>> exchanger = new Exchanger<>();
        getLocalImagesAsync(new Consumer<List<DbImage>>() {
            @Override
            public void consume(List<DbImage> dbImages) {
                try {
                    exchanger.exchange(dbImages);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Lists images that already have a remote value, newest created first.
     */
    public void getCacheImagesAsync(final Consumer<List<DbImage>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<DbImage>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<DbImage>> consumer, Void data) {
                List<DbImage> list = new ArrayList<>();
                Cursor cursor = mDatabaseConnection.query(
                        "images",
                        DbImage.CONTENT_PROJECTION,
                        "remote NOT NULL",
                        null, null, null, "created DESC");

                if (cursor.moveToFirst()) {
                    do {
                        list.add(new DbImage(cursor));
                    } while (cursor.moveToNext());
                }

                cursor.close();
                handler.post(new ConsumerRunnable<>(consumer, list));
            }
        });
    }

    public List<DbImage> getCacheImagesSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<List<DbImage>> exchanger = new Exchanger<>();
        getCacheImagesAsync(new Consumer<List<DbImage>>() {
            @Override
            public void consume(List<DbImage> dbImages) {
                try {
                    exchanger.exchange(dbImages);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Finds the newest image row whose remote equals the given value, under the instance lock, and
     * posts it or null to the main thread.
     */
    public void getCacheImageAsync(final String imageUrl, final Consumer<DbImage> consumer) {
        mExecutorService.execute(new ProcessorRunnable<String, DbImage>(mMainThreadHandler, consumer, imageUrl) {
            @Override
            protected void run(Handler handler, Consumer<DbImage> consumer, String remote) {
                synchronized (Database.this) {
                    Cursor cursor = null;
                    try {
                        String where = "remote = ?";
                        String[] selectArgs = new String[] { remote };
                        cursor = mDatabaseConnection.query(
                                "images", DbImage.CONTENT_PROJECTION,
                                where, selectArgs, null, null, "created DESC", null);

                        // The DbImage is built from the first row; no row, or any exception such
                        // as a failed query, delivers null.
                        handler.post(new ConsumerRunnable<>(consumer, cursor.moveToFirst() ? new DbImage(cursor) : null));

                    } catch (Exception e) {
                        handler.post(new ConsumerRunnable<DbImage>(consumer, null));
                    } finally {
                        if (cursor != null && !cursor.isClosed()) cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Both sides wait at most 1000 ms. The consumer runs directly on the executor thread, and if
     * the caller has already timed out and returned null, the executor waits its own second and
     * then drops the value.
     */
    public DbImage getCacheImageUnsafeSync(String imageUrl) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<DbImage> exchanger = new Exchanger<>();
        getCacheImageUnsafeAsync(imageUrl, new Consumer<DbImage>() {
            @Override
            public void consume(DbImage dbImage) {
                try {
                    exchanger.exchange(dbImage, 1000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException | TimeoutException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null, 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | TimeoutException e) {
            return null;
        }
    }

    /**
     * The same lookup as getCacheImageAsync, but without the instance lock and with the consumer
     * called on the executor thread. submit is used, and the returned Future is not kept.
     */
    public void getCacheImageUnsafeAsync(final String imageUrl, final Consumer<DbImage> consumer) {
        mExecutorService.submit(new ProcessorRunnable<String, DbImage>(mMainThreadHandler, consumer, imageUrl) {
            @Override
            protected void run(Handler handler, Consumer<DbImage> consumer, String remote) {
                Cursor cursor = null;
                try {
                    String where = "remote = ?";
                    String[] selectArgs = new String[] { remote };
                    cursor = mDatabaseConnection.query(
                            "images", DbImage.CONTENT_PROJECTION,
                            where, selectArgs, null, null, "created DESC", null);

                    consumer.consume(cursor.moveToFirst() ? new DbImage(cursor) : null);

                } catch (Exception e) {
                    consumer.consume(null);
                } finally {
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                }
            }
        });
    }

    /**
     * Like getCacheImageUnsafeSync, but the consumer is posted to the main thread. If this caller
     * has already timed out, the main thread waits up to 1000 ms in exchange before giving up.
     */
    public DbImage getCacheImageSync(String imageUrl) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<DbImage> exchanger = new Exchanger<>();
        getCacheImageAsync(imageUrl, new Consumer<DbImage>() {
            @Override
            public void consume(DbImage dbImage) {
                try {
                    exchanger.exchange(dbImage, 1000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException | TimeoutException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null, 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | TimeoutException e) {
            return null;
        }
    }

    /**
     * insert returns -1 on failure instead of throwing. On success the new row id is written back
     * into image.mId, which deleteImageAsync later deletes by.
     */
    private void addImageAsync(final DbImage image, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<DbImage, Boolean>(mMainThreadHandler, consumer, image) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, DbImage image) {
                ContentValues cv = new ContentValues();
                image.fillContentValues(cv);
                long id = mDatabaseConnection.insert("images", null, cv);
                if (id != -1L) {
                    image.mId = id;
                }

                handler.post(new ConsumerRunnable<>(consumer, id != -1L));
            }
        });
    }

    public Boolean addImageSync(final DbImage image) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        addImageAsync(image, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean result) {
                try {
                    exchanger.exchange(result);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private void deleteImageAsync(final DbImage image, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<DbImage, Boolean>(mMainThreadHandler, consumer, image) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, DbImage image) {
                String where = "id = ?";
                // Deletes by the id stored in image.mId. true means a row was removed, false that
                // no row had that id.
                String[] selectArgs = new String[] { "" + image.mId };
                int rows = mDatabaseConnection.delete("images", where, selectArgs);
                handler.post(new ConsumerRunnable<>(consumer, rows != 0));
            }
        });
    }

    public Boolean deleteImageSync(final DbImage image) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        deleteImageAsync(image, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean result) {
                try {
                    exchanger.exchange(result);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Passes false so the consumer is called directly on the executor thread. The exchange then
     * pairs that thread with the caller, and an interrupt reports false.
     */
    public boolean getHouseStatusSync(final String id) {
        final Exchanger<Boolean> exchanger = new Exchanger<>();
        getHouseStatusAsync(id, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean status) {
                try {
                    exchanger.exchange(status);
                } catch (InterruptedException e) {

                }
            }
        }, false);
        try {
            return exchanger.exchange(false);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Reports true when the house has pending uploads. Either an unsent mod_yards row lists it in
     * new_houses_ids, or an unsent yard object edit belongs to a yard mapped to the house. A
     * failed query counts as zero.
     */
    public void getHouseStatusAsync(final String id, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<String, Boolean>(mMainThreadHandler, consumer, id) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, final String houseId) {
                synchronized (Database.this) {
                    Cursor cursor = null;
                    int yardsWaitingForUpload = 0;
                    int yardObjectsWaitingForUpload = 0;

                    try {
                        String query = "SELECT COUNT(1) FROM mod_yards"
                                + " WHERE new_houses_ids LIKE ?"
                                + "  AND send_time IS NULL";

                        // new_houses_ids is stored as text, so the house id is searched for as a
                        // substring with LIKE '%id%'.
                        cursor = mDatabaseConnection.rawQuery(query, new String[] { "%" + houseId + "%" });

                        cursor.moveToFirst();
                        // SQLite names the result column after the expression text, which is why
                        // the column is looked up as COUNT(1).
                        yardsWaitingForUpload = cursor.getInt(cursor.getColumnIndex("COUNT(1)"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    // The second query is skipped once a pending yard edit is found, since the
                    // answer is already true.
                    if (yardsWaitingForUpload != 0) {
                        handler.post(new ConsumerRunnable<>(consumer, true));
                        return;
                    }

                    try {
                        // The inner joins require the yard to have a row in yards and a mapping
                        // row to this house. Object edits of yards that exist only as local edits
                        // are not counted.
                        String query = "SELECT COUNT(1) FROM mapping"
                                + " INNER JOIN yards ON mapping.mapping_yard = yards.id"
                                + " INNER JOIN mod_yard_objects ON yards.id = mod_yard_objects.yard_id"
                                + " WHERE mapping.mapping_house = ?"
                                + " AND mod_yard_objects.send_time IS NULL";

                        cursor = mDatabaseConnection.rawQuery(query, new String[] { houseId });

                        cursor.moveToFirst();
                        yardObjectsWaitingForUpload = cursor.getInt(cursor.getColumnIndex("COUNT(1)"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    handler.post(new ConsumerRunnable<>(consumer, yardObjectsWaitingForUpload != 0));
                }
            }
        });
    }

	/**
	 * The same two checks as the two-argument form. With callFromMainThread false the handler is
	 * null and the consumer is called directly on the executor thread, which getHouseStatusSync
	 * relies on.
	 */
	public void getHouseStatusAsync(final String id, final Consumer<Boolean> consumer, Boolean callFromMainThread)
	{
		mExecutorService.execute(new ProcessorRunnable<String, Boolean>(callFromMainThread ? mMainThreadHandler : null, consumer, id)
		{
			@Override
			protected void run(Handler handler, Consumer<Boolean> consumer, String data)
			{
				synchronized(Database.this)
				{
					Cursor cursor = null;
					int mod_yards_count = 0;
					try
					{
						cursor = mDatabaseConnection.rawQuery("SELECT COUNT(1) FROM mod_yards WHERE new_houses_ids LIKE ? " + " AND send_time IS NULL", new String[]{"%" + data + "%"});

						cursor.moveToFirst();
						mod_yards_count = cursor.getInt(cursor.getColumnIndex("COUNT(1)"));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if(cursor != null && !cursor.isClosed())
						{
							cursor.close();
						}
					}

					if(mod_yards_count == 0)
					{
						int mod_yard_objects_count = 0;
						try
						{
							cursor = mDatabaseConnection.rawQuery("SELECT COUNT(1)" +
									" FROM mapping" +
									" INNER JOIN yards ON mapping.mapping_yard = yards.id" +
									" INNER JOIN mod_yard_objects ON yards.id = mod_yard_objects.yard_id" +
									" WHERE mapping.mapping_house = ? AND mod_yard_objects.send_time IS NULL", new String[]{data});

							cursor.moveToFirst();
							mod_yard_objects_count = cursor.getInt(cursor.getColumnIndex("COUNT(1)"));
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							if(cursor != null && !cursor.isClosed())
							{
								cursor.close();
							}
						}

						// handler is null when callFromMainThread is false; then the consumer runs
						// here on the executor thread.
						if(handler != null)
						{
							handler.post(new ConsumerRunnable<>(consumer, mod_yard_objects_count != 0));
						}
						else
						{
							consumer.consume(mod_yard_objects_count != 0);
						}
					}
					else
					{
						if(handler != null)
						{
							handler.post(new ConsumerRunnable<>(consumer, true));
						}
						else
						{
							consumer.consume(true);
						}
					}
				}
			}
		});
	}

	/**
	 * Looks up one house by id and posts the merged house, or null when none is found or anything
	 * fails.
	 */
	public void getHouseAsync(final String id, final Consumer<ItemHouse> consumer)
	{
		mExecutorService.execute(new ProcessorRunnable<String, ItemHouse>(mMainThreadHandler, consumer, id)
		{
			@Override
			protected void run(Handler handler, Consumer<ItemHouse> consumer, String id)
			{
				try
				{
					// Reuses the list path with one id and no bounds or filter, so the house is
					// merged with the same local edits as in a full list.
					List<ItemHouse> houses = createItemHousesInternal(getRawHousesInternal(Collections.singletonList(id), null, null), null);

					if(houses.size() > 0)
					{
						handler.post(new ConsumerRunnable<>(consumer, houses.get(0)));
					}
					else
					{
						handler.post(new ConsumerRunnable<>(consumer, null));
					}
				}
				catch(Exception e)
				{
					handler.post(new ConsumerRunnable<>(consumer, null));
				}
			}
		});
	}

	/**
	 * Loads houses by optional ids, map bounds and address filter, merges local edits into
	 * ItemHouse objects and filters them by status. Any failure posts an empty list.
	 */
	public void getHousesAsync(List<String> ids, LatLngBounds bounds, HouseFilter filter, final Consumer<List<ItemHouse>> consumer)
	{
		mExecutorService.execute(new ProcessorRunnable<Triple<List<String>, LatLngBounds, HouseFilter>, List<ItemHouse>>(mMainThreadHandler, consumer, new Triple<>(ids, bounds, filter))
		{
			@Override
			protected void run(Handler handler, Consumer<List<ItemHouse>> consumer, Triple<List<String>, LatLngBounds, HouseFilter> data)
			{
				try
				{
					List<ItemHouse> result = createItemHousesInternal(getRawHousesInternal(data.getFirst(), data.getSecond(), data.getThird()), data.getThird());
					handler.post(new ConsumerRunnable<>(consumer, result));
				}
				catch(Exception e)
				{
					handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ItemHouse>(0)));
				}
			}
		});
	}

	/**
	 * Same merge as the four-argument form. callFromMainThread chooses the consumer's thread: true
	 * posts it to the main thread, false calls it on the executor thread.
	 */
	public void getHousesAsync(List<String> ids, LatLngBounds bounds, HouseFilter filter, final Consumer<List<ItemHouse>> consumer, Boolean callFromMainThread)
	{
		mExecutorService.execute(new ProcessorRunnable<Triple<List<String>, LatLngBounds, HouseFilter>, List<ItemHouse>>(callFromMainThread ? mMainThreadHandler : null, consumer, new Triple<>(ids, bounds, filter))
		{
			@Override
			protected void run(Handler handler, Consumer<List<ItemHouse>> consumer, Triple<List<String>, LatLngBounds, HouseFilter> data)
			{
				try
				{
					List<ItemHouse> result = createItemHousesInternal(getRawHousesInternal(data.getFirst(), data.getSecond(), data.getThird()), data.getThird());
					if(handler != null)
					{
						handler.post(new ConsumerRunnable<>(consumer, result));
					}
					else
					{
						consumer.consume(result);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();

					if(handler != null)
					{
						handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ItemHouse>(0)));
					}
					else
					{
						consumer.consume(new ArrayList<ItemHouse>(0));
					}
				}
			}
		});
	}

	/**
	 * Refused on the main thread because the consumer is posted there to meet this thread at the
	 * Exchanger. An interrupt returns an empty list.
	 */
	public List<ItemHouse> getHousesSync(List<String> ids, LatLngBounds bounds, HouseFilter filter)
	{
		//noinspection ConstantConditions
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new RuntimeException("Database sync method in main thread.");
		}

		final Exchanger<List<ItemHouse>> exchanger = new Exchanger<List<ItemHouse>>();
		getHousesAsync(ids, bounds, filter, new Consumer<List<ItemHouse>>()
		{
			@Override
			public void consume(List<ItemHouse> element)
			{
				try
				{
					exchanger.exchange(element);
				}
				catch(InterruptedException ignored)
				{
				}
			}
		});

		try
		{
			return exchanger.exchange(null);
		}
		catch(InterruptedException e)
		{
			return new ArrayList<ItemHouse>(0);
		}
	}

	/**
	 * The flag chooses where the consumer runs: true posts it to the main thread, false calls it
	 * on the executor thread. Either way this wrapper itself must not run on the main thread.
	 */
	public List<ItemHouse> getHousesSync(List<String> ids, LatLngBounds bounds, HouseFilter filter, boolean callFromMainThread)
	{
		//noinspection ConstantConditions
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new RuntimeException("Database sync method in main thread.");
		}

		final Exchanger<List<ItemHouse>> exchanger = new Exchanger<List<ItemHouse>>();
		getHousesAsync(ids, bounds, filter, new Consumer<List<ItemHouse>>()
		{
			@Override
			public void consume(List<ItemHouse> element)
			{
				try
				{
					exchanger.exchange(element);
				}
				catch(InterruptedException ignored)
				{
					ignored.printStackTrace();
				}
			}
		}, callFromMainThread);

		try
		{
			return exchanger.exchange(null);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();

			return new ArrayList<ItemHouse>(0);
		}
	}

	/**
	 * Ids are split into pages so each IN clause holds at most 100 ids: 250 ids run as queries of
	 * 100, 100 and 50. Null ids query the whole table once, and an empty list runs no query and
	 * returns an empty list.
	 */
	private List<DbItemHouse> getRawHousesInternal(List<String> ids, LatLngBounds bounds, HouseFilter filter)
	{
		if(ids != null)
		{
			// Query the ids in pages of 100
			List<DbItemHouse> ids_result = new ArrayList<DbItemHouse>();
			List<String> ids_page = new ArrayList<String>();
			for(String id : ids)
			{
				ids_page.add(id);

				// size > 99 fires when the page reaches 100 ids.
				if(ids_page.size() > 99)
				{
					ids_result.addAll(getRawHousesPageInternal(ids_page, bounds, filter));
					ids_page.clear();
				}
			}
			if(ids_page.size() > 0)
			{
				ids_result.addAll(getRawHousesPageInternal(ids_page, bounds, filter));
				ids_page.clear();
			}
			return ids_result;
		}
		else
		{
			return getRawHousesPageInternal(null, bounds, filter);
		}
	}

	private List<DbItemHouse> getRawHousesPageInternal(List<String> ids, LatLngBounds bounds, HouseFilter filter)
	{
		// Selects the DbItemHouse projection plus one extra column with the concatenated yard ids
		// of each house.
		Columns columns = Columns.create("houses", DbItemHouse.CONTENT_PROJECTION);
		columns.append("GROUP_CONCAT( mapping.mapping_yard )");
		Query select = Query.select("houses", columns);

		// LEFT JOIN keeps houses that have no mapping rows; their concatenated value is NULL.
		select.append(" LEFT JOIN mapping ON mapping.mapping_house = houses.id");

		if(bounds != null || filter != null || (ids != null && ids.size() > 0))
		{
			Where where = Where.create();

			// These two tests keep houses between the box's southern and northern latitude, both
			// ends included.
			if(bounds != null)
			{
				where.append("?<=houses.lat", bounds.southwest.latitude + "");
				where.append("houses.lat<=?", bounds.northeast.latitude + "");

				// When the southwest longitude is greater than the northeast one, the box crosses
				// the 180° meridian and the OR form is used. For a box from 170 to -170, a house
				// at 175 passes through 170 <= 175 and one at -175 through -175 <= -170, while one
				// at 0 passes neither.
				if(bounds.southwest.longitude <= bounds.northeast.longitude)
				{
					where.append("?<=houses.lon AND houses.lon<=?", new String[]{bounds.southwest.longitude + "", bounds.northeast.longitude + ""});
				}
				else
				{
					where.append("?<=houses.lon OR houses.lon<=?", new String[]{bounds.southwest.longitude + "", bounds.northeast.longitude + ""});
				}
			}

			if(filter != null)
			{
				SearchAddress address = filter.getAddress();

				// Each address part that is present adds a substring LIKE test on the address
				// text. A filter without an address adds nothing here and may leave the Where
				// empty.
				if(address != null)
				{
					if(address.getRegion() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getRegion().getName() + "%");
					}
					if(address.getRegionDistrict() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getRegionDistrict().getName() + "%");
					}
					if(address.getLocality() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getLocality().getName() + "%");
					}
					if(address.getStreet() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getStreet().getName() + "%");
					}
					if(address.getHouse() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getHouse().getName() + "%");
					}
					if(address.getBlock() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getBlock().getName() + "%");
					}
				}
			}

			// Restricts the query to this page's ids; getRawHousesInternal never passes an empty
			// page.
			if(ids != null && ids.size() > 0)
			{
				where.appendIn("houses.id", ids);
			}

			// WHERE is skipped when nothing was appended, as with a filter that has no address and
			// no ids.
			if(where != null && !where.toString().isEmpty())
			{
				select.append(" WHERE ");
				select.append(where);
			}
		}

		// GROUP BY collapses the mapping join back to one row per house.
		select.append(" GROUP BY houses.id");

		List<DbItemHouse> dbHouses = new ArrayList<DbItemHouse>();

		// The Query and its collected arguments are bound together, so each ? in the text receives
		// its value in append order.
		Cursor cursor = mDatabaseConnection.rawQuery(select.toString(), select.arguments());

		if(cursor.moveToFirst())
		{
			do
			{
				DbItemHouse dbItemHouse = new DbItemHouse(cursor);
				dbHouses.add(dbItemHouse);
			} while(cursor.moveToNext());
		}
		cursor.close();

		return dbHouses;
	}

	/**
	 * Turns raw house rows into ItemHouse objects merged with local edits. Parsing errors from the
	 * edits propagate to the calling task, which catches them.
	 */
	private List<ItemHouse> createItemHousesInternal(List<DbItemHouse> dbHouses, HouseFilter filter) throws JSONException, DataException
	{
		List<ItemHouse> result = new ArrayList<ItemHouse>();

		// Both lists are loaded once for the whole batch and handed to every ItemHouse: all
		// mod_houses rows, but only mod_yards rows with a NULL send_time.
		List<ModHouse> dbModHouses = getModHousesInternal(null, null);
		List<ModYard> dbModYards = getModYardsInternal(false, null);

		for(DbItemHouse dbHouse : dbHouses)
		{
			ItemHouse itemHouse = new ItemHouse(dbHouse, dbModHouses, dbModYards);

			// The status filter runs after merging, because the status comes from the merged
			// ItemHouse. A null filter keeps every house.
			if(filter != null && !filter.isIncludedStatus(itemHouse.getStatus()))
			{
				continue;
			}

			result.add(itemHouse);
		}

		return result;
	}

	/**
	 * Inserts a local house edit, counts it for the current day and commits, then broadcasts the
	 * house change and logs the save.
	 */
	public void addModHouseAsync(final ModHouse modHouse, final Consumer<Boolean> listener)
	{
		mExecutorService.execute(new ProcessorRunnable<ModHouse, Boolean>(mMainThreadHandler, listener, modHouse)
		{
			@Override
			protected void run(Handler handler, Consumer<Boolean> listener, ModHouse modHouse)
			{
				mDatabaseConnection.beginTransaction();

				try
				{
					ContentValues houseContentValues = new ContentValues();
					modHouse.fillContentValues(houseContentValues);
					mDatabaseConnection.insertOrThrow("mod_houses", null, houseContentValues);

					// The counter update is in the same transaction, so a failed insert does not
					// bump it.
					incrementCounterInternal(Counters.Type.ModHouseAdded, 1);

					mDatabaseConnection.setTransactionSuccessful();

					sendModHouseChangedBroadcasts(modHouse);

					Logging.houseSave(modHouse);
					handler.post(new ConsumerRunnable<>(listener, true));
				}
				catch(Exception e)
				{
					FileLog.e("Failed <Database -> addModHouse(ModHouse modHouse)>", e);
					Logging.error(e.toString());
					handler.post(new ConsumerRunnable<>(listener, false));
				}
				finally
				{
					mDatabaseConnection.endTransaction();
				}
			}
		});
	}

	/**
	 * Applies the result of uploading one house group. The group's action decides between
	 * overwriting the house with the server's version and deleting it with its dependents.
	 * Everything runs in one transaction, and broadcasts follow the commit.
	 */
	private void setSendedAsync(final SendHouse sendHouse, final ApiHouse apiHouse, final Consumer<Boolean> consumer)
	{
		mExecutorService.execute(new ProcessorRunnable<Pair<SendHouse, ApiHouse>, Boolean>(mMainThreadHandler, consumer, new Pair<>(sendHouse, apiHouse))
		{
			@Override
			protected void run(Handler handler, Consumer<Boolean> consumer, Pair<SendHouse, ApiHouse> data)
			{
				mDatabaseConnection.beginTransaction();

				try
				{
					// UPDATE: each edit's house row is overwritten with the server's house, the
					// edit is stamped as sent and saved, and one ModHouseSended is counted per
					// edit.
					if(data.first.getAction() == ModHouse.Action.UPDATE)
					{
						Set<String> houseIds = new HashSet<>();
						for(ModHouse modHouse : data.first.getModHouses())
						{
							ContentValues houseContentValues = new ContentValues();
							data.second.fillContentValues(houseContentValues);
							mDatabaseConnection.update("houses", houseContentValues, "id = ?", new String[]{modHouse.getHouseId() + ""});

							// The send time is set before fillContentValues, so the stored row
							// carries it and getModHousesInternal(false, ...) stops returning the
							// edit.
							modHouse.updateSendTime();

							ContentValues modHouseContentValues = new ContentValues();
							modHouse.fillContentValues(modHouseContentValues);
							mDatabaseConnection.update("mod_houses", modHouseContentValues, "id = ?", new String[]{modHouse.getId() + ""});

							incrementCounterInternal(Counters.Type.ModHouseSended, 1);

							houseIds.add(modHouse.getHouseId());
						}

						// Priority rows that SendPriority.getItems matches to this group are
						// removed in the same transaction, so they disappear only if the upload
						// bookkeeping commits.
						List<SendPriority.Item> priorityItems = getSendPriorityInternal().getItems(data.first);
						for(SendPriority.Item item : priorityItems)
						{
							removeSendPriorityItemInternal(item);
						}

						mDatabaseConnection.setTransactionSuccessful();

						sendHouseChangedBroadcast(houseIds);

						handler.post(new ConsumerRunnable<>(consumer, true));
					}
					else if(data.first.getAction() == ModHouse.Action.DELETE)
					{
						// For each yard mapped to the house, count how many houses that yard is mapped to
						Cursor cursor = mDatabaseConnection.rawQuery("SELECT " +
								"mapping_outer.mapping_yard, " +
								"(SELECT COUNT(*)" +
								" FROM mapping mapping_inner" +
								" WHERE mapping_inner.mapping_yard = mapping_outer.mapping_yard) AS count" +
								" FROM mapping mapping_outer" +
								" WHERE mapping_outer.mapping_house = ?;", new String[]{data.first.getHouseId()});

						// The pairs are collected into a list first, so the cursor is closed
						// before the deletes below change mapping.
						List<Pair<String, Integer>> yardIdHousesCountPairs = new ArrayList<>();
						if(cursor.moveToFirst())
						{
							DatabaseUtils.dumpCursor(cursor);

							do
							{
								String yard_id = cursor.getString(cursor.getColumnIndex("mapping_yard"));
								int count = cursor.getInt(cursor.getColumnIndex("count"));

								yardIdHousesCountPairs.add(new Pair<>(yard_id, count));
							} while(cursor.moveToNext());
						}
						cursor.close();

						for(Pair<String, Integer> yardIdHousesCountPair : yardIdHousesCountPairs)
						{
							String yard_id = yardIdHousesCountPair.first;
							Integer houses_count = yardIdHousesCountPair.second;

							// A yard linked only to this house is removed with it, together with
							// its objects and all edits. With a count of 2 or more the yard stays:
							// for a yard mapped to houses A and B, deleting A keeps the yard and
							// B's mapping row.
							if(houses_count == 1)
							{
								mDatabaseConnection.delete("mod_yard_objects", "yard_id = ?", new String[]{yard_id});
								mDatabaseConnection.delete("yard_objects", "yard = ?", new String[]{yard_id});
								mDatabaseConnection.delete("mod_yards", "yard_id = ?", new String[]{yard_id});
								mDatabaseConnection.delete("yards", "id = ?", new String[]{yard_id});
							}

							// Removes every mapping row of the house. Repeating it for each yard
							// deletes nothing more after the first pass, and a house with no
							// mapped yards has no rows to remove.
							mDatabaseConnection.delete("mapping", "mapping_house = ?", new String[]{data.first.getHouseId()});
						}

						// The house's own edits and its row are deleted last. The house-deleted
						// broadcast is sent only after the commit.
						mDatabaseConnection.delete("mod_houses", "house_id = ?", new String[]{data.first.getHouseId()});
						mDatabaseConnection.delete("houses", "id = ?", new String[]{data.first.getHouseId()});

						List<SendPriority.Item> priorityItems = getSendPriorityInternal().getItems(data.first);
						for(SendPriority.Item item : priorityItems)
						{
							removeSendPriorityItemInternal(item);
						}

						incrementCounterInternal(Counters.Type.ModHouseSended, 1);

						mDatabaseConnection.setTransactionSuccessful();

						Set<String> houseIds = new HashSet<>();
						houseIds.add(data.first.getHouseId());

						sendHouseDeletedBroadcast(houseIds);

						handler.post(new ConsumerRunnable<>(consumer, true));
					}
				}
				catch(Exception e)
				{
					FileLog.e("Failed <Database -> setSended(ModHouse, ApiHouse)>", e);
					Logging.error(e.toString());
					handler.post(new ConsumerRunnable<>(consumer, false));
				}
				finally
				{
					mDatabaseConnection.endTransaction();
				}
			}
		});
	}

	/**
	 * Refused on the main thread since the consumer is posted there. An interrupt reports false.
	 */
	public boolean setSendedSync(SendHouse sendHouse, ApiHouse apiHouse)
	{
		//noinspection ConstantConditions
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new RuntimeException("Database sync method in main thread.");
		}

		final Exchanger<Boolean> exchanger = new Exchanger<>();
		setSendedAsync(sendHouse, apiHouse, new Consumer<Boolean>()
		{
			@Override
			public void consume(Boolean element)
			{
				try
				{
					exchanger.exchange(element);
				}
				catch(InterruptedException ignored)
				{
				}
			}
		});

		try
		{
			return exchanger.exchange(null);
		}
		catch(InterruptedException e)
		{
			return false;
		}
	}

	/**
	 * Each Boolean is a three-way filter: null ignores the column, true requires a value, false
	 * requires NULL. Rows come in create_time order, so the grouping in getHousesForSendAsync
	 * keeps each house's edits in sequence.
	 */
	private List<ModHouse> getModHousesInternal(Boolean send_not_send, Boolean clear_not_clear)
	{
		DatabaseSelection sel = null;

		if(send_not_send != null || clear_not_clear != null)
		{
			sel = new DatabaseSelection();

			if(send_not_send != null)
			{
				if(send_not_send)
				{
					sel.addSelection("send_time IS NOT NULL");
				}
				else
				{
					sel.addSelection("send_time IS NULL");
				}
			}

			if(clear_not_clear != null)
			{
				if(clear_not_clear)
				{
					sel.addSelection("clear_time IS NOT NULL");
				}
				else
				{
					sel.addSelection("clear_time IS NULL");
				}
			}
		}

		List<ModHouse> result = new ArrayList<ModHouse>();
		Cursor cursor = mDatabaseConnection.query("mod_houses", ModHouse.CONTENT_PROJECTION, sel != null ? sel.sel() : null, sel != null ? sel.args() : null, null, null, "create_time");

		if(cursor.moveToFirst())
		{
			do
			{
				ModHouse modHouse = new ModHouse(cursor);
				result.add(modHouse);
			} while(cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	/**
	 * Posts house edits not yet cleared from history, sent or not, in create_time order. An error
	 * posts an empty list.
	 */
	public void getHousesForHistoryAsync(final Consumer<List<ModHouse>> consumer)
	{
		mExecutorService.execute(new ProcessorRunnable<Void, List<ModHouse>>(mMainThreadHandler, consumer, null)
		{
			@Override
			protected void run(Handler handler, Consumer<List<ModHouse>> consumer, Void data)
			{
				try
				{
					// History asks for clear_time IS NULL and puts no condition on send_time.
					List<ModHouse> modHouses = getModHousesInternal(null, false);

					handler.post(new ConsumerRunnable<>(consumer, modHouses));
				}
				catch(Exception e)
				{
					handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ModHouse>(0)));
					FileLog.e("Failed <Database -> getHousesForHistory()>", e);
				}
			}
		});
	}

    /**
     * Builds send groups from unsent house edits and orders them by stored priority.
     */
    private void getHousesForSendAsync(final Consumer<List<SendHouse>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<SendHouse>>(mMainThreadHandler, consumer, null) {
            protected void run(Handler handler, Consumer<List<SendHouse>> consumer, Void data) {
                final List<SendHouse> response = new ArrayList<>();
                try {
                    // Only edits with a NULL send_time are sent.
                    List<ModHouse> rawModHouses = getModHousesInternal(false, null);

                    // Группируем изменения по домам
                    for (ModHouse modHouse : rawModHouses) {
                        boolean insert = false;

                        // A linear search groups edits by house id. The first edit of a house
                        // starts a SendHouse and later ones are appended in create_time order, so
                        // edits for A, B, A give two groups: A with two edits, B with one.
                        Iterator<SendHouse> isi = response.iterator();
                        while (isi.hasNext()) {
                            SendHouse sendHouse = isi.next();
                            if (sendHouse.getHouseId().equals(modHouse.getHouseId())) {
                                sendHouse.append(modHouse);

                                insert = true;
                                break;
                            }
                        }

                        if (insert == false) {
                            response.add(new SendHouse(modHouse));
                        }
                    }

                    // The groups are then reordered by the stored priority rows.
                    SendPriority priority = getSendPriorityInternal();
                    priority.sort(response);

                    handler.post(new ConsumerRunnable<>(consumer, response));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getHousesForSend()>", e);
                    Logging.error(e.toString());

                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<>()));
                }
            }
        });
    }

    /**
     * Refused on the main thread; an interrupt returns an empty list.
     */
    public List<SendHouse> getHousesForSendSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<List<SendHouse>> exchanger = new Exchanger<>();
        getHousesForSendAsync(new Consumer<List<SendHouse>>() {
            public void consume(List<SendHouse> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ex) {
                    // Nothing to do
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException ex) {
            return new ArrayList<>(0);
        }
    }

    /**
     * Syncs the houses table with a server batch inside one transaction. The consumer receives
     * true after the commit, and false after any exception, which rolls the whole batch back.
     */
    private void updateWithApiHousesAsync(final List<ApiHouse> apiHouses, final boolean clear, final boolean notify,
                                          final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<List<ApiHouse>, Boolean>, Boolean>(mMainThreadHandler, consumer, new Pair<>(apiHouses, clear)) {
            protected void run(Handler handler, Consumer<Boolean> consumer, Pair<List<ApiHouse>, Boolean> data) {
                SQLiteDatabase db = mDatabaseConnection;
                db.beginTransaction();
                try {
                    List<DbItemHouse> dbHouses;

                    // With clear set, the houses table is emptied and the known-house list stays
                    // empty, so every house in the batch that is not marked deleted is inserted.
                    if (data.second) {
                        // Если данные требуют полного обновления, удаляем всё полностью в самом начале
                        db.delete("houses", null, null);

                        dbHouses = Collections.emptyList();
                    } else {
                        List<String> housesIds = new ArrayList<>();
                        for (ApiHouse apiHouse : data.first) {
                            housesIds.add(apiHouse.id);
                        }

                        // Otherwise only the houses named in the batch are loaded, in pages of
                        // 100, to choose between update and insert for each one.
                        dbHouses = getRawHousesInternal(housesIds, null, null);
                    }

                    for (ApiHouse apiHouse : data.first) {
                        // A house with a deleted marker loses its row and mapping rows if it is
                        // stored locally and is ignored otherwise. It is never inserted.
                        if (apiHouse.deleted != null) {
                            for (DbItemHouse dbHouse : dbHouses) {
                                if (dbHouse.mId.equals(apiHouse.id)) {
                                    db.delete("houses", "id = ?", new String[]{"" + dbHouse.mId});
                                    db.delete("mapping", "mapping_house = ?", new String[]{"" + dbHouse.mId});

                                    break;
                                }
                            }

                            continue;
                        }

                        ContentValues contentValues = new ContentValues();
                        apiHouse.fillContentValues(contentValues);

                        boolean needAddHouse = true;
                        // Known ids are updated in place and new ones inserted. A new id that
                        // appears twice in one batch makes the second insertOrThrow fail, which
                        // rolls back the whole batch.
                        for (DbItemHouse dbHouse : dbHouses) {
                            if (dbHouse.mId.equals(apiHouse.id)) {
                                db.update("houses", contentValues, "id = ?", new String[]{"" + dbHouse.mId});

                                needAddHouse = false;
                                break;
                            }
                        }

                        if (needAddHouse) {
                            db.insertOrThrow("houses", null, contentValues);
                        }
                    }

                    db.setTransactionSuccessful();

                    // DATABASE_HOUSES_UPDATED is sent on the UI thread only when notify is set,
                    // and only after the commit.
                    if (notify) {
                        Main.runOnUIThread(new Runnable() {
                            public void run() {
                                Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_HOUSES_UPDATED"));
                            }
                        });
                    }

                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> updateWithApiHouses()>", e);
                    handler.post(new ConsumerRunnable<>(consumer, false));
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Waits for deleteHouseAsync; with handler false the consumer runs on the executor thread. Any
     * Throwable while waiting reports false.
     */
    public Boolean deleteHouseSync(final Set<String> ids, boolean handler) {
        final Exchanger<Boolean> exchanger = new Exchanger<>();
        deleteHouseAsync(ids, handler, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ex) {
                    // Nothing to do
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Removes each house row and its mapping rows, all ids in one transaction. mod_houses and
     * yards are left as they are.
     */
    public void deleteHouseAsync(final Set<String> ids, boolean handler, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Set<String>, Boolean>(handler ? mMainThreadHandler : null, consumer, ids) {
            protected void run(Handler handler, Consumer<Boolean> consumer, Set<String> data) {
                SQLiteDatabase db = mDatabaseConnection;
                db.beginTransaction();
                try {
                    for (String id : data) {
                        db.delete("houses", "id = ?", new String[]{id});
                        db.delete("mapping", "mapping_house = ?", new String[]{id});
                    }

                    db.setTransactionSuccessful();

                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, true));
                    } else {
                        consumer.consume(true);
                    }
                } catch (Throwable ex) {
                    FileLog.e("Failed <Database -> deleteHouseAsync()>", ex);

                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, false));
                    } else {
                        consumer.consume(false);
                    }
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Refused on the main thread; the consumer is posted there and meets this thread at the
     * Exchanger.
     */
    public boolean updateWithApiHousesSync(final List<ApiHouse> apiHouses, final boolean clear, final boolean notify) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        updateWithApiHousesAsync(apiHouses, clear, notify, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ex) {
                    // Nothing to do
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException ex) {
            return false;
        }
    }

    /**
     * The same sync, but handler false has the consumer run directly on the executor thread.
     */
    public boolean updateWithApiHousesSync(final List<ApiHouse> apiHouses, final boolean clear, final boolean notify, boolean handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        updateWithApiHousesAsync(apiHouses, clear, notify, handler, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ex) {
                    // Nothing to do
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException ex) {
            return false;
        }
    }

    /**
     * The same merge as the other updateWithApiHousesAsync; only the consumer's thread differs,
     * chosen by handler.
     */
    private void updateWithApiHousesAsync(final List<ApiHouse> apiHouses, final boolean clear, final boolean notify, boolean handler,
                                          final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<List<ApiHouse>, Boolean>, Boolean>(handler ? mMainThreadHandler : null, consumer, new Pair<>(apiHouses, clear)) {
            protected void run(Handler handler, Consumer<Boolean> consumer, Pair<List<ApiHouse>, Boolean> data) {
                SQLiteDatabase db = mDatabaseConnection;
                db.beginTransaction();
                try {
                    List<DbItemHouse> dbHouses;

                    if (data.second) {
                        // Если данные требуют полного обновления, удаляем всё полностью в самом начале
                        db.delete("houses", null, null);

                        dbHouses = Collections.emptyList();
                    } else {
                        List<String> housesIds = new ArrayList<>();
                        for (ApiHouse apiHouse : data.first) {
                            housesIds.add(apiHouse.id);
                        }

                        dbHouses = getRawHousesInternal(housesIds, null, null);
                    }

                    for (ApiHouse apiHouse : data.first) {
                        if (apiHouse.deleted != null) {
                            for (DbItemHouse dbHouse : dbHouses) {
                                if (dbHouse.mId.equals(apiHouse.id)) {
                                    db.delete("houses", "id = ?", new String[]{"" + dbHouse.mId});
                                    db.delete("mapping", "mapping_house = ?", new String[]{"" + dbHouse.mId});

                                    break;
                                }
                            }

                            continue;
                        }

                        ContentValues contentValues = new ContentValues();
                        apiHouse.fillContentValues(contentValues);

                        boolean needAddHouse = true;
                        for (DbItemHouse dbHouse : dbHouses) {
                            if (dbHouse.mId.equals(apiHouse.id)) {
                                db.update("houses", contentValues, "id = ?", new String[]{"" + dbHouse.mId});

                                needAddHouse = false;
                                break;
                            }
                        }

                        if (needAddHouse) {
                            db.insertOrThrow("houses", null, contentValues);
                        }
                    }

                    db.setTransactionSuccessful();

                    if (notify) {
                        Main.runOnUIThread(new Runnable() {
                            public void run() {
                                Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_HOUSES_UPDATED"));
                            }
                        });
                    }

                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, true));
                    } else {
                        consumer.consume(true);
                    }
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> updateWithApiHouses()>", e);

                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, false));
                    } else {
                        consumer.consume(false);
                    }
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Combines server yards from the table with local yard edits. Only server ids from the
     * ObjectId set reach SQL, and the clause decides which locally added yards join the result.
     * Any failure is logged and an empty list returned.
     */
    private List<ItemYard> getYardsInternal(final Set<ObjectId> ids, final LatLngBounds bounds) {
        try {
            CreateItemYardsClause clause = new CreateItemYardsClause() {
                @Override
                public boolean isNeedAddToResult(ModYard modYard) {
                    return isConformToIds(modYard) && isConformToBounds(modYard);
                }

                private boolean isConformToIds(ModYard dbModYard) {
                    // A null id set accepts every locally added yard.
                    return ids == null || ids.contains(dbModYard.getYardId());
                }

                private boolean isConformToBounds(ModYard dbModYard) {
                    // The edited area is used when present, otherwise the old one. A yard passes
                    // when any polygon vertex lies inside the bounds, or when the polygon's own
                    // bounding box contains the bounds' center, which admits a yard larger than
                    // the visible map.
                    if (bounds != null) {
                        Geometry area;
                        if (dbModYard.getModArea() != null) {
                            area = dbModYard.getModArea();
                        } else {
                            area = dbModYard.getOldArea();
                        }

                        if (area != null) {
                            List<LatLng> points = area.getPoints();
                            for (LatLng point : points) {
                                if (bounds.contains(point)) {
                                    return true;
                                }
                            }

                            LatLngBounds.Builder builder = LatLngBounds.builder();
                            for (LatLng point : points) {
                                builder.include(point);
                            }

                            if (builder.build().contains(bounds.getCenter())) {
                                return true;
                            }
                        }

                        // With bounds given and no area at all, the yard is left out.
                        return false;
                    }

                    return true;
                }
            };

            // Yards created on the device have no row in yards, so they enter the result only
            // through an Add edit accepted by the clause.
            return createItemYardsInternal(getDbItemYardsInternal(ObjectId.getServerIds(ids), bounds), clause);

        } catch (Exception e) {
            FileLog.e("Failed <Database -> getYards(List<String> ids)>", e);

            return new ArrayList<>();
        }
    }

    /**
     * Looks up one yard through the list path. With a server id it can come from the table; with a
     * local id only a matching Add edit can supply it.
     */
    public void getYardAsync(final ObjectId id, final Consumer<ItemYard> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ObjectId, ItemYard>(mMainThreadHandler, consumer, id) {
            protected void run(Handler handler, Consumer<ItemYard> consumer, ObjectId data) {
                List<ItemYard> itemYards = getYardsInternal(Collections.singleton(data), null);
                if (itemYards.size() > 0) {
                    handler.post(new ConsumerRunnable<>(consumer, itemYards.get(0)));
                } else {
                    handler.post(new ConsumerRunnable<>(consumer, null));
                }
            }
        });
    }

    /**
     * Posts the merged list for the given ids and bounds; either may be null to mean no
     * restriction.
     */
    public void getYardsAsync(final Set<ObjectId> ids, final LatLngBounds bounds, final Consumer<List<ItemYard>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<Set<ObjectId>, LatLngBounds>, List<ItemYard>>(mMainThreadHandler, consumer, new Pair<>(ids, bounds)) {
            protected void run(Handler handler, Consumer<List<ItemYard>> consumer, Pair<Set<ObjectId>, LatLngBounds> data) {
                handler.post(new ConsumerRunnable<>(consumer, getYardsInternal(data.first, data.second)));
            }
        });
    }

    /**
     * Refused on the main thread; an interrupt returns an empty list.
     */
    public List<ItemYard> getYardsSync(Set<ObjectId> ids, final LatLngBounds bounds) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<List<ItemYard>> exchanger = new Exchanger<>();
        getYardsAsync(ids, bounds, new Consumer<List<ItemYard>>() {
            public void consume(List<ItemYard> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ex) {
                    // Nothing to do
                }
            }
        });

        try {
            // Ожидаем, пока consumer передаст результат
            return exchanger.exchange(null);
        } catch (InterruptedException ex) {
            return new ArrayList<>(0);
        }
    }

    /**
     * Replaces only the pictures JSON of the yard matched by its server id, then posts true, or
     * false after an exception.
     */
    public void updateYardImageListAsync(final ObjectId id, final List<ApiPicture> images, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<ObjectId, List<ApiPicture>>, Boolean>(mMainThreadHandler, consumer, new Pair<>(id, images)) {
            protected void run(Handler handler, Consumer<Boolean> consumer, Pair<ObjectId, List<ApiPicture>> data) {
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("pictures", ApiPicture.toJsonString(data.second));

                    // When no row has that id the update changes nothing and true is still posted.
                    mDatabaseConnection.updateWithOnConflict("yards", contentValues, "id = ?", new String[]{data.first.getServerId()}, SQLiteDatabase.CONFLICT_REPLACE);

                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    e.printStackTrace();

                    handler.post(new ConsumerRunnable<>(consumer, false));
                }
            }
        });
    }

    /**
     * Rewrites a yard object's stored row from the server object, matched by its id.
     */
    public void updateYardObjectsImageListAsync(final ApiYardObject apiYardObject, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ApiYardObject, Boolean>(mMainThreadHandler, consumer, apiYardObject) {
            protected void run(Handler handler, Consumer<Boolean> consumer, ApiYardObject data) {
                try {
                    ContentValues contentValues = new ContentValues();
                    apiYardObject.fillContentValues(contentValues);

                    mDatabaseConnection.updateWithOnConflict("yard_objects", contentValues, "id = ?", new String[]{"" + apiYardObject.mId}, SQLiteDatabase.CONFLICT_REPLACE);

                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    e.printStackTrace();

                    handler.post(new ConsumerRunnable<>(consumer, false));
                }
            }
        });
    }

    /**
     * Loads everything ItemYard needs once per call: territory classes, data scheme, completeness
     * rows and unsent yard edits, plus a houses source that reads and merges houses on demand.
     */
    private List<ItemYard> createItemYardsInternal(List<DbItemYard> dbYards, CreateItemYardsClause clause) throws JSONException, DataException {
        List<TerritoryClassifier> territoryClassifiers = getTerritorySchemeInternal();
        DataScheme dataScheme = getDataSchemeInternal();

        List<DbItemYardInternal> internalList = getYardsInternalInternal();

        // Lets an ItemYard fetch its houses by id through the same merge as getHousesAsync.
        // Failures give an empty list rather than an exception.
        ItemYard.HousesDataSource dataSource = new ItemYard.HousesDataSource() {
            @Override
            public List<ItemHouse> getHouses(List<String> ids) {
                try {
                    List<DbItemHouse> dbHouses = getRawHousesInternal(ids, null, null);

                    return createItemHousesInternal(dbHouses, null);
                } catch (Exception e) {
                    return new ArrayList<>(0);
                }
            }
        };

        // Only edits with a NULL send_time are loaded, and every ItemYard receives the whole list.
        List<ModYard> modYards = getModYardsInternal(false, null);
        List<ItemYard> yards = new ArrayList<>();
        // Вначале в список добавляем все участки с сервера
        for (DbItemYard dbYard : dbYards) {
            yards.add(new ItemYard(territoryClassifiers, dataScheme, dbYard, modYards, dataSource, internalList));
        }

        // После того как добавили все участки с сервера - применяем локальные изменения
        for (ModYard modYard : modYards) {
            // Edits are walked in create_time order, so a yard added and then deleted locally is
            // first appended and then removed. Action types other than Add and Delete do not
            // change the list here.
            switch (modYard.getActionType()) {
                case Add:
                    // Добавляем только те участки, которые отвечают указанным критериям
                    if (clause.isNeedAddToResult(modYard)) {
                        yards.add(new ItemYard(territoryClassifiers, dataScheme,
                                modYard, modYards, dataSource, internalList));
                    }

                    break;
                // Убираем из списка участки, помеченные на удаление
                case Delete: {
                    // Removes every list entry with that yard id, whether it came from the table
                    // or from an earlier Add edit.
                    Iterator<ItemYard> i = yards.iterator();
                    while (i.hasNext()) {
                        ItemYard yard = i.next();
                        if (modYard.getYardId().equals(yard.getId())) {
                            i.remove();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        return yards;
    }

    /**
     * The same paging as for houses: 250 server ids become queries of 100, 100 and 50. Null
     * queries the whole table, and an empty set returns an empty list without a query.
     */
    private List<DbItemYard> getDbItemYardsInternal(Set<String> ids, LatLngBounds bounds) throws JSONException {
        if (ids != null) {
            List<DbItemYard> result = new ArrayList<>();
            List<String> pageIds = new ArrayList<>();

            for (String id : ids) {
                pageIds.add(id);

                // Запрашиваем участки страницами по 100 идентификаторов
                if (pageIds.size() > 99) {
                    // size > 99 fires at 100 ids.
                    result.addAll(getDbItemYardsPageInternal(pageIds, bounds));

                    pageIds.clear();
                }
            }

            if (pageIds.size() > 0) {
                result.addAll(getDbItemYardsPageInternal(pageIds, bounds));

                pageIds.clear();
            }

            return result;
        }

        return getDbItemYardsPageInternal(null, bounds);
    }

    /**
     * Decides whether a locally added yard belongs in a result list.
     */
    private interface CreateItemYardsClause {
        boolean isNeedAddToResult(ModYard modYard);
    }


    /**
     * Builds one SQL query for a page of ids and optional bounds and parses each row into a
     * DbItemYard.
     */
    private List<DbItemYard> getDbItemYardsPageInternal(final List<String> ids, final LatLngBounds bounds) throws JSONException {
        final Query query;

        Columns columns = Columns.create("yards", DbItemYard._CONTENT_PROJECTION);
        // One row per yard, with the ids of its mapped houses joined into a column named
        // houses_id.
        columns.append("GROUP_CONCAT( mapping.mapping_house ) AS houses_id");

        query = Query.select("yards", columns);

        query.append(" LEFT JOIN mapping ON mapping.mapping_yard = yards.id");

        // ids and bounds may both be given. WHERE is added only when at least one of them is.
        if (ids != null || bounds != null) {
            final Where where = Where.create();
            if (ids != null) {
                where.appendIn("yards.id", ids);
            }
            // Each latitude test compares both edges. For a box from 55.0 to 55.1, a yard spanning
            // 54.95 to 55.02 passes the southern test through its north edge (55.0 <= 55.02) and
            // the northern test through its south edge (54.95 <= 55.1).
            if (bounds != null) {
                where.append("?<=yards.north_lat OR ?<=yards.south_lat", new String[]{"" + bounds.southwest.latitude, "" + bounds.southwest.latitude});
                where.append("yards.north_lat<=? OR yards.south_lat<=?", new String[]{"" + bounds.northeast.latitude, "" + bounds.northeast.latitude});
                // A yard qualifies on longitude when its west or east edge lies inside the box.
                // For a box crossing the 180° meridian each range becomes an OR, so with 170 to
                // -170 an edge at 175 or at -175 matches.
                if (bounds.southwest.longitude <= bounds.northeast.longitude) {
                    where.append("(?<=yards.west_lon AND yards.west_lon<=?) OR (?<=yards.east_lon AND yards.east_lon<=?)", new String[]{"" + bounds.southwest.longitude, "" + bounds.northeast.longitude, "" + bounds.southwest.longitude, "" + bounds.northeast.longitude});
                } else {
                    where.append("(?<=yards.west_lon OR yards.west_lon<=?) OR (?<=yards.east_lon OR yards.east_lon<=?)", new String[]{"" + bounds.southwest.longitude, "" + bounds.northeast.longitude, "" + bounds.southwest.longitude, "" + bounds.northeast.longitude});
                }
            }
            query.append(" WHERE ");
            query.append(where);
        }

        // GROUP BY yards.id folds the mapping join into one row per yard.
        query.append(" GROUP BY yards.id");

        final List<DbItemYard> dbYards = new ArrayList<>();

        final Cursor cursor;

        cursor = mDatabaseConnection.rawQuery(query.toString(), query.arguments());

        if (cursor.moveToFirst()) {
            do {
                dbYards.add(new DbItemYard(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return dbYards;
    }


    /**
     * Saves a yard edit. The yard's completeness goes to yards_internal, and a ModYard built from
     * the MutableYard is inserted into mod_yards. Both writes and the counter commit together, and
     * the broadcast follows.
     */
    public void saveYardAsync(final MutableYard yard, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<MutableYard, Boolean>(mMainThreadHandler, consumer, yard) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final MutableYard data) {
                mDatabaseConnection.beginTransaction();
                try {
                    ContentValues contentValues2 = new ContentValues();
                    contentValues2.put("complete", data.getCompleteValues().toString());
                    contentValues2.put("yard_id", data.getId().toString());

                    // Replaces any earlier completeness row for the same yard id, keyed on the
                    // MutableYard's id string.
                    mDatabaseConnection.insertWithOnConflict("yards_internal", null, contentValues2, SQLiteDatabase.CONFLICT_REPLACE);


                    final ModYard modYard = new ModYard(data);

                    ContentValues contentValues = new ContentValues();
                    modYard.fillContentValues(contentValues);
                    mDatabaseConnection.insertOrThrow("mod_yards", null, contentValues);

                    incrementCounterInternal(Counters.Type.ModYardAdded, 1);


                    mDatabaseConnection.setTransactionSuccessful();

                    // The broadcast is sent after the commit, so listeners that reload find the
                    // new edit.
                    sendModYardChangedBroadcasts(modYard);
                    Logging.yardSave(modYard);
                    handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> addModYard()>", ex);

                    Logging.error(ex.toString());
                    handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }


    /**
     * Inserts an already built ModYard without touching yards_internal; otherwise the same
     * counter, commit and broadcast as saveYardAsync.
     */
    public void _addModYardAsync(final ModYard modYard, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ModYard, Boolean>(mMainThreadHandler, consumer, modYard) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final ModYard data) {
                mDatabaseConnection.beginTransaction();
                try {
                    ContentValues contentValues = new ContentValues();
                    data.fillContentValues(contentValues);
                    mDatabaseConnection.insertOrThrow("mod_yards", null, contentValues);

                    Log.i("Database", "_addModYardAsync" + data.toString());

                    incrementCounterInternal(Counters.Type.ModYardAdded, 1);


                    mDatabaseConnection.setTransactionSuccessful();

                    sendModYardChangedBroadcasts(data);
                    Logging.yardSave(data);
                    handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> addModYard()>", ex);

                    Logging.error(ex.toString());
                    handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Removes a yard's objects, object edits, yard edits and row, keyed on the send group's id
     * string; mapping rows stay.
     */
    private void deleteYardAsync(final SendYard sendYard, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<SendYard, Boolean>(mMainThreadHandler, consumer, sendYard) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final SendYard data) {
                mDatabaseConnection.beginTransaction();
                try {
                    String id = data.getYardId().getId();
                    // With a null or empty id nothing is deleted and the transaction is not marked
                    // successful, yet the consumer still receives true.
                    if (id != null && !id.isEmpty()) {
                        // delete mod_yard_objects
                        mDatabaseConnection.delete("mod_yard_objects", "yard_id = ?;", new String[]{data.getYardId().getId()});
                        // delete yard_objects
                        mDatabaseConnection.delete("yard_objects", "yard = ?;", new String[]{data.getYardId().getId()});
                        // delete mod_yards
                        mDatabaseConnection.delete("mod_yards", "yard_id = ?;", new String[]{data.getYardId().getId()});
                        // delete yards
                        mDatabaseConnection.delete("yards", "id = ?;", new String[]{data.getYardId().getId()});
                        mDatabaseConnection.setTransactionSuccessful();
                    }
                    handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> deleteYardAsync(SendYard)>", ex);

                    Logging.error(ex.toString());
                    handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Waits for deleteYardAsync(String, ...). With sendBroadcast false the consumer runs on the
     * executor thread.
     */
    public Boolean deleteYardSync(final String sendYard, boolean sendBroadcast) {
        Exchanger<Boolean> exchanger = new Exchanger<>();

        deleteYardAsync(sendYard, sendBroadcast, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean aBoolean) {
                try {
                    exchanger.exchange(aBoolean);
                } catch (InterruptedException ignored) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * The same cascade as the SendYard form, plus the yard's mapping rows. sendBroadcast only
     * selects the consumer's thread: the main thread when true, the executor thread when false.
     */
    public void deleteYardAsync(final String sendYard, boolean sendBroadcast, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<String, Boolean>(sendBroadcast ? mMainThreadHandler : null, consumer, sendYard) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final String data) {
                mDatabaseConnection.beginTransaction();
                try {
                    final String id = data;
                    if (id != null && !id.isEmpty()) {
                        // delete mod_yard_objects
                        mDatabaseConnection.delete("mod_yard_objects", "yard_id = ?;", new String[]{id});
                        // delete yard_objects
                        mDatabaseConnection.delete("yard_objects", "yard = ?;", new String[]{id});
                        // delete mod_yards
                        mDatabaseConnection.delete("mod_yards", "yard_id = ?;", new String[]{id});
                        // delete yards
                        mDatabaseConnection.delete("yards", "id = ?;", new String[]{id});
                        // Mapping rows of the yard go too, so no house still points at the removed
                        // yard.
                        mDatabaseConnection.delete("mapping", "mapping_yard = ?;", new String[]{id});
                        mDatabaseConnection.setTransactionSuccessful();
                    }
                    if(handler != null) {
                        handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                    } else {
                        consumer.consume(true);
                    }
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> deleteYardAsync(SendYard)>", ex);

                    Logging.error(ex.toString());
                    if(handler != null) {
                        handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                    } else {
                        consumer.consume(false);
                    }
                } finally {
                    mDatabaseConnection.endTransaction();
                }

            }
        });
    }

    /**
     * Waits for the SendYard form; the consumer is posted to the main thread to meet this thread.
     * An interrupt reports false.
     */
    public Boolean deleteYardSync(final SendYard sendYard) {

        Exchanger<Boolean> exchanger = new Exchanger<>();

        deleteYardAsync(sendYard, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean aBoolean) {
                try {
                    exchanger.exchange(aBoolean);
                } catch (InterruptedException ignored) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Removes a yard object's edits and its server row, keyed on the send group's object id.
     */
    private void deleteYardObjectAsync(final SendYardObject sendYardObject, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<SendYardObject, Boolean>(mMainThreadHandler, consumer, sendYardObject) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final SendYardObject data) {
                mDatabaseConnection.beginTransaction();
                try {
                    // delete mod_yard_objects
                    mDatabaseConnection.delete("mod_yard_objects", "yard_object_id = ?;", new String[]{data.getYardObjectId().getId()});
                    // delete yard_objects
                    mDatabaseConnection.delete("yard_objects", "id = ?;", new String[]{data.getYardObjectId().getId()});
                    mDatabaseConnection.setTransactionSuccessful();
                    handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> deleteYardAsync(SendYard)>", ex);

                    Logging.error(ex.toString());
                    handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }

            }
        });
    }

    /**
     * Bulk form: every id's edits and row are removed in one transaction. withBroadcast only picks
     * the consumer's thread; no broadcast is sent.
     */
    public void deleteYardObjectAsync(final Set<String> ids, boolean withBroadcast, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Set<String>, Boolean>(withBroadcast ? mMainThreadHandler : null, consumer, ids) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final Set<String> data) {
                mDatabaseConnection.beginTransaction();
                try {
                    for (String id : data) {
                        // delete mod_yard_objects
                        mDatabaseConnection.delete("mod_yard_objects", "yard_object_id = ?;", new String[]{id});
                        // delete yard_objects
                        mDatabaseConnection.delete("yard_objects", "id = ?;", new String[]{id});
                    }
                    mDatabaseConnection.setTransactionSuccessful();
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                    } else {
                        consumer.consume(true);
                    }
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> deleteYardAsync(SendYard)>", ex);

                    Logging.error(ex.toString());
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                    } else {
                        consumer.consume(false);
                    }
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    public Boolean deleteYardObjectSync(final SendYardObject sendYardObject) {

        Exchanger<Boolean> exchanger = new Exchanger<>();

        deleteYardObjectAsync(sendYardObject, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean aBoolean) {
                try {
                    exchanger.exchange(aBoolean);
                } catch (InterruptedException ignored) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }

    public Boolean deleteYardObjectSync(final Set<String> ids, boolean withBroadcast) {

        Exchanger<Boolean> exchanger = new Exchanger<>();

        deleteYardObjectAsync(ids, withBroadcast, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean aBoolean) {
                try {
                    exchanger.exchange(aBoolean);
                } catch (InterruptedException ignored) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Applies the result of uploading a yard group: the server's ApiYard and, for a picture
     * upload, the ItemPicture with its ApiPicture. Everything runs in one transaction, and
     * broadcasts follow the commit.
     */
    private void setSendedAsync(final SendYard sendYard, final ApiYard apiYard, final ItemPicture itemPicture, final ApiPicture apiPicture, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<Pair<SendYard, ApiYard>, Pair<ItemPicture, ApiPicture>>, Boolean>(
                mMainThreadHandler,
                consumer,
                new Pair<>(
                        new Pair<>(sendYard, apiYard),
                        new Pair<>(itemPicture, apiPicture)
                )
        ) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final Pair<Pair<SendYard, ApiYard>, Pair<ItemPicture, ApiPicture>> data) {
                mDatabaseConnection.beginTransaction();
                try {
                    Set<ObjectId> yardsIds = new HashSet<>();
                    for (ModYard modYard : data.first.first.getModYards()) {
                        // Each edit's territory class is looked up by class id.
                        final List<TerritoryClassifier> territoryClassifiers = getTerritorySchemeInternal();
                        TerritoryClassifier.Metadata metadata = TerritoryClassifier.Contract.findById(territoryClassifiers, modYard.getClassId());
                        // Skips the edit whenever metadata is null, whatever modYard is, including
                        // the write-back and picture update below.
                        if (metadata == null && modYard != null || metadata == null && modYard == null) {
                            continue;
                        }
                        // isAllSended, given the class, decides whether the whole edit has reached
                        // the server; only then is it stamped as sent and counted.
                        if (modYard.isAllSended(metadata)) {
                            modYard.updateSendTime();
                            incrementCounterInternal(Counters.Type.ModYardSended, 1);
                            // A sent Delete removes the yard row and its mapping, and the yard's
                            // id is recorded for the broadcasts.
                            if (modYard.getActionType() == ActionType.Delete) {
                                mDatabaseConnection.delete("yards"
                                        , "id = ?"
                                        , new String[]{String.valueOf(modYard.getYardId().getServerId())});
                                mDatabaseConnection.delete("mapping"
                                        , "mapping_yard = ?"
                                        , new String[]{String.valueOf(modYard.getYardId().getServerId())}
                                );
                                yardsIds.add(modYard.getYardId());
                            } else if (data.first.second != null) {
                                ContentValues contentValues = new ContentValues();
                                data.first.second.fillContentValues(getTerritorySchemeInternal(), contentValues);
                                // An Add is inserted with CONFLICT_REPLACE, overwriting any row
                                // with that server id. An update rewrites the row matched by the
                                // edit's server id and drops its old mapping rows.
                                if (modYard.getActionType() == ActionType.Add) {
                                    mDatabaseConnection.insertWithOnConflict("yards", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                                } else {
                                    mDatabaseConnection.update("yards"
                                            , contentValues
                                            , "id = ?"
                                            , new String[]{String.valueOf(modYard.getYardId().getServerId())}
                                    );
                                    mDatabaseConnection.delete("mapping"
                                            , "mapping_yard = ?"
                                            , new String[]{String.valueOf(modYard.getYardId().getServerId())}
                                    );
                                }
                                // insert mapping data
                                for (ContentValues mappingContentValues : data.first.second.createMappingContentValues()) {
                                    // createMappingContentValues supplies the server yard's house
                                    // links, inserted after any old rows were removed.
                                    mDatabaseConnection.insertOrThrow("mapping", null, mappingContentValues);
                                }
                                // The recorded id is the server's id from the ApiYard, which
                                // differs from the edit's id when the yard was created locally.
                                yardsIds.add(ObjectId.fromString(ObjectId.Type.Yard, data.first.second.id));
                            }
                            // Priority rows of the whole send group are removed once one of its
                            // edits is fully sent.
                            List<SendPriority.Item> priorityItems = getSendPriorityInternal().getItems(data.first.first);
                            for (SendPriority.Item item : priorityItems) {
                                removeSendPriorityItemInternal(item);
                            }
                        }
                        // The edit is written back whether or not it is fully sent, so whatever
                        // state the upload left on the ModYard, such as its send time, is stored.
                        ContentValues contentValues_modYard = new ContentValues();
                        modYard.fillContentValues(contentValues_modYard);
                        mDatabaseConnection.update(
                                "mod_yards"
                                , contentValues_modYard
                                , "id = ?"
                                , new String[]{modYard.getId() + ""}
                        );
                        // update item photo
                        if (data.second.first != null && data.second.second != null) {
                            // With a picture pair, the local file's image row receives the server
                            // photo value, matched by file path.
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("remote", data.second.second.getPhoto());
                            mDatabaseConnection.update(
                                    "images"
                                    , contentValues
                                    , "path = ?"
                                    , new String[]{data.second.first.getFilePath()}
                            );
                        }
                        // save new Yard id
                        if (modYard.getYardId().getServerId() == null && data.first.second != null) {
                            // Links the local temporary id to the server id when the yard had no
                            // server id yet and the server returned one.
                            ObjectId.addIdMapping(ObjectId.Type.Yard, modYard.getYardId().toString(), data.first.second.id);
                        }
                        // save new Image id
                        if (data.second.first != null && data.second.second != null) {
                            // The same link for a picture that had no server id before it was
                            // uploaded.
                            if (data.second.first.getId().getServerId() == null) {
                                ObjectId.addIdMapping(ObjectId.Type.Picture, data.second.first.getId().toString(), data.second.second.id + "");
                            }
                        }
                    }
                    mDatabaseConnection.setTransactionSuccessful();
                    // A related-houses broadcast goes out for every edit in the group, sent or
                    // not.
                    for (ModYard modYard : data.first.first.getModYards()) {
                        sendYardRelatedHousesChangedBroadcast(modYard.getOldHousesIds(), modYard.getNewHousesIds());
                    }
                    // When any yard row was written or deleted, the group's own id string is
                    // announced as deleted and the collected ids as changed.
                    if (yardsIds.size() > 0) {
                        String id = sendYard.getYardId().getId();
                        if (id != null) {
                            Set<String> ids = new HashSet<>();
                            ids.add(id);
                            sendYardDeletedBroadcast(ids);
                        }
                        sendYardChangedBroadcast(yardsIds);
                    }
                    handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FileLog.e("Failed <Database -> setSended(ModYard, ApiYard, ItemPicture, ApiPicture)>", ex);

                    Logging.error(ex.toString());
                    handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }

            }
        });
    }

    /**
     * Refused on the main thread; an interrupt reports false.
     */
    public boolean setSendedSync(final SendYard sendYard, final ApiYard apiYard, final ItemPicture itemPicture, final ApiPicture apiPicture) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        Exchanger<Boolean> exchanger = new Exchanger<>();
        setSendedAsync(sendYard, apiYard, itemPicture, apiPicture, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean aBoolean) {
                try {
                    exchanger.exchange(aBoolean);
                } catch (InterruptedException ignored) {
                }
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Reads every completeness row; callers pass the full list to ItemYard and SendYard.
     */
    private List<DbItemYardInternal> getYardsInternalInternal() throws JSONException, DataException {
        final List<DbItemYardInternal> result = new ArrayList<>();
        final Cursor cursor;


        cursor = mDatabaseConnection.query("yards_internal", DbItemYardInternal.CONTENT_PROJECTION, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                result.add(new DbItemYardInternal(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }


    /**
     * The same three-way filters as getModHousesInternal, with rows in create_time order.
     */
    private List<ModYard> getModYardsInternal(Boolean sended, Boolean cleared) throws JSONException, DataException {
        DatabaseSelection sel = null;
        if (sended != null || cleared != null) {
            sel = new DatabaseSelection();
            if (sended != null) {
                if (sended) {
                    sel.addSelection("send_time IS NOT NULL", (String) null);
                } else {
                    sel.addSelection("send_time IS NULL", (String) null);
                }
            }
            if (cleared != null) {
                if (cleared) {
                    sel.addSelection("clear_time IS NOT NULL", (String) null);
                } else {
                    sel.addSelection("clear_time IS NULL", (String) null);
                }
            }
        }

        final List<ModYard> result = new ArrayList<>();
        final Cursor cursor;

        cursor = mDatabaseConnection.query("mod_yards", ModYard.CONTENT_PROJECTION, sel != null ? sel.sel() : null, sel != null ? sel.args() : null, null, null, "create_time");
        if (cursor.moveToFirst()) {
            do {
                result.add(new ModYard(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    //region Yards History
    public void getYardsForHistoryAsync(Consumer<List<ModYard>> consumer) {
        // Posts yard edits not yet cleared from history, sent or not. An error posts an empty
        // list.
        mExecutorService.execute(new ProcessorRunnable<Void, List<ModYard>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<ModYard>> consumer, Void data) {
                try {
                    List<ModYard> result = getModYardsInternal(null, false);
                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<>(0)));
                    FileLog.e("Failed <Database -> getYardsForHistory()>", e);
                }
            }
        });
    }
    //endregion

    //region Yard Objects For Send
    private void getYardsForSendAsync(Consumer<List<SendYard>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<SendYard>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<SendYard>> consumer, Void data) {
                try {
                    DataScheme dataScheme = getDataSchemeInternal();
                    List<DbItemYardInternal> internalList = getYardsInternalInternal();
                    List<ModYard> modYards = getModYardsInternal(false, null);
                    List<SendYard> result = new ArrayList<>();
                    // Groups unsent edits by yard id in create_time order. The first edit of a
                    // yard creates the SendYard with the completeness rows and scheme; later ones
                    // are appended to it.
                    for (ModYard modYard : modYards) {
                        SendYard presentSendYard = null;
                        for (SendYard sendYard : result) {
                            if (sendYard.getYardId().equals(modYard.getYardId())) {
                                presentSendYard = sendYard;
                                break;
                            }
                        }
                        if (presentSendYard != null) {
                            presentSendYard.append(modYard);
                        } else result.add(new SendYard(modYard, internalList, dataScheme));
                    }
                    // The groups are then reordered by stored priority.
                    SendPriority priority = getSendPriorityInternal();
                    priority.sort(result);
                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getYardsForSend()>", e);
                    Logging.error(e.toString());
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<>()));
                }
            }
        });
    }

    /**
     * Refused on the main thread; an interrupt returns an empty list.
     */
    public List<SendYard> getYardsForSendSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new RuntimeException("Database sync method in main thread.");
        final Exchanger<List<SendYard>> exchanger = new Exchanger<>();
        getYardsForSendAsync(new Consumer<List<SendYard>>() {
            @Override
            public void consume(List<SendYard> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ignored) {}
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return new ArrayList<>(0);
        }
    }
    //endregion

    //region Send Yards
    private void getNotSendedYardsAsync(Consumer<List<ModYard>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<ModYard>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<ModYard>> consumer, Void data) {
                try {
                    // Unsent yard edits in create_time order.
                    List<ModYard> result = getModYardsInternal(false, null);
                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<>(0)));
                    FileLog.e("Failed <Database -> getNotSendedYards()>", e);
                }
            }
        });
    }

    /**
     * Refused on the main thread; an interrupt returns an empty list.
     */
    public List<ModYard> getNotSendedYardsSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new RuntimeException("Database sync method in main thread.");
        final Exchanger<List<ModYard>> exchanger = new Exchanger<>();
        getNotSendedYardsAsync(new Consumer<List<ModYard>>() {
            @Override
            public void consume(List<ModYard> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ignored) {}
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return new ArrayList<>(0);
        }
    }

    /**
     * Syncs yards and their house links with a server batch in one transaction. handler chooses
     * the consumer's thread, and notify adds DATABASE_YARDS_UPDATED after the commit.
     */
    private void updateWithApiYardsAsync(List<ApiYard> apiYards, boolean clear, boolean notify, boolean handler, Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<List<ApiYard>, Boolean>, Boolean>(handler ? mMainThreadHandler : null, consumer, new Pair<>(apiYards, clear)) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, Pair<List<ApiYard>, Boolean> data) {
                mDatabaseConnection.beginTransaction();
                try {
                    List<DbItemYard> dbYards;
                    // With clear, yards and mapping are both emptied first, so every yard in the
                    // batch that is not marked deleted is inserted.
                    if (data.second) {
                        mDatabaseConnection.delete("yards", null, null);
                        mDatabaseConnection.delete("mapping", null, null);
                        dbYards = Collections.emptyList();
                    } else {
                        Set<String> yardsIds = new HashSet<>();
                        for (ApiYard apiYard: data.first) {
                            yardsIds.add(apiYard.id);
                        }
                        // Otherwise the batch's yards are loaded by id, in pages of 100, to choose
                        // between update and insert.
                        dbYards = getDbItemYardsInternal(yardsIds, null);
                    }
                    for (ApiYard apiYard : data.first) {
                        // A deleted yard loses its row and mapping if stored locally; nothing else
                        // about it is written.
                        if (apiYard.deleted != null) {
                            for (DbItemYard dbYard : dbYards) {
                                if (dbYard.mId.toString().equals(apiYard.id)) {
                                    mDatabaseConnection.delete("yards", "id = ?", new String[] {"" + dbYard.mId});
                                    mDatabaseConnection.delete("mapping", "mapping_yard = ?", new String[] {"" + dbYard.mId});
                                    break;
                                }
                            }
                            continue;
                        }
                        // A yard without an id is skipped.
                        if (apiYard.id != null) {
                            ContentValues contentValues = new ContentValues();
                            apiYard.fillContentValues(getTerritorySchemeInternal(), contentValues);
                            boolean needAddYard = true;
                            for (DbItemYard dbYard : dbYards) {
                                if (dbYard.mId.toString().equals(apiYard.id)) {
                                    // An existing yard is updated and its mapping replaced as a
                                    // whole, so house links the server no longer lists disappear
                                    // here too.
                                    mDatabaseConnection.update("yards", contentValues, "id = ?", new String[] {"" + dbYard.mId});
                                    mDatabaseConnection.delete("mapping", "mapping_yard = ?", new String[] {"" + dbYard.mId});
                                    for (ContentValues values : apiYard.createMappingContentValues()) {
                                        mDatabaseConnection.insertOrThrow("mapping", null, values);
                                    }
                                    needAddYard = false;
                                    break;
                                }
                            }
                            if (needAddYard) {
                                // New yards use CONFLICT_REPLACE for the row and the mapping, so
                                // an id repeated within the batch overwrites the earlier row
                                // instead of aborting.
                                mDatabaseConnection.insertWithOnConflict("yards", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                                for (ContentValues values : apiYard.createMappingContentValues()) {
                                    mDatabaseConnection.insertWithOnConflict("mapping", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                                }
                            }
                        }
                    }
                    mDatabaseConnection.setTransactionSuccessful();
                    if (notify) {
                        Main.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_YARDS_UPDATED"));
                            }
                        });
                    }
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, true));
                    } else consumer.consume(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLog.e("Failed <Database -> updateWithApiYards()>", e);
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, false));
                    } else consumer.consume(false);
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Refused on the main thread. With handler false the consumer runs on the executor thread; an
     * interrupt reports false.
     */
    public boolean updateWithApiYardsSync(List<ApiYard> apiYards, boolean clear, boolean notify, boolean handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new RuntimeException("Database sync method in main thread.");
        final Exchanger<Boolean> exchanger = new Exchanger<>();
        updateWithApiYardsAsync(apiYards, clear, notify, handler, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ignored) {}
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }
    //endregion

    /***********************************************************************/

    // works always in async thread
    //region Yard Objects
    public void getYardObjectAsync(ObjectId yardObjectId, Consumer<ItemYardObject> consumer) {
        // Posts one merged yard object, or null when none is found or anything fails.
        mExecutorService.execute(new ProcessorRunnable<ObjectId, ItemYardObject>(mMainThreadHandler, consumer, yardObjectId) {
            @Override
            protected void run(Handler handler, Consumer<ItemYardObject> consumer, final ObjectId yardObjectId) {
                try {
                    // An object with only a local id has no server row, so only a matching local
                    // Add edit can produce it.
                    String serverObjectId = yardObjectId.getServerId();

                    List<ItemYardObject> result = createItemYardObjectsInternal(
                            serverObjectId != null
                                    ? getDbItemYardObjectsInternal(new HashSet<>(Collections.singletonList(serverObjectId)), getDataSchemeInternal())
                                    : new ArrayList<DbItemYardObject>(), new CreateItemYardObjectsClause() {
                                @Override
                                public boolean isNeedAddToResult(ModYardObject modYardObject) {
                                    // Accepts only Add edits for exactly this object id.
                                    return modYardObject.getActionType() == ActionType.Add && yardObjectId.equals(modYardObject.getYardObjectId());
                                }
                            });

                    if (result.size() != 0) {
                        handler.post(new ConsumerRunnable<>(consumer, result.get(0)));
                    } else {
                        handler.post(new ConsumerRunnable<>(consumer, (ItemYardObject) null));
                    }
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getYardObjects(String yardId)>", e);
                    handler.post(new ConsumerRunnable<>(consumer, (ItemYardObject) null));
                }
            }
        });
    }

    /**
     * Posts a yard's objects merged with unsent edits, or an empty list on failure.
     */
    public void getYardObjectsAsync(final ObjectId yardId, Consumer<List<ItemYardObject>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ObjectId, List<ItemYardObject>>(mMainThreadHandler, consumer, yardId) {
            @Override
            protected void run(Handler handler, Consumer<List<ItemYardObject>> consumer, final ObjectId data) {
                try {
                    String serverId = data.getServerId();

                    List<ItemYardObject> result = createItemYardObjectsInternal(
                            serverId != null ? getDbItemYardObjectsInternal(serverId, getDataSchemeInternal()) : new ArrayList<DbItemYardObject>(),
                            new CreateItemYardObjectsClause() {
                        @Override
                        public boolean isNeedAddToResult(ModYardObject modYardObject) {
                            // Accepts Add edits whose yard ObjectId equals this yard's.
                            return modYardObject.getActionType() == ActionType.Add && data.equals(modYardObject.getYardId());
                        }
                    });

                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getYardObjects(String yardId)>", e);
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<>()));
                }
            }
        });
    }

    private interface CreateItemYardObjectsClause {
        boolean isNeedAddToResult(ModYardObject modYardObject);
    }

    /**
     * Mirrors createItemYardsInternal: server objects first, each merged with all unsent object
     * edits, then Add edits passing the clause are appended and Delete edits remove matching ids.
     * Other action types leave the list unchanged.
     */
    private List<ItemYardObject> createItemYardObjectsInternal(List<DbItemYardObject> dbYardObjects, CreateItemYardObjectsClause clause)
            throws JSONException, DataException {
        List<ModYardObject> modYardObjects = getModYardObjectsInternal(false, null);
        List<ItemYardObject> yardObjects = new ArrayList<>();
        for (DbItemYardObject dbYardObject : dbYardObjects) {
            yardObjects.add(new ItemYardObject(dbYardObject, modYardObjects));
        }
        for (ModYardObject modYardObject : modYardObjects) {
            switch (modYardObject.getActionType()) {
                case Add:
                    if (clause.isNeedAddToResult(modYardObject)) {
                        yardObjects.add(new ItemYardObject(modYardObject, modYardObjects));
                    }
                    break;
                case Delete:
                    for (Iterator<ItemYardObject> i = yardObjects.iterator(); i.hasNext();) {
                        ItemYardObject yardObject = i.next();
                        if (modYardObject.getYardObjectId().equals(yardObject.getId())) {
                            i.remove();
                        }
                    }
                    break;
            }
        }
        return yardObjects;
    }

    /**
     * All server objects of one yard, each parsed with the given scheme.
     */
    private List<DbItemYardObject> getDbItemYardObjectsInternal(String yardId, DataScheme dataScheme) throws JSONException {
        DatabaseSelection sel = new DatabaseSelection();
        sel.addSelection("yard = ?", yardId);
        List<DbItemYardObject> result = new ArrayList<>();
        Cursor cursor = mDatabaseConnection.query(
                "yard_objects", DbItemYardObject.CONTENT_PROJECTION,
                sel.sel(), sel.args(), null, null, null);
        if (cursor.moveToFirst()) {
            do {
                result.add(new DbItemYardObject(cursor, dataScheme));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Paged lookup by object ids, at most 100 per query, as for houses and yards.
     */
    private List<DbItemYardObject> getDbItemYardObjectsInternal(Set<String> ids, DataScheme dataScheme) throws JSONException {
        if (ids != null) {
            List<DbItemYardObject> result = new ArrayList<>();
            List<String> pageIds = new ArrayList<>();
            for (String id : ids) {
                pageIds.add(id);
                if (pageIds.size() > 99) {
                    result.addAll(getDbItemYardObjectsPageInternal(pageIds, dataScheme));
                    pageIds.clear();
                }
            }
            if (pageIds.size() > 0) {
                result.addAll(getDbItemYardObjectsPageInternal(pageIds, dataScheme));
                pageIds.clear();
            }
            return result;
        } else {
            return getDbItemYardObjectsPageInternal(null, dataScheme);
        }
    }

    /**
     * Null ids query every object in the table.
     */
    private List<DbItemYardObject> getDbItemYardObjectsPageInternal(List<String> ids, DataScheme dataScheme) throws JSONException {
        DatabaseSelection sel = null;
        if (ids != null) {
            sel = new DatabaseSelection();
            sel.addInSelection("id", ids);
        }
        List<DbItemYardObject> result = new ArrayList<>();
        Cursor cursor = mDatabaseConnection.query(
                "yard_objects", DbItemYardObject.CONTENT_PROJECTION,
                sel != null ? sel.sel() : null, sel != null ? sel.args() : null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                result.add(new DbItemYardObject(cursor, dataScheme));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }
    //endregion

    //region Local Yard Objects
    public void addModYardObjectAsync(final ModYardObject modYardObject, Consumer<Boolean> consumer) {
        // Inserts a local object edit, commits, then broadcasts the yard and object change and
        // logs the save.
        mExecutorService.execute(new ProcessorRunnable<ModYardObject, Boolean>(mMainThreadHandler, consumer, modYardObject) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, ModYardObject data) {
                mDatabaseConnection.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    data.fillContentValues(values);
                    mDatabaseConnection.insertOrThrow("mod_yard_objects", null, values);
                    // Drafts are stored but not counted as added objects.
                    if (modYardObject.isNotDraft()) {
                        incrementCounterInternal(Counters.Type.ModYardObjectAdded, 1L);
                    }
                    mDatabaseConnection.setTransactionSuccessful();
                    sendModYardObjectChangedBroadcasts(data);
                    Logging.yardObjectSave(data);
                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> addModYardObject()>", e);
                    Logging.error(e.toString());
                    handler.post(new ConsumerRunnable<>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    private void setSendedAsync(
            SendYardObject sendYardObject,
            ApiYardObject apiYardObject,
            ItemPicture itemPicture,
            ApiPicture apiPicture,
            Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<Pair<SendYardObject, ApiYardObject>, Pair<ItemPicture, ApiPicture>>, Boolean>(
                mMainThreadHandler,
                consumer,
                new Pair<>(
                        new Pair<>(
                                sendYardObject,
                                apiYardObject
                        ),
                        new Pair<>(
                                itemPicture,
                                apiPicture
                        )
                )
        ) {
            @Override
            protected void run(
                    Handler handler,
                    Consumer<Boolean> consumer,
                    Pair<Pair<SendYardObject, ApiYardObject>, Pair<ItemPicture, ApiPicture>> data) {
                SQLiteDatabase db = mDatabaseConnection;

                // without a server yard object every local change is treated as a deletion
                if (data.first.second == null) {
                    for (int i = 0; i < data.first.first.getModYardObjects().size(); i++) {
                        data.first.first.getModYardObjects().get(i).setActionType(ActionType.Delete);
                    }
                }

                db.beginTransaction();
                try {
                    Set<ObjectId> yardObjectsIds = new HashSet<>();

                    for (ModYardObject modYardObject : data.first.first.getModYardObjects()) {
                        // Only fully sent edits are stamped, counted and applied to yard_objects;
                        // the others are just written back below.
                        if (modYardObject.isAllSended()) {
                            modYardObject.updateSendTime();
                            incrementCounterInternal(Counters.Type.ModYardObjectSended, 1L);

                            // A sent Delete, including any edit switched to Delete above, removes
                            // the object's row by the edit's server id.
                            if (modYardObject.getActionType() == ActionType.Delete) {
                                db.delete(
                                        "yard_objects", "id = ?",
                                        new String[] { String.valueOf(modYardObject.getYardObjectId().getServerId()) }
                                );
                                yardObjectsIds.add(modYardObject.getYardObjectId());
                            } else {
                                ContentValues contentValues = new ContentValues();
                                // Add inserts with CONFLICT_REPLACE; an update rewrites the row
                                // matched by the edit's server id. The server's id is recorded for
                                // the broadcast in both cases.
                                data.first.second.fillContentValues(contentValues);
                                if (modYardObject.getActionType() == ActionType.Add) {
                                    db.insertWithOnConflict(
                                            "yard_objects",
                                            null, contentValues,
                                            SQLiteDatabase.CONFLICT_REPLACE
                                    );
                                } else {
                                    db.update(
                                            "yard_objects",
                                            contentValues,
                                            "id = ?",
                                            new String[] {String.valueOf(modYardObject.getYardObjectId().getServerId()) }
                                    );
                                }
                                yardObjectsIds.add(
                                        ObjectId.fromString(ObjectId.Type.YardObject, data.first.second.mId)
                                );
                            }

                            // Priority rows of the group are removed once one of its edits is
                            // fully sent.
                            List<SendPriority.Item> priorityItems = getSendPriorityInternal().getItems(data.first.first);
                            for (SendPriority.Item priorityItem : priorityItems) {
                                removeSendPriorityItemInternal(priorityItem);
                            }
                        }
                        // The edit is written back whether or not it is fully sent, so its current
                        // state is stored.
                        ContentValues modValues = new ContentValues();
                        modYardObject.fillContentValues(modValues);
                        db.update(
                                "mod_yard_objects", modValues,
                                "id = ?", new String[] { "" + modYardObject.getId() }
                        );
                        // With a picture pair, the local image row receives the server photo
                        // value, matched by file path.
                        if (data.second.first != null && data.second.second != null) {
                            ContentValues imageValues = new ContentValues();
                            imageValues.put("remote", data.second.second.getPhoto());
                            db.update("images", imageValues, "path = ?", new String[] {data.second.first.getFilePath() });
                        }

                        // Links a locally created object's temporary id to its server id.
                        if (modYardObject.getYardObjectId().getServerId() == null) {
                            ObjectId.addIdMapping(
                                    ObjectId.Type.YardObject,
                                    modYardObject.getYardObjectId().toString(),
                                    data.first.second.mId
                            );
                        }
                        if (data.second.first != null
                                && data.second.second != null
                                && data.second.first.getId().getServerId() == null) {
                            ObjectId.addIdMapping(
                                    ObjectId.Type.Picture,
                                    data.second.first.getId().toString(),
                                    "" + data.second.second.id
                            );
                        }
                    }
                    db.setTransactionSuccessful();
                    // The changed broadcast is sent only when at least one object row was written
                    // or removed.
                    if (yardObjectsIds.size() > 0) sendYardObjectChangedBroadcast(yardObjectsIds);
                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> setSended(ModYardObject, ApiYardObject, ItemPicture, ApiPicture)>", e);
                    Logging.error(e.toString());
                    handler.post(new ConsumerRunnable<>(consumer, false));
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    //endregion

    public boolean setSendedSync(SendYardObject sendYardObject, ApiYardObject apiYardObject,
                                 ItemPicture itemPicture, ApiPicture apiPicture) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        setSendedAsync(sendYardObject, apiYardObject, itemPicture, apiPicture, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * The same three-way filters as for houses and yards, with rows in create_time order.
     */
    private List<ModYardObject> getModYardObjectsInternal(Boolean sended, Boolean cleared) throws
            JSONException, DataException {
        DatabaseSelection sel = null;

        if (sended != null || cleared != null) {
            sel = new DatabaseSelection();
            if (sended != null) {
                if (sended) {
                    sel.addSelection("send_time IS NOT NULL", (String) null);
                } else {
                    sel.addSelection("send_time IS NULL", (String) null);
                }
            }
            if (cleared != null) {
                if (cleared) {
                    sel.addSelection("clear_time IS NOT NULL", (String) null);
                } else {
                    sel.addSelection("clear_time IS NULL", (String) null);
                }
            }
        }

        List<ModYardObject> result = new ArrayList<>();

        Cursor cursor = mDatabaseConnection.query("mod_yard_objects",
                ModYardObject.CONTENT_PROJECTION, sel != null ? sel.sel() : null,
                sel != null ? sel.args() : null, null, null, "create_time");
        if (cursor.moveToFirst()) {
            do {
                result.add(new ModYardObject(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    /**
     * Posts object edits not yet cleared from history, sent or not.
     */
    public void getYardObjectsForHistoryAsync(Consumer<List<ModYardObject>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<ModYardObject>>(mMainThreadHandler,
                consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<ModYardObject>> consumer, Void data) {
                try {
                    List<ModYardObject> result = getModYardObjectsInternal(null, false);
                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getYardObjectsForHistory()>", e);
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ModYardObject>(0)));
                }
            }
        });
    }

    /**
     * Posts unsent object edits in create_time order.
     */
    private void getNotSendedYardObjectsAsync(Consumer<List<ModYardObject>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<ModYardObject>>(mMainThreadHandler,
                consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<ModYardObject>> consumer, Void data) {
                try {
                    List<ModYardObject> result = getModYardObjectsInternal(false, null);
                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getNotSendedYardObjects()>", e);
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ModYardObject>(0)));
                }
            }
        });
    }

    /**
     * Refused on the main thread; an interrupt returns an empty list.
     */
    public List<ModYardObject> getNotSendedYardObjectsSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }
        final Exchanger<List<ModYardObject>> exchanger = new Exchanger<>();
        getNotSendedYardObjectsAsync(new Consumer<List<ModYardObject>>() {
            @Override
            public void consume(List<ModYardObject> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return new ArrayList<>(0);
        }
    }

    /**
     * Builds send groups from unsent object edits, one per yard object id, in create_time order,
     * then orders the groups by priority.
     */
    private void getYardObjectsForSendAsync(Consumer<List<SendYardObject>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void,
                List<SendYardObject>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<SendYardObject>> consumer, Void data) {
                try {
                    List<ModYardObject> modYardObjects = getModYardObjectsInternal(false, null);

                    List<SendYardObject> result = new ArrayList<>();
                    for (ModYardObject modYardObject : modYardObjects) {
                        if (modYardObject.getYardId().getServerId() == null) {
                            // Do not send in case of no server Yard id
                            continue;
                        }
                        SendYardObject presentSendYardObject = null;
                        // Linear search for an existing group with the same object id; the first
                        // edit starts it and later edits are appended.
                        for (SendYardObject sendYardObject : result) {
                            if (sendYardObject.getYardObjectId().equals(modYardObject.getYardObjectId())) {
                                presentSendYardObject = sendYardObject;
                                break;
                            }
                        }

                        if (presentSendYardObject != null) {
                            presentSendYardObject.append(modYardObject);
                        } else {
                            result.add(new SendYardObject(modYardObject));
                        }
                    }

                    // Sort by send priority
                    SendPriority priority = getSendPriorityInternal();
                    // Groups are reordered by the stored priority rows.
                    priority.sort(result);

                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getYardObjectsForSend()>", e);
                    Logging.error(e.toString());
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<SendYardObject>()));
                }
            }
        });
    }

    /**
     * Refused on the main thread; an interrupt returns an empty list.
     */
    public List<SendYardObject> getYardObjectsForSendSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }
        final Exchanger<List<SendYardObject>> exchanger = new Exchanger<>();
        getYardObjectsForSendAsync(new Consumer<List<SendYardObject>>() {
            @Override
            public void consume(List<SendYardObject> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return new ArrayList<>(0);
        }
    }

    /**
     * Syncs yard_objects with a server batch in one transaction. handler chooses the consumer's
     * thread, and notify adds DATABASE_YARD_OBJECTS_UPDATED after the commit.
     */
    private void updateWithApiYardObjectsAsync(List<ApiYardObject> apiYardObjects,
                                          boolean clear, boolean notify, boolean handler,
                                          Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<List<ApiYardObject>, Boolean>,
                Boolean>(handler ? mMainThreadHandler : null, consumer, new Pair<>(apiYardObjects, clear)) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer,
                               Pair<List<ApiYardObject>, Boolean> data) {

                // The scheme is read before the transaction begins, because parsing the existing
                // rows needs it.
                DataScheme dataScheme = getDataSchemeInternal();

                mDatabaseConnection.beginTransaction();
                try {
                    List<DbItemYardObject> dbYardObjects;
                    // With clear, every object row is deleted first, so the whole batch is
                    // inserted fresh.
                    if (data.second) {
                        mDatabaseConnection.delete("yard_objects", null, null);
                        dbYardObjects = Collections.emptyList();
                    } else {
                        Set<String> yardsObjectsIds = new HashSet<>();
                        for (ApiYardObject apiYardObject : data.first) {
                            yardsObjectsIds.add(apiYardObject.mId);
                        }

                        dbYardObjects = getDbItemYardObjectsInternal(yardsObjectsIds, dataScheme);
                    }

                    for (ApiYardObject apiYardObject : data.first) {
                        // A deleted object is removed if stored locally; one that is not stored is
                        // ignored.
                        if (apiYardObject.mDeleted != null) {
                            for (DbItemYardObject dbYardObject : dbYardObjects) {
                                if (dbYardObject.mId.toString().equals(apiYardObject.mId)) {
                                    mDatabaseConnection.delete("yard_objects", "id = ?", new String[]{""+dbYardObject.mId});
                                    break;
                                }
                            }
                        } else {
                            ContentValues contentValues = new ContentValues();
                            apiYardObject.fillContentValues(contentValues);

                            boolean needAddYard = true;
                            for (DbItemYardObject dbYardObject : dbYardObjects) {
                                if (dbYardObject.mId.toString().equals(apiYardObject.mId)) {
                                    // Known ids are rewritten with CONFLICT_REPLACE and new ones
                                    // inserted the same way, so an id repeated within the batch
                                    // overwrites instead of failing.
                                    mDatabaseConnection.updateWithOnConflict("yard_objects",
                                            contentValues, "id = ?", new String[]{""+dbYardObject.mId},
                                            SQLiteDatabase.CONFLICT_REPLACE);
                                    needAddYard = false;
                                    break;
                                }
                            }
                            if (needAddYard) {
                                mDatabaseConnection.insertWithOnConflict("yard_objects", null,
                                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                            }
                        }
                    }

                    mDatabaseConnection.setTransactionSuccessful();

                    if (notify) {
                        Main.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_YARD_OBJECTS_UPDATED"));
                            }
                        });
                    }
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, true));
                    } else {
                        consumer.consume(true);
                    }
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> updateWithApiYardObjects()>", e);
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, false));
                    } else {
                        consumer.consume(false);
                    }
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });

    }

    /**
     * Refused on the main thread; an interrupt reports false.
     */
    public boolean updateWithApiYardObjectsSync(List<ApiYardObject> apiYardObjects,
                                                boolean clear, boolean notify, boolean handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }
        final Exchanger<Boolean> exchanger = new Exchanger<>();
        updateWithApiYardObjectsAsync(apiYardObjects, clear, notify, handler,
                new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }


    /**
     * Upload state of one yard object across all its edits; getSendStatusInternal combines the
     * edits into one value.
     */
    public enum SendStatus {
        None,
        Saved,
        InProcess,
        Completed
    }

    /**
     * Scans every edit of this object, sent or cleared ones included. Saved (neither stamped nor
     * flagged sended) outranks InProcess (flagged, not stamped), which outranks Completed
     * (stamped); None means no edits. Edits [stamped, flagged] give InProcess, and [unsent,
     * stamped] give Saved. An error returns the state reached so far.
     */
    private SendStatus getSendStatusInternal(ObjectId yardObjectId) {
        SendStatus result = SendStatus.None;
        try {
            List<ModYardObject> mods = getModYardObjectsInternal(null, null);
            for (ModYardObject modYardObject : mods) {
                if (!yardObjectId.equals(modYardObject.getYardObjectId())) {
                    continue;
                }
                // A stamped edit only lifts the result from None to Completed; it never lowers
                // InProcess or Saved.
                if (modYardObject.getSendTime() != null) {
                    if (result == SendStatus.None) {
                        result = SendStatus.Completed;
                    }
                } else {
                    // A flagged edit lifts None or Completed to InProcess but leaves Saved in
                    // place.
                    if (modYardObject.isSended()) {
                        if (result == SendStatus.None || result == SendStatus.Completed) {
                            result = SendStatus.InProcess;
                        }
                    } else {
                        // An edit neither stamped nor flagged sets Saved, which later edits cannot
                        // lower.
                        result = SendStatus.Saved;
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Computes the status on the executor and posts it to the main thread.
     */
    public void getSendStatusAsync(ObjectId yardObjectId, Consumer<SendStatus> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ObjectId, SendStatus>(mMainThreadHandler,
                consumer, yardObjectId) {
            @Override
            protected void run(Handler handler, Consumer<SendStatus> consumer, ObjectId data) {
                handler.post(new ConsumerRunnable<>(consumer, getSendStatusInternal(data)));
            }
        });
    }

    /**
     * Turns a millisecond timestamp into the day string used as the counters table's date key.
     */
    private String stringFromDate(long date) {
        Date time = new Date(date);
        return mDateFormat.format(time);
    }

    /**
     * Posts the counters of the day containing date.
     */
    public void getCountersAsync(long date, Consumer<Counters> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Long, Counters>(mMainThreadHandler, consumer, date) {
            @Override
            protected void run(Handler handler, Consumer<Counters> consumer, Long date) {
                // The cursor holds one row per counter name stored for that day.
                final String strDate = stringFromDate(date);

                Cursor cursor = mDatabaseConnection.query("counters", Counters.CONTENT_PROJECTION,
                        "date = ?", new String[]{strDate}, null, null, null);
                // Counters reads the rows in its constructor, so the cursor can be closed right
                // after.
                Counters result = new Counters(cursor);
                cursor.close();

                handler.post(new ConsumerRunnable<>(consumer, result));
            }
        });
    }

    /**
     * Counts under the current day.
     */
    private void incrementCounterInternal(Counters.Type type, long value) {
        incrementCounterInternal(type, System.currentTimeMillis(), value);
    }

    /**
     * Read-then-write keyed on day and name. It runs inside the caller's transaction, so the count
     * rolls back with a failed write. Two ModYardAdded saves on one day leave a single row with
     * value 2.
     */
    private void incrementCounterInternal(Counters.Type type, long date, long value) {
        final String strDate = stringFromDate(date);

        Cursor cursor = mDatabaseConnection.query("counters", Counters.CONTENT_PROJECTION,
                "date = ? AND name = ?", new String[]{strDate, type.getKey()}, null, null, null);
        Long currentValue = null;
        if (cursor.moveToFirst()) {
            // Index 3 is the stored count's position in Counters.CONTENT_PROJECTION; changing that
            // projection changes what is read here.
            currentValue = cursor.getLong(3);
        }
        cursor.close();

        if (currentValue != null) {
            ContentValues values = new ContentValues();
            values.put("value", currentValue + value);

            mDatabaseConnection.update("counters", values,
                    "date = ? AND name = ?", new String[]{strDate, type.getKey()});
        } else {
            // No row yet for this name and day, so one is inserted with the increment as its
            // value.
            ContentValues values = new ContentValues();
            values.put("date", strDate);
            values.put("name", type.getKey());
            values.put("value", value);
            mDatabaseConnection.insertOrThrow("counters", null, values);
        }
    }

    /**
     * Announces one house as changed.
     */
    private void sendModHouseChangedBroadcasts(ModHouse modHouse) {
        sendHouseChangedBroadcast(Collections.singleton(modHouse.getHouseId()));
    }

    /**
     * Sends a yard-changed broadcast carrying the edit's yard id.
     */
    private void sendModYardChangedBroadcasts(ModYard modYard) {
        final Set<String> housesIds = new HashSet<>();
        housesIds.addAll(modYard.getOldHousesIds());
        housesIds.addAll(modYard.getNewHousesIds());

        final Set<ObjectId> yardsIds = new HashSet<>();
        yardsIds.add(modYard.getYardId());

        sendYardChangedBroadcast(yardsIds);
    }

    /**
     * Announces the edit's yard and its object as changed, in two broadcasts.
     */
    private void sendModYardObjectChangedBroadcasts(ModYardObject modYardObject) {
        final Set<ObjectId> yardsIds = new HashSet<>();
        yardsIds.add(modYardObject.getYardId());

        final Set<ObjectId> yardObjectsIds = new HashSet<>();
        yardObjectsIds.add(modYardObject.getYardObjectId());

        sendYardChangedBroadcast(yardsIds);
        sendYardObjectChangedBroadcast(yardObjectsIds);
    }

    /**
     * The intent is built on the calling thread and sent from the UI thread through
     * Main.runOnUIThread; the ids travel as a string list extra.
     */
    public void sendHouseChangedBroadcast(final Set<String> itemIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_HOUSE_CHANGED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS",
                new ArrayList<>(itemIds));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    public void sendHouseDeletedBroadcast(final Set<String> itemIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_HOUSE_DELETED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS",
                new ArrayList<>(itemIds));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    /**
     * ObjectIds are turned into strings with ObjectId.getIdStrings before they go into the extra.
     */
    public void sendYardChangedBroadcast(final Set<ObjectId> itemIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_YARD_CHANGED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS",
                new ArrayList<>(ObjectId.getIdStrings(itemIds)));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    /**
     * Sends the yard's old and new house ids in separate extras, so listeners can refresh both
     * sets.
     */
    public void sendYardRelatedHousesChangedBroadcast(final List<String> oldIds,
                                                      final List<String> newIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_YARD_RELATED_HOUSES_CHANGED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS_OLD", new ArrayList<>(oldIds));
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS_NEW", new ArrayList<>(newIds));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    public void sendYardDeletedBroadcast(final Set<String> itemIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_YARD_DELETED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS",
                new ArrayList<>(itemIds));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    public void sendYardObjectChangedBroadcast(final Set<ObjectId> itemIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS",
                new ArrayList<>(ObjectId.getIdStrings(itemIds)));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    /**
     * Posts points filtered by start time, by the last point already loaded and by sent state; a
     * null argument drops its condition. Errors post an empty list.
     */
    public void getLocationsAsync(Long startTimestamp, ItemLocation lastLocation, Boolean sended,
                                  Consumer<List<ItemLocation>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Triple<Long, ItemLocation, Boolean>,
                List<ItemLocation>>(mMainThreadHandler, consumer,
                new Triple<>(startTimestamp, lastLocation, sended)) {
            @Override
            protected void run(Handler handler, Consumer<List<ItemLocation>> consumer,
                               Triple<Long, ItemLocation, Boolean> data) {
               try {
                   List<ItemLocation> result = getLocationsInternal(data.getFirst(),
                           data.getSecond(), data.getThird(), null);
                   handler.post(new ConsumerRunnable<>(consumer, result));
               } catch (Exception e) {
                   e.printStackTrace();
                   handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ItemLocation>()));
               }
            }
        });
    }

    private void getLocationsForSendAsync(Consumer<List<ItemLocation>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<ItemLocation>>(mMainThreadHandler,
                consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<ItemLocation>> consumer, Void data) {
                try {
                    // Points to upload: send_time NULL and in_work above zero.
                    handler.post(new ConsumerRunnable<>(consumer,
                            getLocationsInternal(null, null, false, true)));
                } catch (Exception e) {
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ItemLocation>()));
                }
            }
        });
    }

    /**
     * Refused on the main thread; an interrupt returns an empty list.
     */
    public List<ItemLocation> getLocationsForSendSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }
        final Exchanger<List<ItemLocation>> exchanger = new Exchanger<>();
        getLocationsForSendAsync(new Consumer<List<ItemLocation>>() {
            @Override
            public void consume(List<ItemLocation> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return new ArrayList<>();
        }
    }

  /**
   * Conditions: time at or after the start, send_time set or NULL, in_work above or equal to zero,
   * and id above the last loaded point's id, which lets a caller page through new points. No ORDER
   * BY is given, so rows come in table order.
   */
  private List<ItemLocation> getLocationsInternal(
          Long startTimestamp, ItemLocation lastLoadedLocation,
          Boolean sended, Boolean inWork) {
    DatabaseSelection sel = null;
    if (startTimestamp != null || lastLoadedLocation != null
            || sended != null || inWork != null) {
      sel = new DatabaseSelection();
      if (startTimestamp != null) {
        sel.addSelection("time >= ?",
                startTimestamp + "");
      }
      if (sended != null) {
        if (sended) {
          sel.addSelection("send_time"
                  + " IS NOT NULL");
        } else {
          sel.addSelection("send_time" + " IS NULL");
        }
      }
      if (inWork != null) {
        if (inWork) {
          sel.addSelection("in_work" + " > 0");
        } else {
          sel.addSelection("in_work" + " = 0");
        }
      }
      // With a last loaded id of 41, only points with id 42 and above are returned.
      if (lastLoadedLocation != null) {
        sel.addSelection("id" + " > ?",
                lastLoadedLocation.getId() + "");
      }
    }
    final List<ItemLocation> result = new ArrayList<>();
    Cursor cursor = mDatabaseConnection.query(DatabaseHelper.LOCATIONS_TABLE,
            ItemLocation.CONTENT_PROJECTION,
            (sel != null) ? sel.sel() : null,
            (sel != null) ? sel.args() : null,
            null, null, null);
    if (cursor.moveToFirst()) {
      do {
        result.add(new ItemLocation(cursor));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return result;
  }
  
  /**
   * Stores a point, counts PointAdded, commits, then announces DATABASE_ADDED_LOCATION on the UI
   * thread.
   */
  public void addLocationAsync(ItemLocation location, Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<ItemLocation, Boolean>(mMainThreadHandler, consumer, location) {
      @Override
      protected void run(final Handler handler, Consumer<Boolean> consumer,
                         ItemLocation location) {
        mDatabaseConnection.beginTransaction();
        try {
          ContentValues cv = new ContentValues();
          location.fillContentValues(cv);
          mDatabaseConnection.insertOrThrow(DatabaseHelper.LOCATIONS_TABLE, null, cv);
          // The counter shares the insert's transaction.
          incrementCounterInternal(Counters.Type.PointAdded, 1L);
          mDatabaseConnection.setTransactionSuccessful();
          Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
              Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_ADDED_LOCATION"));
            }
          });
          handler.post(new ConsumerRunnable<>(consumer, true));
        } catch (Exception e) {
          FileLog.e("Failed <Database -> addLocation()>", e);
          Log.e("Database", "addLocationAsync", e);
          handler.post(new ConsumerRunnable<>(consumer, false));
        } finally {
          mDatabaseConnection.endTransaction();
        }
      }
    });
  }

  /**
   * Marks one point as uploaded, counts PointSended and announces DATABASE_SENDED_LOCATION after
   * the commit.
   */
  private void setSendedAsync(ItemLocation location, Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<ItemLocation, Boolean>(mMainThreadHandler, consumer, location) {
      @Override
      protected void run(final Handler handler, Consumer<Boolean> consumer,
                                   ItemLocation location) {
        mDatabaseConnection.beginTransaction();
        try {
          ContentValues cv = new ContentValues();
          // Stamps the current time as send_time, which drops the point from
          // getLocationsForSendAsync's results.
          cv.put("send_time", System.currentTimeMillis());
          mDatabaseConnection.update(DatabaseHelper.LOCATIONS_TABLE,
                  cv, "id" + " = ?", new String[] {location.getId() + ""});
          incrementCounterInternal(Counters.Type.PointSended, 1L);
          mDatabaseConnection.setTransactionSuccessful();
          Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
              Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_SENDED_LOCATION"));
            }
          });
          handler.post(new ConsumerRunnable<>(consumer, true));
        } catch (Exception e) {
          FileLog.e("Failed <Database -> setSended(ItemLocation)>", e);
          handler.post(new ConsumerRunnable<>(consumer, false));
        } finally {
          mDatabaseConnection.endTransaction();
        }
      }
    });
  }

  /**
   * Refused on the main thread; an interrupt reports false.
   */
  public boolean setSendedSync(ItemLocation location) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new RuntimeException("Database sync method in main thread.");
    }
    final Exchanger<Boolean> exchanger = new Exchanger<>();
    setSendedAsync(location, new Consumer<Boolean>() {
      @Override
      public void consume(Boolean ok) {
        try {
          exchanger.exchange(ok);
        } catch (InterruptedException ignored) {
        }
      }
    });
    try {
      return exchanger.exchange(null);
    } catch (InterruptedException e) {
      return false;
    }
  }
  
	/**
	 * Marks the given edits as cleared from history, all in one transaction. Cleared rows stay in
	 * their tables, but the history queries ask for clear_time IS NULL and no longer return them.
	 */
	public void setClearedAsync(List<ModHouse> houses,
                                            List<ModYard> yards,
                                            List<ModYardObject> objects,
                                            Consumer<Boolean> consumer) {
		mExecutorService.execute(new ProcessorRunnable<Triple<List<ModHouse>, List<ModYard>, List<ModYardObject>>, Boolean>(
				mMainThreadHandler, consumer, new Triple<>(
				houses, yards, objects)
		) {
			@Override
			protected void run(Handler handler,
					Consumer<Boolean> consumer,
					Triple<List<ModHouse>, List<ModYard>, List<ModYardObject>> data) {
				// One timestamp is taken for the whole call, so all edits cleared together share
				// the same clear_time.
				long time = System.currentTimeMillis();
				mDatabaseConnection.beginTransaction();
				try {
					// A null list is skipped, so callers can clear only houses, only yards or only
					// objects.
					if (data.getFirst() != null) {
						for (ModHouse house : data.getFirst()) {
						ContentValues cv = new ContentValues();
						cv.put("clear_time", time);
							mDatabaseConnection.update(DatabaseHelper.MOD_HOUSES_TABLE,
								cv, "id" + " = ?", new String[] {house.getId() + ""});
						}
					}
					if (data.getSecond() != null) {
						for (ModYard yard : data.getSecond()) {
						ContentValues cv = new ContentValues();
						cv.put("clear_time", time);
						mDatabaseConnection.update(DatabaseHelper.MOD_YARDS_TABLE,
								cv, "id" + " = ?", new String[] {yard.getId() + ""});
						}
					}
					if (data.getThird() != null) {
						for (ModYardObject mod_object : data.getThird()) {
						ContentValues cv = new ContentValues();
						cv.put("clear_time", time);
						mDatabaseConnection.update(DatabaseHelper.MOD_YARD_OBJECTS_TABLE,
								cv, "id" + " = ?", new String[] {mod_object.getId() + ""});
						}
					}
					mDatabaseConnection.setTransactionSuccessful();
					handler.post(new ConsumerRunnable<>(consumer, true));
				} catch (Exception e) {
					FileLog.e("Failed <Database -> setCleared()>", e);
					handler.post(new ConsumerRunnable<>(consumer, false));
				} finally {
					mDatabaseConnection.endTransaction();
				}
			}
		});
	}

  /**
   * Reads every temporary-to-server id pair and posts the list to the main thread.
   */
  void getObjectIdMappingAsync(Consumer<List<DbItemIdMapping>> consumer) {
    mExecutorService.execute(new ProcessorRunnable<Void, List<DbItemIdMapping>>(mMainThreadHandler, consumer, null) {
      @Override
      protected void run(Handler handler, Consumer<List<DbItemIdMapping>> consumer, Void nothing) {
        final SQLiteDatabase db = mDatabaseConnection;
        final List<DbItemIdMapping> result = new ArrayList<DbItemIdMapping>();
        Cursor cursor = db.query(DatabaseHelper.ID_MAPPING_TABLE,
                DbItemIdMapping.CONTENT_PROJECTION, null, null
                , null, null, null);
        if (cursor.moveToFirst()) {
          do {
            result.add(new DbItemIdMapping(cursor));
          } while (cursor.moveToNext());
        }
        cursor.close();
        handler.post(new ConsumerRunnable<>(consumer, result));
      }
    });
  }

  /**
   * Stores one temporary-to-server id pair for the given type.
   */
  void addObjectIdMappingAsync(ObjectId.Type section, String tempId, String remoteId,
                                 Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<Triple<ObjectId.Type, String, String>, Boolean>(mMainThreadHandler, consumer,
            new Triple<>(section, tempId, remoteId)) {
      @Override
      protected void run(Handler handler, Consumer<Boolean> consumer, Triple<ObjectId.Type, String, String> params) {
        final ContentValues cv = DbItemIdMapping.createContentValues(params.getFirst(), params.getSecond(), params.getThird());
        // insertWithOnConflict with REPLACE returns the row id, or -1 on failure, which is
        // reported as false.
        final long id = mDatabaseConnection.insertWithOnConflict(DatabaseHelper.ID_MAPPING_TABLE, null,
                cv, SQLiteDatabase.CONFLICT_REPLACE);
        handler.post(new ConsumerRunnable<>(consumer, id != -1));
      }
    });
  }

  /**
   * Empties every data table in one transaction; territory_types is not among them, so territory
   * classes survive a clear.
   */
  private void clearDatabaseAsync(Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<Void, Boolean>(mMainThreadHandler, consumer, null) {
      @Override
      protected void run(Handler handler, Consumer<Boolean> consumer, Void unused) {
        mDatabaseConnection.beginTransaction();
        try {
          mDatabaseConnection.delete(DatabaseHelper.IMAGES_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.HOUSES_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.YARDS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.MAPPING_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.YARD_OBJECTS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.MOD_HOUSES_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.MOD_YARDS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.MOD_YARD_OBJECTS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.ID_MAPPING_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.OBJECT_TYPE_CATEGORIES_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.OBJECT_TYPE_ITEMS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.COUNTERS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.LOCATIONS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.SEND_PRIORITY_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.YARDS_INTERNAL_TABLE, null, null);

          mDatabaseConnection.setTransactionSuccessful();
          handler.post(new ConsumerRunnable<>(consumer, true));
        } catch (Exception e) {
          FileLog.e("Failed <Database -> clearDatabase()>", e);
          handler.post(new ConsumerRunnable<>(consumer, false));
        } finally {
          mDatabaseConnection.endTransaction();
        }
      }
    });
  }

  /**
   * Waits on the Exchanger while the consumer is posted to the main thread, so it must be called
   * from another thread. An interrupt reports false.
   */
  public boolean clearDatabaseSync() {
    final Exchanger<Boolean> exchanger = new Exchanger<>();
    clearDatabaseAsync(new Consumer<Boolean>() {
      @Override
      public void consume(Boolean ok) {
        try {
          exchanger.exchange(ok);
        } catch (InterruptedException ignored) {
        }
      }
    });
    try {
      return exchanger.exchange(null);
    } catch (InterruptedException e) {
      return false;
    }
  }

  /**
   * Reads every priority row, oldest action_time first, and wraps them in a SendPriority for sort
   * and getItems.
   */
  private SendPriority getSendPriorityInternal() {
    List<SendPriority.Item> result = new ArrayList<>();
    Cursor cursor = mDatabaseConnection.query(DatabaseHelper.SEND_PRIORITY_TABLE,
            SendPriority.Item.CONTENT_PROJECTION,
            null, null, null, null,
            "action_time");
    if (cursor.moveToFirst()) {
      do {
        result.add(new SendPriority.Item(cursor));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return new SendPriority(result);
  }

  /**
   * Deletes one priority row by its id; callers run it inside their send transaction.
   */
  private void removeSendPriorityItemInternal(SendPriority.Item item) {
    mDatabaseConnection.delete(DatabaseHelper.SEND_PRIORITY_TABLE, "id=?",
            new String[]{item.getId() + ""});
  }

  /**
   * Adds a priority row built by SendPriority.newHighPriority. When that returns null nothing is
   * inserted, and true is posted either way.
   */
  public void highPriorityAsync(Object data, Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<Object, Boolean>(mMainThreadHandler, consumer, data) {
      @Override
      protected void run(Handler handler, Consumer<Boolean> consumer, Object data) {
        ContentValues cv = SendPriority.newHighPriority(data);
        if (cv != null) {
          mDatabaseConnection.insert(DatabaseHelper.SEND_PRIORITY_TABLE,
                  null, cv);
        }
        handler.post(new ConsumerRunnable<>(consumer, true));
      }
    });
  }

  /**
   * The same for a failed upload: SendPriority.newFailedPriority builds the row, and true is
   * posted even when none was inserted.
   */
  private void failedPriorityAsync(Object data, Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<Object, Boolean>(mMainThreadHandler, consumer, data) {
      @Override
      protected void run(Handler handler, Consumer<Boolean> consumer, Object data) {
        ContentValues cv = SendPriority.newFailedPriority(data);
        if (cv != null) {
          mDatabaseConnection.insert(DatabaseHelper.SEND_PRIORITY_TABLE,
                  null, cv);
        }
        handler.post(new ConsumerRunnable<>(consumer, true));
      }
    });
  }

  /**
   * Refused on the main thread; an interrupt reports false.
   */
  public boolean failedPrioritySync(Object data) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new RuntimeException("Database sync method in main thread.");
    }
    final Exchanger<Boolean> exchanger = new Exchanger<>();
    failedPriorityAsync(data, new Consumer<Boolean>() {
      @Override
      public void consume(Boolean ok) {
        try {
          exchanger.exchange(ok);
        } catch (InterruptedException ignored) {
        }
      }
    });
    try {
      return exchanger.exchange(null);
    } catch (InterruptedException e) {
      return false;
    }
  }

  /**
   * Opens the yards4 database. SQLiteOpenHelper compares VERSION with the file's user_version to
   * choose between onCreate and onUpgrade.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Bumping VERSION makes SQLiteOpenHelper call onUpgrade on existing installs, which alters
     * their tables. onCreate runs only when no database file exists yet.
     */
    private final static int VERSION = 13;
    /**
     * The same file name that the restore task opens as "yards4".
     */
    private final static String DATABASE_NAME = "yards4";

    /**
     * Table names the executor tasks use for queries through these constants.
     */
    private final static String YARDS_TABLE = "yards";
    private final static String HOUSES_TABLE = "houses";
    private final static String MAPPING_TABLE = "mapping";
    private final static String YARD_OBJECTS_TABLE = "yard_objects";
    private final static String MOD_YARDS_TABLE = "mod_yards";
    private final static String MOD_YARD_OBJECTS_TABLE = "mod_yard_objects";
    private final static String IMAGES_TABLE = "images";
    private final static String MOD_HOUSES_TABLE = "mod_houses";
    private final static String ID_MAPPING_TABLE = "id_mapping";
    private final static String OBJECT_TYPE_CATEGORIES_TABLE = "object_type_categories";
    private final static String OBJECT_TYPE_ITEMS_TABLE = "object_type_items";
    private final static String LOCATIONS_TABLE = "locations";
    private final static String COUNTERS_TABLE = "counters";
    private final static String SEND_PRIORITY_TABLE = "send_priority";
    private final static String YARDS_INTERNAL_TABLE = "yards_internal";
    private final static String TERRITORY_TYPES_TABLE = "territory_types";

    /**
     * Only stores the name and version; the file is opened when getWritableDatabase is first
     * called.
     */
    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Creates every table in its current form for a new file. onUpgrade does not run afterwards,
     * so each table here must already have every column onUpgrade would add.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      // таблица типов территорий
      db.execSQL("CREATE TABLE IF NOT EXISTS " + TERRITORY_TYPES_TABLE + "("
              + "_id INTEGER NOT NULL PRIMARY KEY, "
              + "attributes TEXT NOT NULL, "
              + "class_name TEXT NOT NULL, "
              + "description TEXT NOT NULL, "
              + "contains_objects INTEGER NOT NULL"
              + ");");

      // The autoincrement id never reuses a value, which keeps the id > last filter in
      // getLocationsInternal returning only newer points.
      db.execSQL("CREATE TABLE IF NOT EXISTS " + LOCATIONS_TABLE + "("
              + "in_work INTEGER NOT NULL, "
              + "time INTEGER NOT NULL, "
              + "lat REAL NOT NULL, "
              + "lon REAL NOT NULL, "
              + "alt REAL NOT NULL, "
              + "speed REAL NOT NULL, "
              + "bearing REAL NOT NULL, "
              + "send_time INTEGER, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица изображений
      db.execSQL("CREATE TABLE IF NOT EXISTS " + IMAGES_TABLE + "("
              + "created INTEGER NOT NULL, "
              + "path TEXT NOT NULL, "
              + "remote TEXT, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица домов
      db.execSQL("CREATE TABLE IF NOT EXISTS " + HOUSES_TABLE + "("
              + "created INTEGER NOT NULL, "
              + "modified INTEGER, "
              + "oktmo INTEGER NOT NULL, "
              + "complete INTEGER NOT NULL, "
              + "address TEXT NOT NULL, "
              + "lat REAL NOT NULL, "
              + "lon REAL NOT NULL, "
              + "house_type TEXT, "
              + "house_state TEXT, "
              + "year TEXT, "
              + "total_square TEXT, "
              + "uk TEXT, "
              + "control_method TEXT, "
              + "id TEXT PRIMARY KEY NOT NULL"
              + ");");

      // таблица привязки домов к дворам
      db.execSQL("CREATE TABLE IF NOT EXISTS " + MAPPING_TABLE + "("
              + "mapping_house TEXT NOT NULL, "
              + "mapping_yard TEXT NOT NULL, "
              + "mapping_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица дворов
      db.execSQL("CREATE TABLE IF NOT EXISTS " + YARDS_TABLE + "("
              + "pictures TEXT NOT NULL, "
              + "created INTEGER NOT NULL, "
              + "modified INTEGER, "
              + "area TEXT NOT NULL, "
              + "square REAL NOT NULL, "
              + "complete INTEGER NOT NULL, "
              + "north_lat REAL, "
              + "south_lat REAL, "
              + "west_lon REAL, "
              + "east_lon REAL, "
              + "id TEXT PRIMARY KEY NOT NULL, "
              + "rightholders_json TEXT NOT NULL DEFAULT '{}', "
              + "type TEXT NOT NULL DEFAULT '"
              + "\u0414\u0432\u043e\u0440\u043e\u0432\u0430\u044f \u0442\u0435\u0440\u0440\u0438\u0442\u043e\u0440\u0438\u044f" + "', "
              + "destination TEXT NOT NULL DEFAULT '"
              + "\u0414\u0432\u043e\u0440" + "', "
              + "oktmo TEXT, "
              + "name TEXT, "
              + "json_values TEXT NOT NULL, "
              + "class_id INTEGER NOT NULL DEFAULT -1"
              + ");");

      // таблица объектов
      db.execSQL("CREATE TABLE IF NOT EXISTS " + YARD_OBJECTS_TABLE + "("
              + "created INTEGER NOT NULL, "
              + "modified INTEGER, "
              + "yard TEXT NOT NULL, "
              + "subclass INTEGER NOT NULL, "
              + "val TEXT NOT NULL, "
              + "draft BOOLEAN NOT NULL DEFAULT(0), "
              + "id TEXT PRIMARY KEY NOT NULL"
              + ");");

      // таблица изменений
      db.execSQL("CREATE TABLE IF NOT EXISTS " + MOD_HOUSES_TABLE + "("
              + "action TEXT NOT NULL, "
              + "title TEXT NOT NULL, "
              + "house_id TEXT NOT NULL, "
              + "create_time INTEGER NOT NULL, "
              + "send_time INTEGER, "
              + "clear_time INTEGER, "
              + "old_complete INTEGER NOT NULL, "
              + "mod_complete INTEGER, "
              + "old_lat REAL NOT NULL, "
              + "old_lon REAL NOT NULL, "
              + "mod_lat REAL, "
              + "mod_lon REAL, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица изменений
      db.execSQL("CREATE TABLE IF NOT EXISTS " + MOD_YARDS_TABLE + "("
              + "title TEXT NOT NULL, "
              + "yard_id TEXT NOT NULL, "
              + "action_type INTEGER NOT NULL, "
              + "create_time INTEGER NOT NULL, "
              + "sended INTEGER NOT NULL, "
              + "sended_pictures TEXT NOT NULL, "
              + "send_time INTEGER, "
              + "clear_time INTEGER, "
              + "old_pictures TEXT NOT NULL, "
              + "new_pictures TEXT NOT NULL, "
              + "old_houses_ids TEXT NOT NULL, "
              + "new_houses_ids TEXT NOT NULL, "
              + "old_area TEXT NOT NULL, "
              + "mod_area TEXT, "
              + "old_square REAL NOT NULL, "
              + "mod_square REAL, "
              + "old_complete INTEGER NOT NULL, "
              + "mod_complete INTEGER, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
              + "rightholders_json TEXT NOT NULL DEFAULT '{}', "
              + "yard_type TEXT NOT NULL DEFAULT '"
              + "\u0414\u0432\u043e\u0440\u043e\u0432\u0430\u044f \u0442\u0435\u0440\u0440\u0438\u0442\u043e\u0440\u0438\u044f" + "', "
              + "destination TEXT NOT NULL DEFAULT '"
              + "\u0414\u0432\u043e\u0440" + "', "
              + "oktmo TEXT, "
              + "name TEXT, "
              + "json_values TEXT NOT NULL DEFAULT '{}', "
              + "class_id INTEGER NOT NULL DEFAULT -1, "
              + "old_json_values TEXT NOT NULL DEFAULT '{}'"
              + ");");

      // таблица изменений
      db.execSQL("CREATE TABLE IF NOT EXISTS " + MOD_YARD_OBJECTS_TABLE + "("
              + "title TEXT NOT NULL, "
              + "yard_id TEXT NOT NULL, "
              + "yard_object_id TEXT NOT NULL, "
              + "action_type INTEGER NOT NULL, "
              + "create_time INTEGER NOT NULL, "
              + "sended INTEGER NOT NULL, "
              + "sended_pictures TEXT NOT NULL, "
              + "send_time INTEGER, "
              + "clear_time INTEGER, "
              + "original_yard_object TEXT, "
              + "object_type TEXT NOT NULL, "
              + "val TEXT NOT NULL, "
              + "is_draft BOOLEAN NOT NULL DEFAULT(0), "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица соотнесения
      db.execSQL("CREATE TABLE IF NOT EXISTS " + ID_MAPPING_TABLE + "("
              + "type INTEGER NOT NULL, "
              + "temp_item_id TEXT NOT NULL, "
              + "item_id TEXT NOT NULL, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица классов объектов
      db.execSQL("CREATE TABLE IF NOT EXISTS " + OBJECT_TYPE_CATEGORIES_TABLE + "("
              + "position INTEGER NOT NULL, "
              + "descr TEXT NOT NULL, "
              + "id INTEGER PRIMARY KEY NOT NULL"
              + ");");

      // таблица типов объектов
      db.execSQL("CREATE TABLE IF NOT EXISTS " + OBJECT_TYPE_ITEMS_TABLE + "("
              + "position INTEGER NOT NULL, "
              + "category_id INTEGER NOT NULL, "
              + "descr TEXT NOT NULL, "
              + "image BLOB, "
              + "attributes TEXT NOT NULL, "
              + "instruction TEXT, "
              + "id INTEGER PRIMARY KEY NOT NULL, "
              + "icon_slug TEXT, "
              + "outline TEXT, "
              + "fill TEXT, "
              + "line_type TEXT"
              + ");");

      // таблица счетчиков
      db.execSQL("CREATE TABLE IF NOT EXISTS " + COUNTERS_TABLE + "("
              + "name TEXT NOT NULL, "
              + "date TEXT NOT NULL, "
              + "value INTEGER NOT NULL, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица приоритетов отправки
      db.execSQL("CREATE TABLE IF NOT EXISTS " + SEND_PRIORITY_TABLE + "("
              + "item_id TEXT NOT NULL, "
              + "item_type INTEGER NOT NULL, "
              + "action_time INTEGER NOT NULL, "
              + "action_type INTEGER NOT NULL, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица состояния дворов
      db.execSQL("CREATE TABLE IF NOT EXISTS "
              + YARDS_INTERNAL_TABLE + "("
              + "complete TEXT NOT NULL, "
              + "yard_id TEXT PRIMARY KEY NOT NULL"
              + ");");
    }

        /**
         * SQLiteOpenHelper runs this inside a transaction, so a failing statement rolls back the
         * upgrade and the file keeps its old version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Exact old/new pairs cover versions 1 to 7. Each branch lists every statement needed
            // to go straight from oldVersion to newVersion, so a jump such as 1 to 7 runs only the
            // 1-to-7 branch, never 1-to-2 and 2-to-3 in a row. A target above 7 takes the matching
            // branch up to 7, and the "< N" blocks below then add the rest.
            if (oldVersion == 1 && newVersion == 2) {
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
                db.execSQL("ALTER TABLE yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN rightholders_json TEXT NOT NULL DEFAULT '{}';");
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
            } else if (oldVersion == 1 && newVersion >= 7) {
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
                db.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
            } else if (oldVersion == 2 && newVersion >= 7) {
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
            } else if (oldVersion == 3 && newVersion >= 7) {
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
            } else if (oldVersion == 4 && newVersion >= 7) {
                db.execSQL("ALTER TABLE mod_houses ADD COLUMN action TEXT NOT NULL DEFAULT 'update';");
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
                db.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
            } else if (oldVersion == 5 && newVersion >= 7) {
                db.execSQL("CREATE TABLE IF NOT EXISTS yards_internal(" +
                        "complete TEXT NOT NULL, " +
                        "yard_id TEXT PRIMARY KEY NOT NULL);");
                db.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
            } else if (oldVersion == 6 && newVersion >= 7) {
                db.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
            }
            // From here each block applies to every older version: 7 to 13 runs all six blocks, 10
            // to 13 only the last three. A version-7 file matches none of the exact branches
            // above, so only these run for it.
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE object_type_items ADD COLUMN icon_slug TEXT;");
                db.execSQL("ALTER TABLE object_type_items ADD COLUMN outline TEXT;");
                db.execSQL("ALTER TABLE object_type_items ADD COLUMN fill TEXT;");
                db.execSQL("ALTER TABLE object_type_items ADD COLUMN line_type TEXT;");
            }
            // is_draft is added NOT NULL with a 0 default, which SQLite requires for a NOT NULL
            // column, so existing edits read as non-drafts.
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE mod_yard_objects ADD COLUMN is_draft BOOLEAN NOT NULL DEFAULT(0);");
            }
            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE yard_objects ADD COLUMN draft BOOLEAN NOT NULL DEFAULT(0);");
            }
            // CREATE TABLE IF NOT EXISTS leaves an existing territory_types table as it is.
            if (oldVersion < 11) {
                db.execSQL("CREATE TABLE IF NOT EXISTS territory_types(" +
                        "_id INTEGER NOT NULL PRIMARY KEY, " +
                        "attributes TEXT NOT NULL, " +
                        "class_name TEXT NOT NULL, " +
                        "description TEXT NOT NULL, " +
                        "contains_objects INTEGER NOT NULL" +
                        ");");
            }
            // Existing rows read '{}' for json_values and -1 for class_id.
            if (oldVersion < 12) {
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN json_values TEXT NOT NULL DEFAULT '{}';");
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN class_id INTEGER NOT NULL DEFAULT -1;");
                db.execSQL("ALTER TABLE yards ADD COLUMN json_values TEXT NOT NULL DEFAULT '{}'");
                db.execSQL("ALTER TABLE yards ADD COLUMN class_id INTEGER NOT NULL DEFAULT -1;");
            }
            // Existing yard edits read '{}' for old_json_values.
            if (oldVersion < 13) {
                db.execSQL("ALTER TABLE mod_yards ADD COLUMN old_json_values TEXT NOT NULL DEFAULT '{}'");
            }
        }
  }

}
