/*
 * Exercises an object's web-form attribute from start to finish. hedgeRow walks the pager's pages
 * by title text, the hedge's editor opens, and its form button shows a dialog holding a WebView. A
 * filled page is then handed to the JavaScript object registered on that WebView, called by
 * reflection as the page's script would call it, before the dialog is closed and the object saved.
 * The check is that the exact HTML passed in comes back as the patch's anketa value.
 */
package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.attribute;
import static com.jalvivia.yards.YardObjectJobsTest.row;
import static com.jalvivia.yards.YardObjectJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

public class ObjectWebFormJobTest extends YardObjectEditJobs {
    /** Web form: the hedge's form opens over the screen, the page it ends on becomes the value, and the patch sends it. */
    @Test
    public void webFormFilledAndSent() throws Exception {
        hedgeRow().performClick();
        ObjectEditFragment edit = shown(a, ObjectEditFragment.class);
        View form = attribute(edit, "Анкета");
        assertEquals(View.VISIBLE, form.findViewById(R.id.viewWebForm).getVisibility());
        form.findViewById(R.id.buttonWebForm).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.web_form);
        // The page given to loadData must already contain the vysota field that the filled page
        // below answers.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("vysota"));

        // The page's script hands the filled form back through the bridge, as the WebView does after a load.
        String filled = "<html><body><form><input name=\"vysota\" value=\"1.2\"></form></body></html>";
        // Fetches the object registered under that name on the WebView; its extract method is
        // found by name on its runtime class, and setAccessible lets the call go through even when
        // that class is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("JsExtractorInterface");
        Method extract = bridge.getClass().getMethod("extract", String.class);
        extract.setAccessible(true);
        extract.invoke(bridge, filled);
        // Idling the main looper runs any work the bridge call queued there before the dialog is
        // closed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A back press is how the form is closed here, and the next assertion confirms that the
        // dialog went away.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        save(edit);
        // The patch must carry the very string given to the bridge, so any change to the page on
        // the way fails this equality; 503 is the hedge's id in the patch path.
        assertEquals(filled, received("PATCH", "/api/yardobject/503/").body.get("anketa").getAsString());
    }

    private View hedgeRow() throws Exception {
        // The page loop has no upper bound: it ends only by returning a row, so some page must
        // hold a row whose title contains the text.
        for (int p = 0; ; p++) {
            RecyclerView rows = page(p).getView().findViewById(R.id.recyclerView);
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                View r = row(rows, i);
                if (((TextView) r.findViewById(R.id.textTitle)).getText().toString().contains("изгородь")) return r;
            }
        }
    }
}
