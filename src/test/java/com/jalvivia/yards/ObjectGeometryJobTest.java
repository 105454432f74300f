/*
 * Drives the object editor as a user would and checks what the stub server received. A bin is
 * added, named and given two points, then a hedge is given a two-point line; each editor is opened
 * through the draw helper and each object is saved. Both saves are posts, so the hedge's request
 * is picked out by the liniya key in its body rather than by method and path alone.
 */
package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.attribute;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalvivia.yards.stubs.StubServer;
import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;

import org.junit.Test;

public class ObjectGeometryJobTest extends YardObjectEditJobs {
    /** A bin's two points (multipoint editor) and a hedge's line (line editor), drawn by long presses, are posted. */
    @Test
    public void geometryDrawnAndSent() throws Exception {
        ObjectEditFragment edit = add("Урна");
        ((EditText) attribute(edit, "Название").findViewById(R.id.editText)).setText("Урна на карте");
        // The last argument is the number of points drawn, and the coordinate count asserted below
        // must match it.
        draw(a, edit, "Расположение", com.jalvivia.yards.ui.main.houses.EditMultipointFragment.class, 2);
        save(edit);
        JsonObject point = received("POST", "/api/yardobject/").body.getAsJsonObject("raspolozhenie-obekta");
        assertEquals(2, point.getAsJsonArray("coordinates").size());

        edit = add("Живая изгородь");
        draw(a, edit, "Линия", com.jalvivia.yards.ui.main.houses.EditLineFragment.class, 2);
        save(edit);
        // UserSession.await idles the main looper and retries every 100 ms until the lambda gives
        // a non-null value, so the scan repeats until the line's post has been recorded.
        JsonObject line = UserSession.await(() -> {
            for (StubServer.Received r : s.server.getReceived()) {
                if (r.method.equals("POST") && r.body != null && r.body.has("liniya")) return r.body.getAsJsonObject("liniya");
            }
            return null;
        });
        assertEquals("LineString", line.get("type").getAsString());
        assertEquals(2, line.getAsJsonArray("coordinates").size());
    }
}
