/*
 * Checks the object list's completion flow from the category pages. Ticking the no-objects box on
 * both pages reveals the save button, and saving must reach three places: the stub server's stored
 * territory, the local database's yard and the yard details screen. Each of these is polled
 * through UserSession.await, because none of them can be read at once after the click.
 */
package com.jalvivia.yards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvivia.yards.ui.main.houses.YardDetailsFragment;

import org.junit.Test;

public class ObjectListSaveJobTest extends YardObjectEditJobs {
    /** Both categories ticked as completed and saved: the yard is stored and sent as complete, and its details show it. */
    @Test
    public void completedFlagsSaved() throws Exception {
        View save = list.getView().findViewById(R.id.buttonSave);
        // Save starts hidden, and the two ticks below are what make it visible.
        assertEquals(View.GONE, save.getVisibility());
        page(0).getView().findViewById(R.id.checkBoxNoYardObjects).performClick();
        page(1).getView().findViewById(R.id.checkBoxNoYardObjects).performClick();
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // Waiting for the button to hide again marks the point after which the stored state is
        // checked.
        UserSession.await(() -> save.getVisibility() == View.GONE);
        // Returns false until territory 101 is stored with its complete flag true, so await keeps
        // polling; a territory that is not stored yet also reads as false.
        UserSession.await(() -> {
            for (JsonObject t : s.server.getStored("territory")) {
                if (t.get("id").getAsString().equals("101")) return t.get("complete").getAsBoolean();
            }
            return false;
        });
        final java.util.concurrent.atomic.AtomicReference<com.jalvivia.yards.data.ItemYard> yard = new java.util.concurrent.atomic.AtomicReference<>();
        // The lookup answers through a callback, so the AtomicReference carries the yard across
        // and await below polls until it is set.
        com.jalvivia.yards.data.database.Database.getInstance().getYardAsync(
                com.jalvivia.yards.data.database.ObjectId.fromString(com.jalvivia.yards.data.database.ObjectId.Type.Yard, "101"), yard::set);
        assertTrue(UserSession.await(yard::get).isAllComplete());
        // Back on the yard's details, hidden while the list was saved, the yard shows as complete.
        RightholderJobTest.back(list.getView().findViewById(R.id.toolbar));
        TextView status = YardObjectJobsTest.shown(a, YardDetailsFragment.class).getView().findViewById(R.id.textStatus);
        UserSession.await(() -> status.getText().toString().equals("Заполнен"));
    }
}
