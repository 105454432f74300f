package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.menu;
import static com.jalvivia.yards.YardObjectJobsTest.row;
import static com.jalvivia.yards.YardObjectJobsTest.shown;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.jalvivia.yards.ui.main.MainActivity;
import com.jalvivia.yards.ui.main.history.HistoryFragment;
import com.jalvivia.yards.ui.main.houses.HouseDetailsFragment;
import com.jalvivia.yards.ui.main.houses.HousesFragment;
import com.jalvivia.yards.ui.main.houses.YardDetailsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The history of changes and its clearing; the steps the other screens' jobs share (SettingsJobTest,
 * FeedbackJobTest, LogsJobTest: a class, so a JVM, each, as a second app start in one JVM meets the first one's
 * statics, e.g. a DataExchange queue still waiting on a database hand-off to the old main looper).
 */
public class OtherScreensJobsTest extends LoggedInJobs {

    /** A drawer item, picked as the user does. */
    static void drawer(MainActivity a, int itemId) {
        NavigationView navigation = a.findViewById(R.id.viewNavigation);
        navigation.getMenu().performIdentifierAction(itemId, 0);
    }

    /** Starts work and marks the first house as having no yards: a house change the history lists. */
    static HouseDetailsFragment changeHouse(MainActivity a) throws Exception {
        a.findViewById(R.id.buttonStartStop).performClick();
        HousesFragment houses = shown(a, HousesFragment.class);
        menu(houses, R.id.houses_toolbar_page);
        row(houses.getView().findViewById(R.id.recyclerHouses), 0).findViewById(R.id.buttonDetails).performClick();
        HouseDetailsFragment house = shown(a, HouseDetailsFragment.class);
        house.getView().findViewById(R.id.checkBoxNoYards).performClick();
        house.getView().findViewById(R.id.buttonSend).performClick();
        return house;
    }

    /** The toolbar's back arrow. */
    static void back(android.support.v4.app.Fragment f) {
        Toolbar toolbar = f.getView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A house change and a yard deletion show in the history, opened from the drawer after the screen turned, and clearing empties it. */
    @Test
    public void historyOfChangesAndClearing() throws Exception {
        HouseDetailsFragment house = changeHouse(a);
        row(house.getView().findViewById(R.id.recyclerYards), 0).performClick();
        menu(shown(a, YardDetailsFragment.class), R.id.yard_details_toolbar_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(a, HouseDetailsFragment.class);

        s.controller.recreate();
        a = s.controller.get();
        drawer(a, R.id.nav_history);
        HistoryFragment history = shown(a, HistoryFragment.class);
        RecyclerView list = history.getView().findViewById(R.id.recycler);
        assertEquals("Изменение статуса", text(row(list, 0), R.id.textDescription));
        ((TabLayout) history.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        assertEquals("Удаление двора", text(row(list, 0), R.id.textDescription));
        menu(history, R.id.history_toolbar_clear);
        UserSession.await(() -> list.getAdapter().getItemCount() == 0);
        ((TabLayout) history.getView().findViewById(R.id.tabLayout)).getTabAt(0).select();
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
