/*
 * Takes one added object through a full cycle: add, edit, delete. The helpers add, save, received,
 * page and named come from YardObjectEditJobs. The server id from the POST is reused in the PATCH
 * and DELETE paths, so the steps must run in this order.
 */
package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.attribute;
import static com.jalvivia.yards.YardObjectJobsTest.row;
import static com.jalvivia.yards.YardObjectJobsTest.shown;
import static com.jalvivia.yards.YardObjectJobsTest.yardObjects;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ObjectAddEditDeleteJobTest extends YardObjectEditJobs {
    /** An added bench is posted, its edit patched, its deletion sent; the database and the page's count follow each. */
    @Test
    public void addEditDeleteObject() throws Exception {
        // Opens a new object's edit screen for the given type.
        ObjectEditFragment edit = add("Урна");
        ((EditText) attribute(edit, "Название").findViewById(R.id.editText)).setText("Урна у входа");
        // After saving, received waits for the matching request to reach the server.
        save(edit);
        JsonObject posted = received("POST", "/api/yardobject/").body;
        assertEquals("Урна у входа", posted.get("nazvanie").getAsString());
        // Waits until the saved object holds its server id, which the later paths are built from.
        String id = UserSession.await(() -> named("Урна у входа").getId().getServerId());

        // Row 0 of the first page is the object just added.
        row(page(0).getView().findViewById(R.id.recyclerView), 0).performClick();
        edit = shown(a, ObjectEditFragment.class);
        ((EditText) attribute(edit, "Название").findViewById(R.id.editText)).setText("Урна у ворот");
        save(edit);
        // The edit is sent as a PATCH to that id.
        assertEquals("Урна у ворот", received("PATCH", "/api/yardobject/" + id + "/").body.get("nazvanie").getAsString());
        UserSession.await(() -> named("Урна у ворот"));

        // The row's delete button opens a confirmation, and the positive button confirms it.
        row(page(0).getView().findViewById(R.id.recyclerView), 0).findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        received("DELETE", "/api/yardobject/" + id + "/");
        // Yard 101 is back to its three seeded objects, and the named object is gone from the
        // database.
        UserSession.await(() -> yardObjects("101").size() == 3 && named("Урна у ворот") == null);
        // The first page's subtitle counts the objects left on it.
        assertEquals("Объектов: 1", ((TextView) page(0).getView().findViewById(R.id.textSubtitle)).getText().toString());
    }
}
