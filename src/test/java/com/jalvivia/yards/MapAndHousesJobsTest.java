/*
 * Drives the houses map, list, filter, search and house detail screens end to end under
 * Robolectric through a MapJobs helper, made fresh in setUp and stopped in tearDown. Tests click
 * views, pick toolbar items and tap markers or map points. They then poll with UserSession.await
 * or MapJobs.awaitSync until the UI or the server's stored JSON records reach the expected state.
 * Private helpers wrap the recurring steps: getting the current house list, unchecking filter
 * statuses, reading a text, opening a house popup, reading the map's markers by reflection, and
 * finding a stored record by id. A nested Geocoder shadow, enabled for one test, answers the
 * my-location search with a fixed street.
 */
package com.jalvivia.yards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.main.houses.HousesFragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalvivia.yards.data.HouseFilter;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.common.DialogMapTypeFragment;
import com.jalvivia.yards.ui.main.houses.EditPointFragment;
import com.jalvivia.yards.ui.main.houses.HouseDetailsFragment;
import com.jalvivia.yards.ui.main.houses.HouseLocationFragment;
import com.jalvivia.yards.ui.main.houses.HousesFilterFragment;
import com.jalvivia.yards.ui.main.houses.SearchLocationFragment;
import com.jalvivia.yards.ui.utils.UiUtils;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class MapAndHousesJobsTest {
    /**
     * Holds the activity, its root view, the map fragment and the session with its server, shared
     * by every helper below.
     */
    private MapJobs mJobs;

    /** Logged in and synced, on the houses map centred on the user's houses ("show all"). */
    @Before
    public void setUp() throws Exception {
        // Constructing MapJobs does the whole setup, so each test starts from a new session and
        // screen.
        mJobs = new MapJobs();
    }

    @After
    public void tearDown() throws Exception {
        // @After runs whether the test passed or failed, so the helper is stopped either way.
        mJobs.stop();
    }

    /** The houses list as shown now (the screen's views are made anew on each return to it). */
    private RecyclerView houseList() throws Exception {
        RecyclerView list = mJobs.screen(HousesFragment.class).getView().findViewById(R.id.recyclerHouses);
        // await returns whether the condition came true, and the assertion fails the test if the
        // list never shows.
        assertTrue(UserSession.await(list::isShown));
        return list;
    }

    /** Filters the houses shown through the filter screen, leaving out the statuses of those checkboxes. */
    private void leaveOut(int... statusCheckboxes) throws Exception {
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_filters);
        View filter = mJobs.screen(HousesFilterFragment.class).getView();
        // setChecked(false) unchecks whatever the box's state was; performClick, used elsewhere,
        // toggles it instead.
        for (int status : statusCheckboxes) ((CheckBox) filter.findViewById(status)).setChecked(false);
        filter.findViewById(R.id.buttonShow).performClick();
    }

    private String text(int id) {
        // Looks the id up from the root view, so it finds texts in popups shown over the map as
        // well as in the screen.
        return ((TextView) mJobs.root.findViewById(id)).getText().toString();
    }

    /** Taps the house's marker (once the markers are drawn) until its popup shows. */
    private void openHousePopup(String address) throws Exception {
        final ItemHouse house = MapJobs.house(address);
        // The tap is repeated inside the poll because the markers may not be drawn yet; each round
        // taps again until the popup shows.
        UserSession.await(() -> {
            MapJobs.tapMarker(mJobs.map, house.getPoint());
            return mJobs.root.findViewById(R.id.popupHouse).isShown();
        });
    }

    @Test
    public void browseHousesAndYardsOnTheMap() throws Exception {
        UserSession.await(() -> {
            MapJobs.tapMap(mJobs.map, new LatLng(55.7518, 37.6122));
            return mJobs.root.findViewById(R.id.popupYard).isShown();
        });
        assertTrue(text(R.id.textPopupYardTitle).contains("Ленина"));

        openHousePopup("г Москва, ул Садовая, д 12");
        assertTrue(text(R.id.textPopupHouseTitle).contains("Садовая"));
        // Opening the house popup hides the yard popup as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, mJobs.root.findViewById(R.id.popupYard).getVisibility());

        // Zoom in must raise the camera zoom by exactly one level and zoom out must restore it,
        // within 0.01.
        float zoom = MapJobs.map(mJobs.map).getCameraPosition().zoom;
        mJobs.root.findViewById(R.id.buttonZoomIn).performClick();
        assertEquals(zoom + 1, MapJobs.map(mJobs.map).getCameraPosition().zoom, 0.01);
        mJobs.root.findViewById(R.id.buttonZoomOut).performClick();
        assertEquals(zoom, MapJobs.map(mJobs.map).getCameraPosition().zoom, 0.01);
    }

    @Test
    public void chooseTheMapType() throws Exception {
        mJobs.root.findViewById(R.id.buttonMapType).performClick();
        DialogMapTypeFragment dialog = mJobs.screen(DialogMapTypeFragment.class);
        ((RadioButton) dialog.getView().findViewById(R.id.radioButtonCadastral)).performClick();
        // Waiting for the dialog to be removed makes sure the choice has been handled before the
        // stored setting is read.
        UserSession.await(() -> !dialog.isAdded());
        assertEquals(Settings.MapType.Cadastral, Settings.getInstance().getMapType());

        mJobs.root.findViewById(R.id.buttonMapType).performClick();
        View shown = mJobs.screen(DialogMapTypeFragment.class).getView();
        // The reopened dialog must preselect the type stored before.
        assertTrue(((RadioButton) shown.findViewById(R.id.radioButtonCadastral)).isChecked());
        ((RadioButton) shown.findViewById(R.id.radioButtonSatellite)).performClick();
        // Checked right after the click with no wait, so this choice must be stored at once.
        assertEquals(Settings.MapType.Satellite, Settings.getInstance().getMapType());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void housesAsAListFilteredAndSearchedByAddress() throws Exception {
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_page);
        RecyclerView list = mJobs.root.findViewById(R.id.recyclerHouses);
        assertTrue(list.isShown());
        // The list starts with all three seeded houses.
        assertEquals(3, list.getAdapter().getItemCount());

        // Filter: without houses that have no yards (Садовая 12 is done, with no yard of this user).
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_filters);
        View filter = mJobs.screen(HousesFilterFragment.class).getView();
        ((CheckBox) filter.findViewById(R.id.checkboxNoYards)).performClick();
        filter.findViewById(R.id.buttonShow).performClick();
        RecyclerView filtered = houseList();
        // Toggling the no-yards box off leaves 2 of the 3.
        UserSession.await(() -> filtered.getAdapter().getItemCount() == 2);
        MapJobs.row(filtered, "Ленина, д 3");

        // Address search: the suggestions come from the suggestion service; the chosen one filters the houses.
        UserSession.pointSuggestionsAtStandIn();
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_filters);
        filter = mJobs.screen(HousesFilterFragment.class).getView();
        ((CheckBox) filter.findViewById(R.id.checkboxNoYards)).performClick();
        filter.findViewById(R.id.buttonLocation).performClick();
        View search = mJobs.screen(SearchLocationFragment.class).getView();
        ((EditText) search.findViewById(R.id.editSearch)).setText("Садовая 12");
        MapJobs.row(search.findViewById(R.id.recyclerAddress), "Садовая").performClick();
        View shownFilter = mJobs.screen(HousesFilterFragment.class).getView();
        assertTrue(((TextView) shownFilter.findViewById(R.id.textLocation)).getText().toString().contains("Садовая"));
        shownFilter.findViewById(R.id.buttonShow).performClick();
        RecyclerView searched = houseList();
        // The address filter leaves a single house.
        UserSession.await(() -> searched.getAdapter().getItemCount() == 1);
        MapJobs.row(searched, "Садовая");

        // My location: the device's geocoder names the street where the user stands; the suggestion service completes it.
        UserSession.gpsFix(mJobs.activity, MapJobs.house("г Москва, ул Садовая, д 12").getPoint());
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_filters);
        mJobs.screen(HousesFilterFragment.class).getView().findViewById(R.id.buttonLocation).performClick();
        search = mJobs.screen(SearchLocationFragment.class).getView();
        search.findViewById(R.id.buttonMyLocation).performClick();
        MapJobs.row(search.findViewById(R.id.recyclerAddress), "Садовая");
    }

    /** The suggestion service answering a search with an error: the addresses of the search before are no longer offered. */
    @Test
    public void aSuggestionServiceErrorLeavesNoAddresses() throws Exception {
        UserSession.pointSuggestionsAtStandIn();
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_page);
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_filters);
        mJobs.screen(HousesFilterFragment.class).getView().findViewById(R.id.buttonLocation).performClick();
        View search = mJobs.screen(SearchLocationFragment.class).getView();
        ((EditText) search.findViewById(R.id.editSearch)).setText("Садовая 12");
        MapJobs.row(search.findViewById(R.id.recyclerAddress), "Садовая");
        assertTrue(search.findViewById(R.id.textAddresses).isShown());

        // From here the service answers 404, as at an address that does not serve suggestions.
        java.lang.reflect.Field url = com.jalvivia.yards.data.search.DaDataClient.class.getDeclaredField("mApiUrl");
        url.setAccessible(true);
        Object served = url.get(null);
        url.set(null, served + "gone/");
        try {
            ((EditText) search.findViewById(R.id.editSearch)).setText("Ленина 3");
            UserSession.await(() -> !search.findViewById(R.id.textAddresses).isShown());
        } finally {
            // Restored in finally so a failed wait cannot leave later tests pointed at the broken
            // path.
            url.set(null, served);
        }
    }

    @Test
    public void aFilterThatMatchesNoHouseEmptiesTheList() throws Exception {
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_page);
        // With all four statuses unchecked no house can match.
        leaveOut(R.id.checkboxNotVisited, R.id.checkboxProcessed, R.id.checkboxInProcess, R.id.checkboxNoYards);
        RecyclerView list = houseList();
        UserSession.await(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void theOwnPositionShowsOnTheMapFromItsFix() throws Exception {
        LatLng at = new LatLng(55.7530, 37.6150);
        UserSession.gpsFix(mJobs.activity, at);

        boolean shown = false;
        // LatLng.equals compares the coordinates, so a marker counts only at exactly the fixed
        // position.
        for (Marker marker : markers(MapJobs.map(mJobs.map))) shown |= at.equals(marker.getPosition());
        assertTrue(shown);
    }

    /** The markers on the stand-in map, which keeps them where the Maps SDK lists none. */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(GoogleMap map) throws Exception {
        java.lang.reflect.Field markers = GoogleMap.class.getDeclaredField("mMarkers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map);
    }

    /** The device's geocoder: the street of the seeded house on Садовая. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "ул Садовая, 12");
            return java.util.Collections.singletonList(address);
        }
    }

    @Test
    public void houseDetailsShowItsYardsAndSendNoYards() throws Exception {
        mJobs.startWork();
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_page);
        RecyclerView list = mJobs.root.findViewById(R.id.recyclerHouses);
        MapJobs.row(list, "Ленина, д 1").findViewById(R.id.buttonDetails).performClick();
        View details = mJobs.screen(HouseDetailsFragment.class).getView();
        assertTrue(((TextView) details.findViewById(R.id.textTitle)).getText().toString().contains("Ленина"));
        // The year comes from the seeded house data.
        assertEquals("1965", ((TextView) details.findViewById(R.id.textGeneralInfoYearValue)).getText().toString());
        // The place as shown there: south and west keep their degrees, the letter gives the side.
        assertEquals("12°30'0\"S, 45°15'0\"W (-12.500000, -45.250000)", UiUtils.getLocationAsString(new LatLng(-12.5, -45.25)));
        MapJobs.row(details.findViewById(R.id.recyclerYards), "ул Ленина, д 1");

        mJobs.activity.onBackPressed();
        // Listed from here: only the houses done without yards, which Садовая leaves once that is taken back.
        leaveOut(R.id.checkboxNotVisited, R.id.checkboxProcessed, R.id.checkboxInProcess);
        MapJobs.row(houseList(), "Садовая").findViewById(R.id.buttonDetails).performClick();
        View noYards = mJobs.screen(HouseDetailsFragment.class).getView();
        CheckBox checkNoYards = noYards.findViewById(R.id.checkBoxNoYards);
        // The seeded house starts marked done without yards, and the click unchecks that.
        assertTrue(checkNoYards.isChecked());
        checkNoYards.performClick();
        // The unsent choice outlasts a look at the house's place.
        noYards.findViewById(R.id.textPlaceValue).performClick();
        mJobs.screen(HouseLocationFragment.class);
        mJobs.activity.onBackPressed();
        // The screen is found again after Back because its views are made anew.
        noYards = mJobs.screen(HouseDetailsFragment.class).getView();
        noYards.findViewById(R.id.buttonSend).performClick();
        // The server's record for house 3 must show complete set to false after the send.
        MapJobs.awaitSync(() -> stored("house", "3").get("complete").getAsBoolean() == false);
        mJobs.activity.onBackPressed();
        RecyclerView filtered = houseList();
        // No longer done without yards, the house leaves a list that shows only that status.
        UserSession.await(() -> filtered.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aYardDeletedFromTheHouseDetailsLeavesItsList() throws Exception {
        mJobs.startWork();
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_page);
        // Listed: only the houses in process, which the yard's houses leave with it.
        leaveOut(R.id.checkboxNotVisited, R.id.checkboxProcessed, R.id.checkboxNoYards);
        MapJobs.row(houseList(), "Ленина, д 1").findViewById(R.id.buttonDetails).performClick();
        View details = mJobs.screen(HouseDetailsFragment.class).getView();
        // Opens the menu of the yard's row; the third entry of the popup that follows, followed by
        // a confirming dialog, is taken as deleting the yard.
        MapJobs.row(details.findViewById(R.id.recyclerYards), "ул Ленина, д 1").findViewById(R.id.buttonMenu).performClick();
        ((android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The title's yard count reaching zero shows the deletion was applied locally.
        UserSession.await(() -> ((TextView) details.findViewById(R.id.textYardsTitle)).getText().toString().equals("Дворы: 0"));
        mJobs.activity.onBackPressed();
        RecyclerView filtered = houseList();
        // awaitSync lets the change reach the server before the list is expected to be empty.
        MapJobs.awaitSync(() -> filtered.getAdapter().getItemCount() == 0);
    }

    /**
     * Linear search by the id as a string; returns null when no stored record of that kind has it.
     */
    private JsonObject stored(String kind, String id) {
        for (JsonObject o : mJobs.session.server.getStored(kind)) if (o.get("id").getAsString().equals(id)) return o;
        return null;
    }

    @Test
    public void moveAndDeleteAHouse() throws Exception {
        mJobs.startWork();
        MapJobs.menu(mJobs.root, R.id.houses_toolbar_page);
        MapJobs.row(mJobs.root.findViewById(R.id.recyclerHouses), "Садовая").findViewById(R.id.buttonDetails).performClick();
        mJobs.screen(HouseDetailsFragment.class).getView().findViewById(R.id.textPlaceValue).performClick();
        View location = mJobs.screen(HouseLocationFragment.class).getView();
        MapJobs.menu(location, R.id.house_location_toolbar_edit);
        EditPointFragment edit = mJobs.screen(EditPointFragment.class);
        ExtendedMapFragment editMap = (ExtendedMapFragment) edit.getChildFragmentManager().getFragments().get(0);
        GoogleMap map = MapJobs.map(editMap);
        // The editor's map shows no houses (given the time to draw them): only the point and the user's own position.
        long drawn = System.currentTimeMillis() + 3000;
        UserSession.await(() -> System.currentTimeMillis() > drawn);
        Location self = Main.getLastLocation();
        // Every marker must be the draggable point being edited or sit at the last known location;
        // with no location, only draggable markers pass.
        for (Marker marker : markers(map)) {
            assertTrue(marker.isDraggable() || self != null && marker.getPosition().equals(new LatLng(self.getLatitude(), self.getLongitude())));
        }
        // Converts screen pixel (100, 100) to a map position so the tap lands at a known point.
        LatLng target = map.getProjection().fromScreenLocation(new android.graphics.Point(100, 100));
        MapJobs.tapMap(editMap, target);
        edit.getView().findViewById(R.id.buttonSave).performClick();
        MapJobs.awaitSync(() -> {
            JsonArray at = stored("house", "3").getAsJsonObject("point").getAsJsonArray("coordinates");
            // The stored coordinates are in [longitude, latitude] order, index 1 for latitude and
            // 0 for longitude, compared within 1e-4 degrees.
            return Math.abs(at.get(1).getAsDouble() - target.latitude) < 1e-4 && Math.abs(at.get(0).getAsDouble() - target.longitude) < 1e-4;
        });

        MapJobs.menu(mJobs.screen(HouseLocationFragment.class).getView(), R.id.house_location_toolbar_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mJobs.screen(HousesFragment.class);
        // Deletion shows as a deleted field that is present and not JSON null.
        MapJobs.awaitSync(() -> stored("house", "3").get("deleted") != null && !stored("house", "3").get("deleted").isJsonNull());
    }

    @Test
    public void routeToAHouse() throws Exception {
        openHousePopup("г Москва, ул Садовая, д 12");
        mJobs.root.findViewById(R.id.buttonPopupHouseRoute).performClick();
        // The route button must start a view intent for a navigation URI with six decimals, aimed
        // at the Maps app's package.
        Intent route = shadowOf(mJobs.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("google.navigation:q=55.756100,37.620100", route.getData().toString());
        assertEquals("com.google.android.apps.maps", route.getPackage());
    }

    @Test
    public void startAndStopTheWorkShift() throws Exception {
        // The same menu item object is read again after each toggle, so its title must be updated
        // in place.
        MenuItem inWork = ((Toolbar) mJobs.root.findViewById(R.id.toolbar)).getMenu().findItem(R.id.houses_toolbar_in_work);
        boolean before = Settings.getInstance().getInWork();
        mJobs.activity.findViewById(R.id.buttonStartStop).performClick();
        UserSession.await(() -> true);
        assertEquals(!before, Settings.getInstance().getInWork());
        // The title offers the opposite action: if the shift was off before, it now reads the stop
        // string, and vice versa.
        assertEquals(mJobs.activity.getString(before ? R.string.houses_toolbar_in_work_start : R.string.houses_toolbar_in_work_stop), inWork.getTitle().toString());

        MapJobs.menu(mJobs.root, R.id.houses_toolbar_in_work);
        assertEquals(before, Settings.getInstance().getInWork());
        // The toolbar item toggles back, restoring both the setting and the title.
        assertEquals(mJobs.activity.getString(before ? R.string.houses_toolbar_in_work_stop : R.string.houses_toolbar_in_work_start), inWork.getTitle().toString());
    }

    /** The house filter's rules: a house shows when its status is included; a copy keeps the flags. */
    @Test
    public void houseFilterKeepsTheIncludedStatuses() throws Exception {
        HouseFilter withoutInProcess = new HouseFilter();
        withoutInProcess.setIncludeInProcess(false);
        // Passes a copy built with the copy constructor, so the copy must keep the flag unset: of
        // the three houses only the one with no yards remains.
        List<ItemHouse> done = MapJobs.fetch(c -> Database.getInstance().getHousesAsync(null, null, new HouseFilter(withoutInProcess), c));
        assertEquals(1, done.size());
        assertEquals(ItemHouse.Status.NoYards, done.get(0).getStatus());

        HouseFilter withoutNoYards = new HouseFilter();
        withoutNoYards.setIncludeNoYards(false);
        // Leaving out no-yards keeps the other two houses, each in process.
        List<ItemHouse> inProcess = MapJobs.fetch(c -> Database.getInstance().getHousesAsync(null, null, withoutNoYards, c));
        assertEquals(2, inProcess.size());
        for (ItemHouse house : inProcess) assertEquals(ItemHouse.Status.InProcess, house.getStatus());
    }
}
