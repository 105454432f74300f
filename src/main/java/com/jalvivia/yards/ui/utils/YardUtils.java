/*
 * Fills list and detail views for a yard: a title from its type and first house address, a
 * description from the other addresses, the first photo, completion status, object and house
 * counts, and the status with its last change time. Each fill method writes straight into the
 * given view. The object count is the only value read asynchronously from the database, so its
 * text appears only when the callback runs.
 */
package com.jalvivia.yards.ui.utils;

import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.database.Database;

import java.util.List;

public class YardUtils {

    private static String createTitle(ItemYard yard) {
        String yardType = "";
        // Only YARD and PUBLIC get a prefix; any other type leaves it empty.
        switch (yard.getType()) {
            case YARD:
                yardType = "ДТ: ";
                break;
            case PUBLIC:
                yardType = "ОТ: ";
                break;
        }

        List<ItemHouse> houses = yard.getHouses();
        // With no houses the title is the prefix alone, which is empty for other types.
        return houses.size() > 0 ? yardType + houses.get(0).getAddress() : yardType + "";
    }

    private static String createDescription(ItemYard yard) {
        List<ItemHouse> houses = yard.getHouses();
        if (houses.size() > 1) {
            StringBuilder builder = new StringBuilder();
            // Starts at index 1 because the first address is already in the title. Null or empty
            // addresses are skipped, so houses with addresses A, B and C give "B, C".
            for (int i = 1; i < houses.size(); ++i) {
                UiUtils.addToBuilderIfNeed(builder, houses.get(i).getAddress());
            }

            return builder.toString();
        }

        return "";
    }

    /**
     * The view is cleared and the old task cancelled even when there are no pictures, and null is
     * returned when nothing is loaded.
     */
    public static ImageManager.GetImageTask fillPhoto(ItemYard itemYard,
                                                      ImageManager.GetImageTask task,
                                                      ImageView imageView) {
        imageView.setImageBitmap(null);

        List<ItemPicture> pictures = itemYard.getPictures();
        if (pictures.size() > 0) {
            // Only the first picture is loaded; the rest are ignored here.
            return UiUtils.fillImage(pictures.get(0), task, imageView);
        }

        if (task != null && !task.isCompleted()) {
            task.cancel();
        }
        return null;
    }

    public static void fillTitle(ItemYard itemYard, TextView textView) {
        textView.setText(YardUtils.createTitle(itemYard));
    }

    public static void fillDescription(ItemYard itemYard, TextView textView) {
        textView.setText(YardUtils.createDescription(itemYard));
    }

    public static void fillStatus(ItemYard itemYard, TextView textView) {
        // The status text and background change together: green when everything is complete, gray
        // otherwise.
        if (itemYard.isAllComplete()) {
            textView.setText(R.string.all_yard_status_completed);
            textView.setBackgroundResource(R.drawable.bg_rounded_green);
        } else {
            textView.setText(R.string.all_yard_status_not_completed);
            textView.setBackgroundResource(R.drawable.bg_rounded_gray);
        }
    }

    public static void fillObjectCount(ItemYard itemYard, final TextView textView) {
        // The text is set only when the database callback runs, so the view keeps whatever it
        // showed until then.
        Database.getInstance().getYardObjectsAsync(itemYard.getId(), new Database.Consumer<List<ItemYardObject>>() {
            @Override
            public void consume(List<ItemYardObject> element) {
                int objCount = element.size();
                if (objCount > 0) {
                    // The count fills the placeholder in the objects-count string; zero uses a
                    // separate no-objects string instead.
                    textView.setText(Main.getAppContext().getResources().getString(R.string.all_yard_objects_count, objCount));
                } else {
                    textView.setText(R.string.all_yard_no_objects);
                }
            }
        });
    }

    public static void fillHouseCount(ItemYard itemYard, TextView textView) {
        // Counted from the houses already on the yard, so unlike the object count this text is set
        // at once.
        int objCount = itemYard.getHouses().size();
        if (objCount > 0) {
            textView.setText(Main.getAppContext().getResources().getString(R.string.all_yard_houses_count, objCount));
        } else {
            textView.setText(R.string.all_yard_no_houses);
        }
    }

    public static void fillStatusAndDate(ItemYard itemYard, TextView textView) {
        String status = Main.getAppContext().getResources().getString(itemYard.isAllComplete() ? R.string.all_yard_status_completed : R.string.all_yard_status_not_completed);
        // Prefers the modified time and falls back to the created time.
        long date = itemYard.getModified() != null ? itemYard.getModified() : itemYard.getCreated();
        // The outer String.format uses the default locale, while the date part comes from the
        // Locale.US formatter in UiUtils.
        textView.setText(String.format("%s (%s)", status, UiUtils.getDatetimeAsString(date)));
    }
}
