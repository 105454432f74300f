package com.jalvivia.yards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.main.houses.HousesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapAndHousesJobsTest {
    private MapJobs mJobs;
    private View mRoot;
    private ExtendedMapFragment mMap;

    /** Logged in and synced, on the houses map centred on the user's houses ("show all"). */
    @Before
    public void setUp() throws Exception {
        mJobs = new MapJobs();
        mRoot = mJobs.screen(HousesFragment.class).getView();
        mMap = mJobs.screen(ExtendedMapFragment.class);
        MapJobs.menu(mRoot, R.id.houses_toolbar_center_map);
    }

    @After
    public void tearDown() {
        mJobs.stop();
    }

    private String text(int id) {
        return ((TextView) mRoot.findViewById(id)).getText().toString();
    }

    /** Taps the house's marker (once the markers are drawn) until its popup shows. */
    private void openHousePopup(String address) throws Exception {
        final ItemHouse house = MapJobs.house(address);
        UserSession.await(() -> {
            MapJobs.tapMarker(mMap, house.getPoint());
            return mRoot.findViewById(R.id.popupHouse).isShown();
        });
    }

    @Test
    public void browseHousesAndYardsOnTheMap() throws Exception {
        UserSession.await(() -> {
            MapJobs.tapMap(mMap, new LatLng(55.7518, 37.6122));
            return mRoot.findViewById(R.id.popupYard).isShown();
        });
        assertTrue(text(R.id.textPopupYardTitle).contains("Ленина"));

        openHousePopup("г Москва, ул Садовая, д 12");
        assertTrue(text(R.id.textPopupHouseTitle).contains("Садовая"));
        assertEquals(View.INVISIBLE, mRoot.findViewById(R.id.popupYard).getVisibility());

        float zoom = MapJobs.map(mMap).getCameraPosition().zoom;
        mRoot.findViewById(R.id.buttonZoomIn).performClick();
        assertEquals(zoom + 1, MapJobs.map(mMap).getCameraPosition().zoom, 0.01);
        mRoot.findViewById(R.id.buttonZoomOut).performClick();
        assertEquals(zoom, MapJobs.map(mMap).getCameraPosition().zoom, 0.01);
    }
}
