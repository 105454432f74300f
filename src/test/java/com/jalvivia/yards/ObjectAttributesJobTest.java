package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.attribute;
import static com.jalvivia.yards.YardObjectJobsTest.row;
import static com.jalvivia.yards.YardObjectJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ObjectAttributesJobTest extends YardObjectEditJobs {
    /** The yard's edit screen on the way to the list asks for suggestions already: the stand-in serves them from the start. */
    @Before
    @Override
    public void openList() throws Exception {
        // Set before super.openList() so the very first suggestion request is already answered.
        UserSession.pointSuggestionsAtStandIn();
        super.openList();
    }

    /** A bench with each kind of attribute filled as a user fills it is posted with those values; a lawn's address alone, picked from the suggestions, is saved and patched. */
    @Test
    public void attributesOfEachKindSent() throws Exception {
        ObjectEditFragment edit = add("Скамейка");
        ((EditText) attribute(edit, "Название *").findViewById(R.id.editText)).setText("Скамейка у качелей");
        // One press on plus. The POST below expects a quantity of 2.
        attribute(edit, "Количество").findViewById(R.id.buttonQuantityPlus).performClick();
        ((EditText) attribute(edit, "Длина").findViewById(R.id.editDecimal)).setText("2.5");
        attribute(edit, "Материал").findViewById(R.id.viewMultivalue).performClick();
        // pick(1) takes the second entry of the list that opened.
        pick(1);
        attribute(edit, "Цвет").findViewById(R.id.imageText).performClick();
        pick(1);
        attribute(edit, "Исправна").findViewById(R.id.checkBool).performClick();
        attribute(edit, "Дата установки").findViewById(R.id.viewMultivalue).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 4 is May and the date is posted as "15.05.2020".
        date.updateDate(2020, 4, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answerFilePicker(attribute(edit, "Паспорт изделия"), android.net.Uri.parse("content://docs/passport.pdf"));
        // The photo is sent as a separate picture, not in the POST body, hence the await on the
        // server's pictures below.
        YardObjectJobsTest.takePhoto(s, a, attribute(edit, "Фото"));
        save(edit);

        JsonObject posted = received("POST", "/api/yardobject/").body;
        assertEquals("Скамейка у качелей", posted.get("nazvanie").getAsString());
        assertEquals(2, posted.get("quantity").getAsInt());
        assertEquals(2.5, posted.get("dlina").getAsDouble(), 0);
        assertEquals("metall", posted.get("material").getAsString());
        assertEquals("Коричневый", posted.get("cvet").getAsString());
        assertTrue(posted.get("ispravna").getAsBoolean());
        assertEquals("15.05.2020", posted.get("data-ustanovki").getAsString());
        assertEquals("content://docs/passport.pdf", posted.get("dokument").getAsString());
        UserSession.await(() -> {
            for (JsonObject p : s.server.getPictures()) {
                if (p.get("hty").getAsString().equals("yardobject") && p.get("hty_field").getAsString().equals("foto")) return true;
            }
            return false;
        });

        // Lawn 502, after the newer hedge: only its address is picked from the suggestions.
        row(page(1).getView().findViewById(R.id.recyclerView), 1).performClick();
        edit = shown(a, ObjectEditFragment.class);
        SearchView address = attribute(edit, "Адрес").findViewById(R.id.addressSearchView);
        AutoCompleteTextView typed = address.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        typed.setText("Тихий");
        // Only "г Москва, пер Тихий, д 5" holds the word; a tap on its row.
        UserSession.await(() -> address.getSuggestionsAdapter().getCount() == 1);
        // Stands in for a tap on suggestion 0, the only one shown.
        typed.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Picking the address alone is enough for the save button to show.
        assertEquals(View.VISIBLE, edit.getView().findViewById(R.id.buttonSave).getVisibility());
        save(edit);
        assertEquals("г Москва, пер Тихий, д 5", received("PATCH", "/api/yardobject/502/").body.getAsJsonObject("adres").get("text").getAsString());
    }
}
