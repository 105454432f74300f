/*
 * Drives the rightholder list opened from a yard's edit screen and checks the PATCH the stub
 * server receives when the yard is saved. The add helper opens a blank form from the list's
 * toolbar item, picks the second rightholder type and waits for the name field to show before
 * typing into it. The test adds four entries and deletes one, goes back, saves on the edit
 * screen's next step and inspects the request. It checks the row text shown, the yard's untouched
 * values going back as received, the rightholders sent as an object with string keys, and the
 * server's stored copy matching what was sent.
 */
package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.attribute;
import static com.jalvivia.yards.YardObjectJobsTest.shown;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvivia.yards.stubs.StubServer;
import com.jalvivia.yards.ui.main.houses.TerritoryEditFragment;
import com.jalvivia.yards.view.rightholder.RightholderEditFragment;
import com.jalvivia.yards.view.rightholder.RightholderListFragment_2;

import org.junit.Test;

/** A rightholder added from a yard's edit screen reaches the yard at the server. */
public class RightholderJobTest extends LoggedInJobs {

    @Test
    public void rightholderAddedAndSent() throws Exception {
        // openYardEdit leaves the yard's edit screen shown, and its rightholder attribute holds
        // the button that opens the list.
        TerritoryEditFragment edit = YardObjectJobsTest.openYardEdit(a);
        attribute(edit, "Правообладатели").findViewById(R.id.buttonRightholdersInformation).performClick();
        add("7701234567", "ООО Двор", "г Москва, ул Ленина, д 1");

        RightholderListFragment_2 list = shown(a, RightholderListFragment_2.class);
        View row = YardObjectJobsTest.row(list.getView().findViewById(R.id.recyclerView), 0);
        // The row joins the name, the INN label with its value, and the address with commas, in
        // that order.
        assertEquals("ООО Двор, ИНН: 7701234567, г Москва, ул Ленина, д 1",
                ((TextView) row.findViewById(R.id.textRightholderData)).getText().toString());
        // Two more, the second of the three deleted, and one more: each of the three left keeps a key of its own.
        add("7702000002", "", "");
        add("7703000003", "", "");
        list = shown(a, RightholderListFragment_2.class);
        // Row 1 is the second of the three entries at this point, so deleting it leaves the first
        // and the third; the add that follows brings the count back to three.
        YardObjectJobsTest.row(list.getView().findViewById(R.id.recyclerView), 1).findViewById(R.id.buttonRightholderDelete).performClick();
        add("7704000004", "", "");
        list = shown(a, RightholderListFragment_2.class);
        // Back from the list returns to the yard's edit screen, and YardObjectJobsTest.next opens
        // the step that holds the save button.
        back(list.getView().findViewById(R.id.toolbar));
        edit = shown(a, TerritoryEditFragment.class);
        YardObjectJobsTest.next(s, a, edit).getView().findViewById(R.id.buttonSave).performClick();

        // awaitSync waits until the lambda finds the yard's PATCH among the received requests;
        // null means it has not arrived yet.
        JsonObject patch = MapJobs.awaitSync(() -> {
            for (StubServer.Received r : s.server.getReceived()) if (r.method.equals("PATCH") && r.path.equals("/api/territory/101/")) return r.body;
            return null;
        });
        // The yard's other values go back as the server gave them (a date as its text, its border's closed ring of 5 points).
        assertEquals("15.05.2019", patch.get("data-obsledovaniya").getAsString());
        // The border polygon's first ring keeps all five of its points, a closed ring whose last
        // point repeats its first.
        assertEquals(5, patch.getAsJsonObject("territory").getAsJsonArray("coordinates").get(0).getAsJsonArray().size());
        assertEquals("dvor", patch.get("naznachenie").getAsString());
        // Four entries were added and one deleted, which leaves three.
        assertEquals(3, patch.getAsJsonObject("pravoobladatel").size());
        // Key 1 holds the first rightholder added, as its INN checked below shows.
        JsonObject sent = patch.getAsJsonObject("pravoobladatel").getAsJsonObject("1");
        // Every add picks spinner position 1, and that choice is sent as the type ul.
        assertEquals("ul", sent.get("type").getAsString());
        assertEquals("7701234567", sent.get("inn").getAsString());
        JsonObject stored = null;
        // Keeps the last stored territory with id 101; if none matches, stored stays null and the
        // next line throws.
        for (JsonObject t : s.server.getStored("territory")) if (t.get("id").getAsString().equals("101")) stored = t;
        assertEquals(sent, stored.getAsJsonObject("pravoobladatel").getAsJsonObject("1"));
    }

    /** A legal-entity rightholder added from the list's add item. */
    private void add(String inn, String name, String address) throws Exception {
        // The list's toolbar add item opens a blank rightholder form.
        YardObjectJobsTest.menu(shown(a, RightholderListFragment_2.class), R.id.yard_edit_objects_toolbar_add);
        View form = shown(a, RightholderEditFragment.class).getView();
        ((Spinner) form.findViewById(R.id.spinnerRightholderType)).setSelection(1);
        // Typing waits until the name container is shown, after the type change has been applied.
        UserSession.await(() -> form.findViewById(R.id.containerRightholderName).isShown());
        ((EditText) form.findViewById(R.id.inputRightholderInn)).setText(inn);
        ((EditText) form.findViewById(R.id.inputRightholderName)).setText(name);
        ((EditText) form.findViewById(R.id.inputRightholderAddress)).setText(address);
        // Saving leads back to the list, which the callers look up again with shown.
        form.findViewById(R.id.buttonSave).performClick();
    }

    /** The toolbar's back arrow. */
    static void back(Toolbar toolbar) {
        // The navigation arrow is an ImageButton child of the toolbar, so every child of that kind
        // is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }
}
