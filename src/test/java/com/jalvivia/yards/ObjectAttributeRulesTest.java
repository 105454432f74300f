/*
 * Checks a single rule: saving a new object with a mandatory attribute left empty shows an error
 * dialog and stores nothing.
 */
package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.attribute;
import static com.jalvivia.yards.YardObjectJobsTest.yardObjects;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ObjectAttributeRulesTest extends YardObjectEditJobs {
    /** Rule: a mandatory attribute left empty blocks the save with an error, and nothing is written or sent. */
    @Test
    public void emptyMandatoryAttributeBlocksSave() throws Exception {
        ObjectEditFragment edit = add("Скамейка");
        // Only the checkbox is set, so the mandatory fields stay empty.
        attribute(edit, "Исправна").findViewById(R.id.checkBool).performClick();
        edit.getView().findViewById(R.id.buttonSave).performClick();
        // The save click shows a dialog instead of leaving the screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(edit.isResumed());
        // Still yard 101's three objects, so nothing was written.
        assertEquals(3, yardObjects("101").size());
    }
}
