package com.jalvivia.yards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.ui.main.MainActivity;
import com.jalvivia.yards.ui.main.houses.HouseDetailsFragment;
import com.jalvivia.yards.ui.main.houses.HousesFragment;
import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;
import com.jalvivia.yards.ui.main.houses.ObjectListFragment;
import com.jalvivia.yards.ui.main.houses.TerritoryEditFragment;
import com.jalvivia.yards.ui.main.houses.YardDetailsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** A yard's objects, added, edited and deleted with their attributes, geometry and photos. */
public class YardObjectJobsTest extends LoggedInJobs {

    /**
     * The database answers on a callback; an empty list is non-null and so is returned as it is.
     */
    static List<ItemYardObject> yardObjects(String yardId) throws Exception {
        final AtomicReference<List<ItemYardObject>> result = new AtomicReference<>();
        Database.getInstance().getYardObjectsAsync(ObjectId.fromString(ObjectId.Type.Yard, yardId), result::set);
        return UserSession.await(result::get);
    }

    /** The resumed fragment of the given class, anywhere in the activity's fragment tree. */
    static <T extends Fragment> T shown(Activity a, Class<T> type) throws Exception {
        // Waits until a fragment of that class is resumed, not just added.
        return UserSession.await(() -> find(((MainActivity) a).getSupportFragmentManager(), type));
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            // The support manager's fragment list can hold null entries.
            if (f == null) continue;
            // Depth first, with a parent checked before its children; a fragment paused behind
            // another is passed over.
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    static void menu(Fragment f, int itemId) {
        Toolbar toolbar = f.getView().findViewById(R.id.toolbar);
        // Runs the item as a tap on it would.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    static View row(View list, int position) throws Exception {
        RecyclerView recycler = (RecyclerView) list;
        return UserSession.await(() -> {
            // The holder is null until that position is laid out and bound, so the lookup is
            // retried.
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    /** Answers the camera intent the app started as a camera app would: a picture where EXTRA_OUTPUT points, then RESULT_OK. */
    static void answerCamera(UserSession s, MainActivity a) throws Exception {
        // Each other started activity this meets is consumed and dropped.
        ShadowActivity.IntentForResult request = UserSession.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            return next != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction()) ? next : null;
        });
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app goes to the background while the camera app is in front, as on a device.
        s.controller.pause().stop();
        // The FileProvider path names the app's external Pictures folder.
        java.io.File file = new java.io.File(a.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            // An 8 x 8 PNG, enough to give the picture file a non-zero size.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Empty result data, as from a camera app that was given EXTRA_OUTPUT.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        s.controller.restart().resume();
    }

    /** A camera app the camera intent resolves to, and storage mounted for its pictures. */
    static void installCamera(Activity a) {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A made-up component; it only has to match the capture intent.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** The user's way to a yard's object list: the yard's edit screen, a yard photo, next. */
    static ObjectListFragment openObjectList(UserSession s, MainActivity a) throws Exception {
        return next(s, a, openYardEdit(a));
    }

    /** A yard photo taken on the yard's edit screen (the save asks for one), then next to its object list. */
    static ObjectListFragment next(UserSession s, MainActivity a, TerritoryEditFragment edit) throws Exception {
        takePhoto(s, a, attribute(edit, "Фото"));
        edit.getView().findViewById(R.id.buttonNextYO).performClick();
        return shown(a, ObjectListFragment.class);
    }

    /** The user's way to a yard's edit screen: start work, houses as a list, a house, its yard, edit. */
    static TerritoryEditFragment openYardEdit(MainActivity a) throws Exception {
        installCamera(a);
        // Work is started first, as the houses screen below requires.
        a.findViewById(R.id.buttonStartStop).performClick();
        HousesFragment houses = shown(a, HousesFragment.class);
        menu(houses, R.id.houses_toolbar_page);
        row(houses.getView().findViewById(R.id.recyclerHouses), 0).findViewById(R.id.buttonDetails).performClick();
        HouseDetailsFragment house = shown(a, HouseDetailsFragment.class);
        // Yard 101 is expected as the first house's first yard.
        row(house.getView().findViewById(R.id.recyclerYards), 0).performClick();
        YardDetailsFragment yard = shown(a, YardDetailsFragment.class);
        menu(yard, R.id.yard_details_toolbar_edit);
        return shown(a, TerritoryEditFragment.class);
    }

    /** The attribute row whose name reads as given, scrolled into view. */
    static View attribute(Fragment f, String name) throws Exception {
        RecyclerView recycler = f.getView().findViewById(R.id.recyclerAttributes);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to first, because the RecyclerView binds only the rows in
            // view.
            recycler.scrollToPosition(i);
            View row = row(recycler, i);
            // Exact match, including a trailing " *".
            if (name.contentEquals(((android.widget.TextView) row.findViewById(R.id.textName)).getText())) return row;
        }
        throw new AssertionError("no attribute " + name);
    }

    /** Taps the add cell of a photo attribute and answers the camera. */
    static void takePhoto(UserSession s, MainActivity a, View photoAttribute) throws Exception {
        RecyclerView photos = photoAttribute.findViewById(R.id.recyclerPhotos);
        // The add cell is the last cell of the photo list.
        row(photos, photos.getAdapter().getItemCount() - 1).findViewById(R.id.buttonAddPhoto).performClick();
        answerCamera(s, a);
    }

    /** The yard's photo taken with the camera opens its object list, and the photo reaches the server; a photo added to the bench from that list shows on the bench's row of the yard details. */
    @Test
    public void objectListAfterYardPhoto() throws Exception {
        ObjectListFragment list = openObjectList(s, a);
        android.support.design.widget.TabLayout tabs = list.getView().findViewById(R.id.tabLayout);
        // The object list shows two tabs.
        assertEquals(2, tabs.getTabCount());
        com.google.gson.JsonObject picture = UserSession.await(() -> {
            for (com.google.gson.JsonObject p : s.server.getPictures()) {
                // The yard's photo is linked to the territory by "hty" and "hty_id".
                if (p.get("hty").getAsString().equals("territory") && p.get("hty_id").getAsString().equals("101")) return p;
            }
            return null;
        });
        // The upload must carry the picture's bytes, not only its record.
        assertTrue(s.server.getPictureBytes(picture.get("id").getAsLong()).length > 0);

        row(list.getView().findViewById(R.id.recyclerView), 0).performClick();
        ObjectEditFragment edit = shown(a, ObjectEditFragment.class);
        takePhoto(s, a, attribute(edit, "Фото"));
        edit.getView().findViewById(R.id.buttonSave).performClick();
        // The list took the place of the yard's edit screen: back goes to the yard's details.
        shown(a, ObjectListFragment.class);
        a.onBackPressed();
        View details = shown(a, YardDetailsFragment.class).getView();
        RecyclerView benches = (RecyclerView) ((ViewPager) details.findViewById(R.id.pagerYardObjects)).getChildAt(0);
        // The bench's row shows a count of one photo.
        assertEquals("1", ((TextView) row(benches, 0).findViewById(R.id.textPhoto)).getText().toString());
    }
}
