package com.jalvivia.yards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.stubs.StubServer;
import com.jalvivia.yards.ui.main.houses.EditLineFragment;
import com.jalvivia.yards.ui.main.houses.SelectYardFragment;
import com.jalvivia.yards.ui.main.houses.TerritoryEditFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A new yard added from a house's popup on the houses map reaches the server with the house. One test a class: it takes a photo, and the app keeps its singletons in statics. */
@RunWith(RobolectricTestRunner.class)
public class AddYardJobTest {
    private MapJobs mJobs;

    @Before
    public void setUp() throws Exception {
        mJobs = new MapJobs();
    }

    @After
    public void tearDown() throws Exception {
        mJobs.stop();
    }

    /** The house's popup, add yard, create: a yard with its name, area and a photo, next, save. */
    @Test
    public void addAYardFromAHouse() throws Exception {
        // The camera goes in before the work starts, as the flow takes a photo.
        YardObjectJobsTest.installCamera(mJobs.activity);
        mJobs.startWork();
        ItemHouse sadovaya = MapJobs.house("г Москва, ул Садовая, д 12");
        // The tap is repeated until the popup shows, as the markers may not be drawn yet.
        UserSession.await(() -> {
            MapJobs.tapMarker(mJobs.map, sadovaya.getPoint());
            return mJobs.root.findViewById(R.id.popupHouse).isShown();
        });
        mJobs.root.findViewById(R.id.buttonPopupHouseAddYard).performClick();
        mJobs.screen(SelectYardFragment.class).getView().findViewById(R.id.buttonCreateYard).performClick();
        TerritoryEditFragment edit = mJobs.screen(TerritoryEditFragment.class);
        ((EditText) YardObjectJobsTest.attribute(edit, "Наименование *").findViewById(R.id.editText)).setText("Сквер на Садовой");
        // The boundary is drawn with three points.
        YardObjectEditJobs.draw(mJobs.activity, edit, "Граница территории *", EditLineFragment.class, 3);
        YardObjectJobsTest.next(mJobs.session, mJobs.activity, edit).getView().findViewById(R.id.buttonSave).performClick();

        // Polls the requests the server got until the yard's POST is there and returns its body.
        JsonObject post = MapJobs.awaitSync(() -> {
            for (StubServer.Received r : mJobs.session.server.getReceived()) if (r.method.equals("POST") && r.path.equals("/api/territory/")) return r.body;
            return null;
        });
        assertEquals("Сквер на Садовой", post.get("naimenovanie-territorii").getAsString());
        // The house the yard was added from is sent as the first entry of "houses".
        assertEquals(sadovaya.getId(), post.getAsJsonArray("houses").get(0).getAsString());
        // In the database once, under the server's id, with its house once.
        ItemYard added = UserSession.await(() -> {
            List<ItemYard> named = new ArrayList<>();
            for (ItemYard y : MapJobs.yards()) if ("Сквер на Садовой".equals(y.getName())) named.add(y);
            // Accepted only when one yard has the name and its id is no longer temporary, so it
            // carries the server's id.
            return named.size() == 1 && !named.get(0).getId().isTemp() ? named.get(0) : null;
        });
        boolean stored = false;
        // The server keeps a territory under the same id as the local yard.
        for (JsonObject o : mJobs.session.server.getStored("territory")) stored |= o.get("id").getAsString().equals(added.getId().getId());
        assertTrue(stored);
        assertEquals(1, added.getHouses().size());
        assertEquals(sadovaya.getId(), added.getHouses().get(0).getId());
    }
}
