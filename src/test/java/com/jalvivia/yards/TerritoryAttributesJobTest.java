/*
 * Changes a yard's type, status and address on its edit screen and checks that the PATCH received
 * by the stub server carries each of them. Address suggestions come from a second stub server,
 * which the @Before method points the app at. The test waits for the suggestion cursor, walks it
 * to the row ending in the wanted house number, and calls the field's item click listener directly
 * with that row's position.
 */
package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.attribute;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.jalvivia.yards.stubs.StubServer;
import com.jalvivia.yards.ui.main.houses.EditLineFragment;
import com.jalvivia.yards.ui.main.houses.TerritoryEditFragment;

import org.junit.Before;
import org.junit.Test;

/** The territory's own attributes: a yard's type, status and address picked on its edit screen are sent. */
public class TerritoryAttributesJobTest extends LoggedInJobs {
    @Before
    public void pointSuggestions() throws Exception {
        // Runs before the address field is used, since the app takes the suggestion URL from the
        // manifest meta-data that this call rewrites.
        UserSession.pointSuggestionsAtStandIn();
    }

    @Test
    public void typeStatusAndAddressSent() throws Exception {
        TerritoryEditFragment edit = YardObjectJobsTest.openYardEdit(a);
        ((Spinner) edit.getView().findViewById(R.id.spinnerType)).setSelection(1);
        RecyclerView attributes = edit.getView().findViewById(R.id.recyclerAttributes);
        UserSession.await(() -> attributes.getAdapter().getItemCount() == 5);
        // The new type's form starts empty: its name and area are entered again.
        ((EditText) attribute(edit, "Наименование *").findViewById(R.id.editText)).setText("Сквер у дома 1");
        // Three points drawn in the line editor make up the new border.
        YardObjectEditJobs.draw(a, edit, "Граница территории *", EditLineFragment.class, 3);
        ((Spinner) attribute(edit, "Статус").findViewById(R.id.spinnerStatus)).setSelection(0);
        SearchView address = attribute(edit, "Адрес").findViewById(R.id.addressSearchView);
        AutoCompleteTextView typed = address.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        typed.setText("Ленина 3");
        // The cursor stays null until suggestions arrive, so await waits for the first result set.
        Cursor suggestions = UserSession.await(() -> address.getSuggestionsAdapter().getCursor());
        while (suggestions.moveToNext() && !suggestions.getString(1).endsWith("д 3")) ;
        // The tap on that row of the suggestion list.
        typed.getOnItemClickListener().onItemClick(null, null, suggestions.getPosition(), 0);
        // next opens the edit screen's following step, which holds the save button.
        YardObjectJobsTest.next(s, a, edit).getView().findViewById(R.id.buttonSave).performClick();

        JsonObject patch = MapJobs.awaitSync(() -> {
            for (StubServer.Received r : s.server.getReceived()) if (r.method.equals("PATCH") && r.path.equals("/api/territory/101/")) return r.body;
            return null;
        });
        // The type goes out as a slug rather than the label shown in the spinner.
        assertEquals("obshchestvennaya-territoriya", patch.get("tip-territorii").getAsString());
        assertEquals("Сквер у дома 1", patch.get("naimenovanie-territorii").getAsString());
        // Status position 0 is sent as its label text.
        assertEquals("Не обследована", patch.get("status").getAsString());
        // The address goes out as an object holding both the full text and the identifier carried
        // by the chosen suggestion.
        assertEquals("г Москва, ул Ленина, д 3", patch.getAsJsonObject("adres").get("text").getAsString());
        assertEquals("7a2b9c3d-1e4f-4a5b-8c6d-0e1f2a3b4c5d", patch.getAsJsonObject("adres").get("fias").getAsString());
    }
}
