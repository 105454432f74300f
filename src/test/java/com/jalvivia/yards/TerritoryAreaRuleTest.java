/*
 * Checks that an area attribute confirmed with no points can be opened a second time. The yard is
 * switched to its second type and the test waits for that type's five attributes. The loop then
 * twice clicks the border field, confirms the line editor without drawing, and returns to the edit
 * screen. On the second pass, finding EditLineFragment shown is the assertion.
 */
package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.attribute;
import static com.jalvivia.yards.YardObjectJobsTest.shown;

import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.jalvivia.yards.ui.main.houses.EditLineFragment;
import com.jalvivia.yards.ui.main.houses.TerritoryEditFragment;

import org.junit.Test;

public class TerritoryAreaRuleTest extends LoggedInJobs {
    /** An area confirmed with no points on its map editor, then opened again, opens the editor. */
    @Test
    public void emptyAreaOpensAgain() throws Exception {
        TerritoryEditFragment edit = YardObjectJobsTest.openYardEdit(a);
        ((Spinner) edit.getView().findViewById(R.id.spinnerType)).setSelection(1);
        RecyclerView attributes = edit.getView().findViewById(R.id.recyclerAttributes);
        // The attribute list is rebuilt for the new type, and waiting for five rows makes sure the
        // border attribute exists before it is looked up.
        UserSession.await(() -> attributes.getAdapter().getItemCount() == 5);
        for (int i = 0; i < 2; i++) {
            attribute(edit, "Граница территории *").findViewById(R.id.viewMultivalue).performClick();
            shown(a, EditLineFragment.class).getView().findViewById(R.id.buttonConfirm).performClick();
            shown(a, TerritoryEditFragment.class);
        }
    }
}
