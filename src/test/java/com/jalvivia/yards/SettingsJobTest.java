/*
 * Walks the settings screens from the drawer and checks that each choice takes effect beyond its
 * own view. The map type chosen in a dialog must reach the GoogleMap held by the MapFragment,
 * which mapTypeOf reads back through two private fields. The transparency typed into a preference
 * must show through DataExchange. The database dump must appear as a non-empty file under
 * Downloads once storage is mounted and write permission is granted. The update and About screens
 * are then opened and their version and licence texts compared.
 */
package com.jalvivia.yards;

import static com.jalvivia.yards.OtherScreensJobsTest.back;
import static com.jalvivia.yards.OtherScreensJobsTest.drawer;
import static com.jalvivia.yards.OtherScreensJobsTest.text;
import static com.jalvivia.yards.YardObjectJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.ui.common.DialogMapTypeFragment;
import com.jalvivia.yards.ui.common.MapFragment;
import com.jalvivia.yards.ui.main.settings.AboutFragment;
import com.jalvivia.yards.ui.main.settings.SettingsFragment;
import com.jalvivia.yards.ui.main.settings.UpdateFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Settings, About and the update screen (a class of its own, so a JVM of its own: the dump copies the database
 * file this app start opened, and Database, a static, would keep the first test's). */
public class SettingsJobTest extends LoggedInJobs {

    /** The map type reaches the map, the dump is written; About and Update show the version and licence. */
    @Test
    public void settingsAboutAndUpdate() throws Exception {
        // The map fragment is captured before the settings screen opens, so that its map can be
        // read after the type changes.
        MapFragment map = shown(a, MapFragment.class);
        drawer(a, R.id.nav_settings);
        SettingsFragment settings = shown(a, SettingsFragment.class);
        View view = settings.getView();
        // The label starts out showing the default map type's name.
        assertEquals("2ГИС", text(view, R.id.textMapType));
        view.findViewById(R.id.buttonMapType).performClick();
        DialogMapTypeFragment dialog = shown(a, DialogMapTypeFragment.class);
        dialog.getView().findViewById(R.id.radioButtonSatellite).performClick();
        // await polls until the label reads the satellite item's string.
        UserSession.await(() -> a.getString(R.string.all_map_type_item_satellite).equals(text(view, R.id.textMapType)));
        // Reading the type from the map object checks that the choice reached the map itself and
        // not only the label.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapTypeOf(map));

        ((TextView) view.findViewById(R.id.polylineTransparencyPreference)).setText("100");
        // Setting the text alone must reach DataExchange, with no save step in between.
        assertEquals(100, DataExchange.getInstance().getPolylineTransparencyLevel());

        // Mounting storage and granting the write permission both come before the click, because
        // the dump is written to the public Downloads directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view.findViewById(R.id.buttonDumpDb).performClick();
        File dump = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "yards4.db");
        // File.length gives 0 while the file does not exist, so polling for a positive length
        // waits until the copy has been written.
        UserSession.await(() -> dump.length() > 0);

        view.findViewById(R.id.buttonUpdate).performClick();
        UpdateFragment update = shown(a, UpdateFragment.class);
        assertEquals("Версия 0.1.2.93", text(update.getView(), R.id.textVersion));
        assertEquals("Сборка 166", text(update.getView(), R.id.textBuild));
        // back clicks the toolbar's ImageButton children, and the next line checks that settings
        // is shown again.
        back(update);
        shown(a, SettingsFragment.class);

        drawer(a, R.id.nav_about);
        AboutFragment about = shown(a, AboutFragment.class);
        assertEquals("Лицензия действует с 01.01.2019 по 31.12.2030", text(about.getView(), R.id.textLicenseValidity));
        assertEquals("Версия 0.1.2.93", text(about.getView(), R.id.textVersion));
    }

    /** The map type the map fragment set on its (stand-in) Google map. */
    static int mapTypeOf(MapFragment map) throws Exception {
        // Reads the fragment's private mMap field and then the mMapType field of the object it
        // holds; both lookups fail if either field is renamed.
        java.lang.reflect.Field mapField = MapFragment.class.getDeclaredField("mMap");
        mapField.setAccessible(true);
        Object googleMap = mapField.get(map);
        // getDeclaredField searches only the held object's own runtime class, so the field must be
        // declared there and not on a superclass.
        java.lang.reflect.Field type = googleMap.getClass().getDeclaredField("mMapType");
        type.setAccessible(true);
        return type.getInt(googleMap);
    }
}
