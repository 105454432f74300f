/*
 * Drives a yard's object list and its edit screens through Robolectric, for yard object tests
 * built on this class. Before each test the list is opened as the user reaches it and kept in
 * list, together with the session s and activity a from the superclass. A test usually calls add
 * to get an ObjectEditFragment, fills attributes with draw, pick or answerFilePicker, and then
 * calls save, which refreshes list. Lookups such as page, named and received read the resulting
 * state back from the fragments, the database and the stub server.
 */
package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.attribute;
import static com.jalvivia.yards.YardObjectJobsTest.openObjectList;
import static com.jalvivia.yards.YardObjectJobsTest.row;
import static com.jalvivia.yards.YardObjectJobsTest.shown;
import static com.jalvivia.yards.YardObjectJobsTest.yardObjects;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.stubs.StubServer;
import com.jalvivia.yards.ui.main.MainActivity;
import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;
import com.jalvivia.yards.ui.main.houses.ObjectListFragment;
import com.jalvivia.yards.ui.main.houses.ObjectListPageFragment;
import com.jalvivia.yards.ui.main.houses.SelectObjectTypeFragment;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** What the yard object tests share: a yard's object list opened as the user opens it, and the steps on it. One test a class: the app keeps its singletons in statics. */
public abstract class YardObjectEditJobs extends LoggedInJobs {
    /**
     * Replaced by save, because a newly resumed list fragment is shown after each save; page(int)
     * reads its pages from whichever list is current.
     */
    ObjectListFragment list;

    @Before
    public void openList() throws Exception {
        list = openObjectList(s, a);
    }

    /** Opens the geometry attribute's map editor, long-presses two spots (three: a triangle) on the map and confirms. */
    static void draw(MainActivity a, Fragment edit, String name, Class<? extends Fragment> editorType, int spots) throws Exception {
        attribute(edit, name).findViewById(R.id.viewMultivalue).performClick();
        Fragment editor = shown(a, editorType);
        // Polls until the editor's child fragment tagged "mapFragment" has a laid-out view,
        // because the touch coordinates below are computed from its width and height.
        View map = UserSession.await(() -> {
            View v = editor.getChildFragmentManager().findFragmentByTag("mapFragment").getView();
            return v != null && v.getWidth() > 0 ? v : null;
        });
        // The first two points are 80 px left and right of the centre on one row: on a map 1080 px
        // wide they fall at x = 460 and x = 620.
        longPress(map, map.getWidth() / 2f - 80, map.getHeight() / 2f);
        longPress(map, map.getWidth() / 2f + 80, map.getHeight() / 2f);
        // Any spots value other than 3 gives just the two points; 3 adds one 80 px below the
        // centre.
        if (spots == 3) longPress(map, map.getWidth() / 2f, map.getHeight() / 2f + 80);
        editor.getView().findViewById(R.id.buttonConfirm).performClick();
        // Waits until the edit screen is resumed again after the editor closes.
        shown(a, edit.getClass());
    }

    static void longPress(View view, float x, float y) {
        // Both events share this down time, so the view sees one gesture.
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the main looper past the long-press timeout plus the tap timeout, with a 50 ms
        // margin, so the long-press callback runs before ACTION_UP arrives.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
                android.view.ViewConfiguration.getLongPressTimeout() + android.view.ViewConfiguration.getTapTimeout() + 50));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the up event posted.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks the item at the given position of the list dialog shown. */
    static void pick(int position) {
        // A cast failure here means the latest dialog is not an AlertDialog.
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
        // Sends the captured request intent back with the result, so the result is routed to the
        // component that asked for it.
        android.content.Intent request = org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(a).receiveResult(request, android.app.Activity.RESULT_OK, new android.content.Intent().setData(document));
    }

    /** Toolbar add, then the object type of the given name. */
    ObjectEditFragment add(String type) throws Exception {
        YardObjectJobsTest.menu(list, R.id.yard_edit_objects_toolbar_add);
        SelectObjectTypeFragment select = shown(a, SelectObjectTypeFragment.class);
        android.support.v7.widget.RecyclerView categories = select.getView().findViewById(R.id.recyclerCategories);
        // Only the first two category rows are searched.
        for (int c = 0; c < 2; c++) {
            android.support.v7.widget.RecyclerView items = row(categories, c).findViewById(R.id.recyclerItems);
            for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
                View item = row(items, i);
                // Matches the type followed by a space as a prefix: "Bench" matches "Bench 12" but
                // not "Benches" or a bare "Bench".
                if (((android.widget.TextView) item.findViewById(R.id.textTitle)).getText().toString().startsWith(type + " ")) {
                    item.performClick();
                    return shown(a, ObjectEditFragment.class);
                }
            }
        }
        // Reached when no item in either category starts with the type name.
        throw new AssertionError("no type " + type);
    }

    void save(ObjectEditFragment edit) throws Exception {
        edit.getView().findViewById(R.id.buttonSave).performClick();
        // Saving returns to a newly resumed list fragment, so the field is reassigned.
        list = shown(a, ObjectListFragment.class);
    }

    ObjectListPageFragment page(int index) {
        return page(list, index);
    }

    /**
     * The index counts only ObjectListPageFragment children, in the order the child fragment
     * manager lists them; index 1 is the second page fragment, even if other fragments come
     * between.
     */
    static ObjectListPageFragment page(ObjectListFragment list, int index) {
        int i = 0;
        for (Fragment f : list.getChildFragmentManager().getFragments()) {
            if (f instanceof ObjectListPageFragment && i++ == index) return (ObjectListPageFragment) f;
        }
        throw new AssertionError("no page " + index);
    }

    /**
     * Reads yard "101" from the database and returns the first object whose toString contains the
     * name, or null if none does.
     */
    static ItemYardObject named(String name) throws Exception {
        for (ItemYardObject o : yardObjects("101")) {
            if (o.toString().contains(name)) return o;
        }
        return null;
    }

    /**
     * Polls the stub server's recorded requests until one matches both method and path exactly,
     * then returns the first such match.
     */
    StubServer.Received received(String method, String path) throws Exception {
        return UserSession.await(() -> {
            for (StubServer.Received r : s.server.getReceived()) {
                if (r.method.equals(method) && r.path.equals(path)) return r;
            }
            return null;
        });
    }
}
