package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.attribute;
import static com.jalvivia.yards.YardObjectJobsTest.logInAndSync;
import static com.jalvivia.yards.YardObjectJobsTest.openObjectList;
import static com.jalvivia.yards.YardObjectJobsTest.row;
import static com.jalvivia.yards.YardObjectJobsTest.shown;
import static com.jalvivia.yards.YardObjectJobsTest.yardObjects;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.stubs.StubServer;
import com.jalvivia.yards.ui.main.MainActivity;
import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;
import com.jalvivia.yards.ui.main.houses.ObjectListFragment;
import com.jalvivia.yards.ui.main.houses.ObjectListPageFragment;
import com.jalvivia.yards.ui.main.houses.SelectObjectTypeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Jobs 21-24 from a yard's object list: completed flags, add/edit/delete an object, its attributes and geometry. */
@RunWith(RobolectricTestRunner.class)
public class YardObjectEditJobsTest {
    UserSession s;
    MainActivity a;
    ObjectListFragment list;

    @Before
    public void openList() throws Exception {
        s = UserSession.start();
        a = logInAndSync(s);
        list = openObjectList(s, a);
    }

    @After
    public void stop() {
        YardObjectJobsTest.stopService();
        s.stop();
    }

    /** Job 21: both categories ticked as completed and saved: the yard is stored and sent as complete. */
    @Test
    public void completedFlagsSaved() throws Exception {
        View save = list.getView().findViewById(R.id.buttonSave);
        assertEquals(View.GONE, save.getVisibility());
        page(0).getView().findViewById(R.id.checkBoxNoYardObjects).performClick();
        page(1).getView().findViewById(R.id.checkBoxNoYardObjects).performClick();
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        UserSession.await(() -> save.getVisibility() == View.GONE);
        UserSession.await(() -> {
            for (JsonObject t : s.server.getStored("territory")) {
                if (t.get("id").getAsString().equals("101")) return t.get("complete").getAsBoolean();
            }
            return false;
        });
        final java.util.concurrent.atomic.AtomicReference<com.jalvivia.yards.data.ItemYard> yard = new java.util.concurrent.atomic.AtomicReference<>();
        com.jalvivia.yards.data.database.Database.getInstance().getYardAsync(
                com.jalvivia.yards.data.database.ObjectId.fromString(com.jalvivia.yards.data.database.ObjectId.Type.Yard, "101"), yard::set);
        assertTrue(UserSession.await(yard::get).isAllComplete());
    }

    /** Job 22: an added bench is posted, its edit patched, its deletion sent; the database follows each. */
    @Test
    public void addEditDeleteObject() throws Exception {
        ObjectEditFragment edit = add("Урна");
        ((EditText) attribute(edit, "Название").findViewById(R.id.editText)).setText("Урна у входа");
        save(edit);
        JsonObject posted = received("POST", "/api/yardobject/").body;
        assertEquals("Урна у входа", posted.get("nazvanie").getAsString());
        String id = UserSession.await(() -> named("Урна у входа").getId().getServerId());

        row(page(0).getView().findViewById(R.id.recyclerView), 0).performClick();
        edit = shown(a, ObjectEditFragment.class);
        ((EditText) attribute(edit, "Название").findViewById(R.id.editText)).setText("Урна у ворот");
        save(edit);
        assertEquals("Урна у ворот", received("PATCH", "/api/yardobject/" + id + "/").body.get("nazvanie").getAsString());
        UserSession.await(() -> named("Урна у ворот"));

        row(page(0).getView().findViewById(R.id.recyclerView), 0).findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        received("DELETE", "/api/yardobject/" + id + "/");
        UserSession.await(() -> yardObjects("101").size() == 3 && named("Урна у ворот") == null);
    }

    /** Job 23: a bench with each kind of attribute filled as a user fills it is posted with those values. */
    @Test
    public void attributesOfEachKindSent() throws Exception {
        ObjectEditFragment edit = add("Скамейка");
        ((EditText) attribute(edit, "Название *").findViewById(R.id.editText)).setText("Скамейка у качелей");
        attribute(edit, "Количество").findViewById(R.id.buttonQuantityPlus).performClick();
        ((EditText) attribute(edit, "Длина").findViewById(R.id.editDecimal)).setText("2.5");
        attribute(edit, "Материал").findViewById(R.id.viewMultivalue).performClick();
        pick(1);
        attribute(edit, "Цвет").findViewById(R.id.imageText).performClick();
        pick(1);
        attribute(edit, "Исправна").findViewById(R.id.checkBool).performClick();
        attribute(edit, "Дата установки").findViewById(R.id.viewMultivalue).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2020, 4, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answerFilePicker(attribute(edit, "Паспорт изделия"), android.net.Uri.parse("content://docs/passport.pdf"));
        YardObjectJobsTest.takePhoto(s, a, attribute(edit, "Фото"));
        save(edit);

        JsonObject posted = received("POST", "/api/yardobject/").body;
        assertEquals("Скамейка у качелей", posted.get("nazvanie").getAsString());
        assertEquals(2, posted.get("kolichestvo").getAsInt());
        assertEquals(2.5, posted.get("dlina").getAsDouble(), 0);
        assertEquals("metall", posted.get("material").getAsString());
        assertEquals("Коричневый", posted.get("cvet").getAsString());
        assertTrue(posted.get("ispravna").getAsBoolean());
        assertEquals("15.05.2020", posted.get("data-ustanovki").getAsString());
        assertEquals("content://docs/passport.pdf", posted.get("dokument").getAsString());
        UserSession.await(() -> {
            for (JsonObject p : s.server.getPictures()) {
                if (p.get("hty").getAsString().equals("yardobject") && p.get("hty_field").getAsString().equals("foto")) return true;
            }
            return false;
        });
    }

    /** Job 24: a bin's two points (multipoint editor) and a hedge's line (line editor), drawn by long presses, are posted. */
    @Test
    public void geometryDrawnAndSent() throws Exception {
        ObjectEditFragment edit = add("Урна");
        ((EditText) attribute(edit, "Название").findViewById(R.id.editText)).setText("Урна на карте");
        draw(edit, "Расположение", com.jalvivia.yards.ui.main.houses.EditMultipointFragment.class);
        save(edit);
        JsonObject point = received("POST", "/api/yardobject/").body.getAsJsonObject("raspolozhenie-obekta");
        assertEquals(2, point.getAsJsonArray("coordinates").size());

        edit = add("Живая изгородь");
        draw(edit, "Линия", com.jalvivia.yards.ui.main.houses.EditLineFragment.class);
        save(edit);
        JsonObject line = UserSession.await(() -> {
            for (StubServer.Received r : s.server.getReceived()) {
                if (r.method.equals("POST") && r.body != null && r.body.has("liniya")) return r.body.getAsJsonObject("liniya");
            }
            return null;
        });
        assertEquals("LineString", line.get("type").getAsString());
        assertEquals(2, line.getAsJsonArray("coordinates").size());
    }

    /** Opens the geometry attribute's map editor, long-presses two spots on the map and confirms. */
    void draw(ObjectEditFragment edit, String name, Class<? extends Fragment> editorType) throws Exception {
        attribute(edit, name).findViewById(R.id.viewMultivalue).performClick();
        Fragment editor = shown(a, editorType);
        View map = UserSession.await(() -> {
            View v = editor.getChildFragmentManager().findFragmentByTag("mapFragment").getView();
            return v != null && v.getWidth() > 0 ? v : null;
        });
        longPress(map, map.getWidth() / 2f - 80, map.getHeight() / 2f);
        longPress(map, map.getWidth() / 2f + 80, map.getHeight() / 2f);
        editor.getView().findViewById(R.id.buttonConfirm).performClick();
        shown(a, ObjectEditFragment.class);
    }

    static void longPress(View view, float x, float y) {
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
                android.view.ViewConfiguration.getLongPressTimeout() + android.view.ViewConfiguration.getTapTimeout() + 50));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks the item at the given position of the list dialog shown. */
    static void pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        org.robolectric.Shadows.shadowOf(dialog.getListView()).performItemClick(position);
    }

    /** A document picker the file intent resolves to; taps the file row and answers with the given document. */
    void answerFilePicker(View fileAttribute, android.net.Uri document) throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_GET_CONTENT);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        android.content.ComponentName picker = new android.content.ComponentName("com.example.documents", "com.example.documents.Pick");
        org.robolectric.Shadows.shadowOf(a.getPackageManager()).addActivityIfNotPresent(picker);
        org.robolectric.Shadows.shadowOf(a.getPackageManager()).addIntentFilterForActivity(picker, filter);
        fileAttribute.findViewById(R.id.textFile).performClick();
        android.content.Intent request = org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(a).receiveResult(request, android.app.Activity.RESULT_OK, new android.content.Intent().setData(document));
    }

    /** Toolbar add, then the object type of the given name. */
    ObjectEditFragment add(String type) throws Exception {
        YardObjectJobsTest.menu(list, R.id.yard_edit_objects_toolbar_add);
        SelectObjectTypeFragment select = shown(a, SelectObjectTypeFragment.class);
        android.support.v7.widget.RecyclerView categories = select.getView().findViewById(R.id.recyclerCategories);
        for (int c = 0; c < 2; c++) {
            android.support.v7.widget.RecyclerView items = row(categories, c).findViewById(R.id.recyclerItems);
            for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
                View item = row(items, i);
                if (((android.widget.TextView) item.findViewById(R.id.textTitle)).getText().toString().startsWith(type + " ")) {
                    item.performClick();
                    return shown(a, ObjectEditFragment.class);
                }
            }
        }
        throw new AssertionError("no type " + type);
    }

    void save(ObjectEditFragment edit) throws Exception {
        edit.getView().findViewById(R.id.buttonSave).performClick();
        list = shown(a, ObjectListFragment.class);
    }

    ObjectListPageFragment page(int index) {
        int i = 0;
        for (Fragment f : list.getChildFragmentManager().getFragments()) {
            if (f instanceof ObjectListPageFragment && i++ == index) return (ObjectListPageFragment) f;
        }
        throw new AssertionError("no page " + index);
    }

    static ItemYardObject named(String name) throws Exception {
        for (ItemYardObject o : yardObjects("101")) {
            if (o.toString().contains(name)) return o;
        }
        return null;
    }

    StubServer.Received received(String method, String path) throws Exception {
        return UserSession.await(() -> {
            for (StubServer.Received r : s.server.getReceived()) {
                if (r.method.equals(method) && r.path.equals(path)) return r;
            }
            return null;
        });
    }
}
