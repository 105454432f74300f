package com.jalvivia.yards.data.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.jalvivia.yards.BackgroundService;
import com.jalvivia.yards.UserSession;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.ModYardObject;
import com.jalvivia.yards.data.MutableYardObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The database rules the jobs rest on, through Database's async methods as the app calls them: the sync stores a
 * yard with its houses and objects and the app reads them back; a changed object is Saved until it is sent; a new
 * draft reads back as a draft; a file from an older version is upgraded to the schema the app reads.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The yard "101" that the sync stores. Every test reads it, and its houses and objects are
     * checked against ids "1", "2" and "501" to "503".
     */
    private static final ObjectId YARD = new ObjectId(ObjectId.Type.Yard, "101");

    private UserSession session;

    @Before
    public void setUp() throws Exception {
        session = UserSession.start();
        session.logIn();
        // The host runs the sync service that MainActivity starts; it stores the server's houses, yards and objects.
        session.startService();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void syncedYardIsReadBackWithItsHousesAndObjects() throws Exception {
        // yard() returns only once the sync has stored the yard, because get() keeps asking until
        // the answer is not null.
        ItemYard yard = yard();
        List<String> houses = new ArrayList<>();
        for (ItemHouse house : yard.getHouses()) houses.add(house.getId());
        // Sorted so that only the set of ids is compared, not the order the database returns them
        // in.
        Collections.sort(houses);
        assertEquals(Arrays.asList("1", "2"), houses);

        List<String> objects = new ArrayList<>();
        for (ItemYardObject object : objects(YARD)) objects.add(object.getId().getId());
        Collections.sort(objects);
        assertEquals(Arrays.asList("501", "502", "503"), objects);
    }

    @Test
    public void changedObjectIsSavedUntilSentThenCompleted() throws Exception {
        final ItemYard yard = yard();
        ItemYardObject bench = null;
        // Picks object 501. The edit below is built from it.
        for (ItemYardObject object : objects(YARD)) if ("501".equals(object.getId().getId())) bench = object;
        // With the service stopped nothing sends the edit, so its status can still be Saved when
        // it is checked below.
        session.stopService();

        // As ObjectEditFragment saves an edit.
        final MutableYardObject edit = new MutableYardObject(bench);
        for (AttributeType attribute : edit.getEditableAttributes()) {
            // Only the "nazvanie" attribute is changed. The cast relies on that attribute being an
            // Attribute.Text.
            if ("nazvanie".equals(attribute.getFieldName())) ((Attribute.Text) attribute).setValue(edit, "Скамейка у подъезда 2");
        }
        // addModYardObjectAsync answers true once the changed object is stored.
        assertEquals(true, get(new Query<Boolean>() {
            @Override
            void run(Database.Consumer<Boolean> consumer) {
                Database.getInstance().addModYardObjectAsync(new ModYardObject(edit, yard), consumer);
            }
        }));
        assertEquals(Database.SendStatus.Saved, status(bench.getId()));

        // The sync service sends it.
        session.service = Robolectric.buildService(BackgroundService.class).create();
        final ObjectId id = bench.getId();
        // Each round makes a new status query, so a change from Saved to Completed is seen once it
        // is stored.
        UserSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status(id) == Database.SendStatus.Completed;
            }
        });
    }

    @Test
    public void newObjectSavedAsDraftIsReadBackAsDraft() throws Exception {
        final ItemYard yard = yard();
        ItemYardObject bench = objects(YARD).get(0);
        // Stopped so that the draft is read back before any sync could touch it.
        session.stopService();

        // As ObjectEditFragment saves a new object with "draft" ticked; it is not sent yet.
        final MutableYardObject added = new MutableYardObject(bench.getObjectType());
        added.setIsDraft(true);
        assertEquals(true, get(new Query<Boolean>() {
            @Override
            void run(Database.Consumer<Boolean> consumer) {
                Database.getInstance().addModYardObjectAsync(new ModYardObject(added, yard), consumer);
            }
        }));
        ItemYardObject stored = null;
        // The stored copy is matched by the id the MutableYardObject holds. That id must equal the
        // one it is stored under.
        for (ItemYardObject object : objects(YARD)) if (added.getId().equals(object.getId())) stored = object;
        assertEquals(true, stored.isDraft());
    }

    @Test
    public void yardsStoredBeforeVersion7AreReadAfterTheUpgrade() throws Exception {
        // Reading the yard first makes sure the sync has created "yards4" and stored the yard
        // before its columns are dropped.
        yard();
        session.stopService();

        // The file as version 6 of the app left it: without the columns that versions 7 to 13 add.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("yards4").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String column : new String[]{"yards oktmo", "yards name", "yards json_values", "yards class_id",
                "mod_yards oktmo", "mod_yards name", "mod_yards json_values", "mod_yards class_id", "mod_yards old_json_values",
                "object_type_items icon_slug", "object_type_items outline", "object_type_items fill",
                "object_type_items line_type", "mod_yard_objects is_draft", "yard_objects draft"}) {
            // Each entry is "table column". Replacing the space gives, for example, "ALTER TABLE
            // yards DROP COLUMN oktmo".
            file.execSQL("ALTER TABLE " + column.replace(" ", " DROP COLUMN "));
        }
        // Version 6 makes the next open run every upgrade step from 6 on. The file is closed so
        // that the app can open it.
        file.setVersion(6);
        file.close();

        // The updated app opens it.
        Field instance = Database.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clears Database's static mInstance, so the dropped-column file is read by a Database
        // this test has not already opened.
        instance.set(null, null);
        // The yard stored before the downgrade keeps its id after the upgrade.
        assertEquals(YARD, yard().getId());
    }

    private ItemYard yard() throws Exception {
        return get(new Query<ItemYard>() {
            @Override
            void run(Database.Consumer<ItemYard> consumer) {
                Database.getInstance().getYardAsync(YARD, consumer);
            }
        });
    }

    private List<ItemYardObject> objects(final ObjectId yard) throws Exception {
        return get(new Query<List<ItemYardObject>>() {
            @Override
            void run(Database.Consumer<List<ItemYardObject>> consumer) {
                Database.getInstance().getYardObjectsAsync(yard, consumer);
            }
        });
    }

    private Database.SendStatus status(final ObjectId id) throws Exception {
        return get(new Query<Database.SendStatus>() {
            @Override
            void run(Database.Consumer<Database.SendStatus> consumer) {
                Database.getInstance().getSendStatusAsync(id, consumer);
            }
        });
    }

    /** One async call of Database; get() repeats it, idling the main looper, until the sync has stored a non-empty answer. */
    private abstract static class Query<T> {
        abstract void run(Database.Consumer<T> consumer);
    }

    /**
     * answers collects every callback, including late ones. A round returns the latest answer if
     * it has content. Otherwise it starts another query and returns null, so await tries again. An
     * answer is therefore picked up in a round after the one that asked for it.
     */
    private static <T> T get(final Query<T> query) throws Exception {
        final List<T> answers = new ArrayList<>();
        return UserSession.await(new Callable<T>() {
            @Override
            public T call() {
                // Only the latest answer counts. An empty list delivered before the sync stored
                // data is passed over.
                if (!answers.isEmpty() && !isEmpty(answers.get(answers.size() - 1))) return answers.get(answers.size() - 1);
                query.run(new Database.Consumer<T>() {
                    @Override
                    public void consume(T element) {
                        answers.add(element);
                    }
                });
                return null;
            }
        });
    }

    private static boolean isEmpty(Object answer) {
        // Null and an empty list both mean "not yet". get() therefore never returns an empty list,
        // and a query whose true answer is empty keeps being repeated.
        return answer == null || answer instanceof List && ((List<?>) answer).isEmpty();
    }
}
