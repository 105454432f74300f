/*
 * Drives yards through the UI: each test builds a MapJobs, which logs in, waits for the first sync
 * and centres the houses map, and stops it afterwards. Steps tap the houses map, its popups and
 * the screens they open, then check the result locally through MapJobs' database reads or on the
 * stub server through stored() and received(). Checks on the server go through MapJobs.awaitSync,
 * because an upload waits for a later background pass.
 */
package com.jalvivia.yards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.stubs.StubServer;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.main.houses.HouseDetailsFragment;
import com.jalvivia.yards.ui.main.houses.HousesFragment;
import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;
import com.jalvivia.yards.ui.main.houses.ObjectListFragment;
import com.jalvivia.yards.ui.main.houses.SelectYardFragment;
import com.jalvivia.yards.ui.main.houses.YardDetailsFragment;
import com.jalvivia.yards.ui.main.houses.YardEditFragment;
import com.jalvivia.yards.ui.main.houses.YardObjectDetailsWrapFragment;
import com.jalvivia.yards.view.map.ObjectsMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Yards added, shown, edited and deleted from the houses map, and their objects on a map. */
@RunWith(RobolectricTestRunner.class)
public class YardJobsTest {
    /**
     * The point the tests tap to hit yard 101 on the houses map, the select map and the yard's
     * preview.
     */
    private static final LatLng IN_YARD_101 = new LatLng(55.7518, 37.6122);
    /**
     * Rebuilt before each test; holds the session, activity, houses view and houses map.
     */
    private MapJobs mJobs;

    @Before
    public void setUp() throws Exception {
        mJobs = new MapJobs();
    }

    @After
    public void tearDown() throws Exception {
        mJobs.stop();
    }

    /** Taps the yard on the houses map (once drawn), then its popup. */
    private YardDetailsFragment openYardDetails() throws Exception {
        // Each poll taps again, because the yard's area may not be drawn yet when the first tap
        // lands.
        UserSession.await(() -> {
            MapJobs.tapMap(mJobs.map, IN_YARD_101);
            return mJobs.root.findViewById(R.id.popupYard).isShown();
        });
        mJobs.root.findViewById(R.id.popupYard).performClick();
        return mJobs.screen(YardDetailsFragment.class);
    }

    /**
     * A linear search of the stub server's records of that kind by their "id" field; null when
     * none matches.
     */
    private JsonObject stored(String kind, String id) {
        for (JsonObject o : mJobs.session.server.getStored(kind)) if (o.get("id").getAsString().equals(id)) return o;
        return null;
    }

    /**
     * Exact method and path match over every request the stub server recorded.
     */
    private boolean received(String method, String path) {
        for (StubServer.Received r : mJobs.session.server.getReceived()) if (r.method.equals(method) && r.path.equals(path)) return true;
        return false;
    }

    @Test
    public void addAHouseToAYard() throws Exception {
        mJobs.startWork();
        // MapJobs.house finds the house by its full address in the local database; its point is
        // where the marker stands.
        final LatLng sadovaya = MapJobs.house("г Москва, ул Садовая, д 12").getPoint();
        UserSession.await(() -> {
            // tapMarker aims 8 dp above the point, onto the pin rather than its tip.
            MapJobs.tapMarker(mJobs.map, sadovaya);
            return mJobs.root.findViewById(R.id.popupHouse).isShown();
        });
        mJobs.root.findViewById(R.id.buttonPopupHouseAddYard).performClick();
        SelectYardFragment select = mJobs.screen(SelectYardFragment.class);
        // The select screen's map is its child fragment tagged "mapFragment"; the houses map is
        // not used here.
        ExtendedMapFragment selectMap = (ExtendedMapFragment) select.getChildFragmentManager().findFragmentByTag("mapFragment");
        // The drag brings yard 101 to the middle of the select map before it is tapped.
        MapJobs.panTo(selectMap, IN_YARD_101);
        UserSession.await(() -> {
            MapJobs.tapMap(selectMap, IN_YARD_101);
            return select.getView().findViewById(R.id.viewPopup).isShown();
        });
        select.getView().findViewById(R.id.buttonPopupSelectYard).performClick();
        mJobs.screen(HousesFragment.class);

        ItemYard yard = MapJobs.yards().get(0);
        // Yard 101 already holds houses 1 and 2, so adding the house on Sadovaya gives 2 + 1 = 3.
        assertEquals(3, yard.getHouses().size());
        // The server's copy changes only after an upload pass, so the wait is stretched with
        // awaitSync's three tries.
        MapJobs.awaitSync(() -> stored("territory", "101").getAsJsonArray("houses").size() == 3);
    }

    @Test
    public void yardDetailsPagesInfoAndObjectDetails() throws Exception {
        View details = openYardDetails().getView();
        assertTrue(((TextView) details.findViewById(R.id.textTitle)).getText().toString().contains("Ленина"));
        TabLayout tabs = details.findViewById(R.id.tabLayout);
        ViewPager pages = details.findViewById(R.id.pagerYardObjects);
        assertTrue(tabs.getTabCount() > 0);
        // One pager page per tab.
        assertEquals(tabs.getTabCount(), pages.getAdapter().getCount());

        MapJobs.menu(details, R.id.yard_details_toolbar_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // The pager's first child is taken as the first page's list.
        RecyclerView firstPage = (RecyclerView) pages.getChildAt(0);
        MapJobs.row(firstPage, "").performClick();
        mJobs.screen(YardObjectDetailsWrapFragment.class);
    }

    /** A deleted yard goes to the server as a DELETE, not as an update. */
    @Test
    public void deleteAYard() throws Exception {
        mJobs.startWork();
        MapJobs.menu(openYardDetails().getView(), R.id.yard_details_toolbar_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mJobs.screen(HousesFragment.class);
        // Only a DELETE of the yard must reach the server; the stored record then carries a
        // non-null "deleted" field and no PATCH was sent.
        MapJobs.awaitSync(() -> received("DELETE", "/api/territory/101/"));
        JsonElement deleted = stored("territory", "101").get("deleted");
        assertFalse(deleted == null || deleted.isJsonNull());
        assertFalse(received("PATCH", "/api/territory/101/"));
    }

    /** The edit screen of a yard, from its row's menu on its house's details. */
    private YardEditFragment openYardEdit() throws Exception {
        // The row's menu button opens a popup list; item position 1 is the entry that opens the
        // edit screen.
        YardObjectJobsTest.row(mJobs.screen(HouseDetailsFragment.class).getView().findViewById(R.id.recyclerYards), 0)
                .findViewById(R.id.buttonMenu).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
        return mJobs.screen(YardEditFragment.class);
    }

    /**
     * A yard edited from its row's menu on its house's details (the edit screen from the yard's details is
     * RightholderJobTest's) goes to the server under the name typed, and a house taken out of it stays listed; a screen
     * left before its area editor opens stays closed. One photo a class: FileProvider keeps its first root.
     */
    @Test
    public void editAYard() throws Exception {
        YardObjectJobsTest.installCamera(mJobs.activity);
        mJobs.startWork();
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_page);
        YardObjectJobsTest.row(mJobs.root.findViewById(R.id.recyclerHouses), 0).findViewById(R.id.buttonDetails).performClick();
        // This first edit screen is left at once: the area button is pressed, then back is pressed
        // before the area editor shows.
        YardEditFragment left = openYardEdit();
        left.getView().findViewById(R.id.buttonArea).performClick();
        mJobs.activity.onBackPressed();
        // Runs the pending back transaction now, so the stale screen is gone before the edit
        // screen is opened again.
        left.getFragmentManager().executePendingTransactions();
        View edit = openYardEdit().getView();
        ((EditText) edit.findViewById(R.id.inputNameString)).setText("Двор у школы");
        // Ленина 3 is taken out of the yard; it stays on the houses list, without yards.
        MapJobs.row(edit.findViewById(R.id.recyclerHouses), "Ленина, д 3").findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The photo is taken on the same edit view as the name and house changes, before moving
        // on.
        YardObjectJobsTest.takePhoto(mJobs.session, mJobs.activity, edit);
        edit.findViewById(R.id.buttonNext).performClick();
        // Saving on the object list is what finally sends the yard.
        mJobs.screen(ObjectListFragment.class).getView().findViewById(R.id.buttonSave).performClick();
        // Returns the body of the yard's PATCH once it reaches the server, so its fields can be
        // checked.
        JsonObject patch = MapJobs.awaitSync(() -> {
            for (StubServer.Received r : mJobs.session.server.getReceived()) if (r.method.equals("PATCH") && r.path.equals("/api/territory/101/")) return r.body;
            return null;
        });
        assertEquals("Двор у школы", patch.get("naimenovanie-territorii").getAsString());
        for (int screen = 0; screen < 3; screen++) mJobs.activity.onBackPressed(); // the objects, the edit and the details
        RecyclerView houses = mJobs.screen(HousesFragment.class).getView().findViewById(R.id.recyclerHouses);
        // The yards button is GONE for a house with no yards; the change shows only after a sync
        // pass, hence awaitSync.
        MapJobs.awaitSync(() -> MapJobs.row(houses, "Ленина, д 3").findViewById(R.id.buttonYards).getVisibility() == View.GONE);
    }

    @Test
    public void aYardsObjectsOnAMap() throws Exception {
        YardDetailsFragment details = openYardDetails();
        Fragment preview = details.getChildFragmentManager().findFragmentByTag("mapFragment");
        // A tap on the details screen's preview map opens the full objects map.
        MapJobs.tapMap(preview, IN_YARD_101);
        // The bench's marker, the lawn's area and the hedge's line each open their object.
        for (LatLng at : new LatLng[] {new LatLng(55.7509, 37.6108), new LatLng(55.75125, 37.6114), new LatLng(55.7506, 37.61125)}) {
            // Fetched anew on each round, since going back from an object returns to a resumed
            // objects map.
            ObjectsMapFragment objects = mJobs.screen(ObjectsMapFragment.class);
            // Taps repeat until an object's edit screen is resumed, because the shapes may not be
            // drawn on the first tap.
            UserSession.await(() -> {
                MapJobs.tapMap(objects, at);
                return mJobs.now(ObjectEditFragment.class) != null;
            });
            // Back from the edit screen returns to the objects map for the next point.
            RightholderJobTest.back(mJobs.now(ObjectEditFragment.class).getView().findViewById(R.id.toolbar));
        }
    }
}
