/*
 * Binds an ItemHouse to views and map markers. The address becomes the title, and selected fields
 * joined through UiUtils.addToBuilderIfNeed form the description. The status enum picks a status
 * text, a status icon and a marker drawable. For every status except NotVisited, the marker also
 * depends on isNotSended, which picks a red or a blue variant. Each status switch returns -1 for
 * values it does not list.
 */
package com.jalvivia.yards.ui.utils;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.widget.TextViewCompat;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ItemHouse;

public class HouseUtils {

    private static String createTitle(ItemHouse item) {
        return item.getAddress();
    }

    private static String createDescription(ItemHouse item) {
        StringBuilder resultBuilder = new StringBuilder();

        // Call order fixes field order in the description; addToBuilderIfNeed decides, per value,
        // what is appended.
        UiUtils.addToBuilderIfNeed(resultBuilder, item.getHouseType());
        UiUtils.addToBuilderIfNeed(resultBuilder, item.getHouseState());
        UiUtils.addToBuilderIfNeed(resultBuilder, item.getYear());
        UiUtils.addToBuilderIfNeed(resultBuilder, item.getTotalSquare());
        UiUtils.addToBuilderIfNeed(resultBuilder, item.getUk());

        return resultBuilder.toString();
    }

    @StringRes
    private static int stringResourceForStatus(ItemHouse.Status status) {
        switch (status) {
            case NotVisited:
                return R.string.all_house_status_not_visited;
            case Processed:
                return R.string.all_house_status_processed;
            case InProcess:
                return R.string.all_house_status_in_process;
            case NoYards:
                return R.string.all_house_status_no_yards;
            // Reached only by a status without a case here; fillStatus then passes -1 straight to
            // setText.
            default:
                return -1;
        }
    }

    @DrawableRes
    private static int iconResourceForStatus(ItemHouse.Status status) {
        switch (status) {
            case NotVisited:
                return R.drawable.house_status_not_visited;
            case Processed:
                return R.drawable.house_status_processed;
            case InProcess:
                return R.drawable.house_status_in_process;
            case NoYards:
                return R.drawable.house_status_no_yards;
            default:
                return -1;
        }
    }

    @DrawableRes
    public static int getMarkerResourceId(ItemHouse item) {
        // NotVisited has one grey marker whatever the send state; the other three statuses each
        // have a red/blue pair.
        switch (item.getStatus()) {
            case NotVisited:
                return R.drawable.marker_house_free_grey;
            case Processed:
                // Red while isNotSended is true, blue once it is false.
                return item.isNotSended() ? R.drawable.marker_house_processed_red :
                        R.drawable.marker_house_processed_blue;
            case InProcess:
                return item.isNotSended() ? R.drawable.marker_house_in_process_red :
                        R.drawable.marker_house_in_process_blue;
            case NoYards:
                return item.isNotSended() ? R.drawable.marker_house_no_yards_red :
                        R.drawable.marker_house_no_yards_blue;
            default:
                return -1;
        }
    }

    public static void fillTitle(ItemHouse item, TextView titleView) {
        titleView.setText(createTitle(item));
    }

    public static void fillDescription(ItemHouse item, TextView descriptionView) {
        descriptionView.setText(createDescription(item));
    }

    public static void fillStatus(ItemHouse item, TextView statusView) {
        // The int overload of setText treats the value as a string resource id, not as text.
        statusView.setText(stringResourceForStatus(item.getStatus()));
        // The relative variant places the icon at the start side, so it follows layout direction;
        // the three zeros leave top, end and bottom without drawables.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(statusView,
                iconResourceForStatus(item.getStatus()), 0, 0, 0);
    }
}
