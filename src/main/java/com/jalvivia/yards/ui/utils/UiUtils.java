/*
 * Static helpers turn app data into what a screen shows: tinted toolbar and image icons,
 * coordinate and timestamp text, image loads into views, and map camera moves and bounds built
 * from a yard's points. All tinting goes through one core routine that mutates a drawable and
 * applies a color filter. The overloads that take a color resource id only resolve it to a color
 * and delegate. Each image loader cancels the caller's unfinished previous task and clears the
 * view before asking the image manager singleton for a new load. It returns the new task so the
 * caller can pass it back on the next call. Camera and center helpers fit a bounding box around
 * the yard's points and fall back to the app's default camera or point.
 */
package com.jalvivia.yards.ui.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ImageView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.time.FastDateFormat;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.List;
import java.util.Locale;

public class UiUtils {

    /**
     * Shared, day-first formatters used by getDateAsString and getDatetimeAsString; Locale.US
     * keeps the digits and separators the same whatever the device language is.
     */
    private static final FastDateFormat mDateFormat = FastDateFormat.getInstance("dd.MM.yyyy", Locale.US);
    private static final FastDateFormat mDatetimeFormat = FastDateFormat.getInstance("dd.MM.yyyy, HH:mm", Locale.US);

    /**
     * Resolves the resource id with a null theme, so theme attributes are not applied, then tints
     * every toolbar icon with the resulting color.
     */
    public static void setToolbarTintColor(Resources res, Toolbar toolbar, @ColorRes int colorIdRes) {
        int color = ResourcesCompat.getColor(res, colorIdRes, null);
        setToolbarTintColor(toolbar, color);
    }

    /**
     * Tints the navigation icon, the overflow icon and every menu icon including those in
     * submenus; any of these may be absent and is then skipped.
     */
    public static void setToolbarTintColor(Toolbar toolbar, @ColorInt int color) {
        setToolbarNavigationTintColor(toolbar, color);
        setToolbarOverflowTintColor(toolbar, color);
        setToolbarMenuIconsTintColor(toolbar, color);
    }

    private static void setToolbarNavigationTintColor(Resources res, Toolbar toolbar, @ColorRes int colorIdRes) {
        int color = ResourcesCompat.getColor(res, colorIdRes, null);
        setToolbarNavigationTintColor(toolbar, color);
    }

    private static void setToolbarNavigationTintColor(Toolbar toolbar, @ColorInt int color) {
        // getNavigationIcon returns null when no navigation icon is set; the null check in
        // setDrawableTintColor handles that.
        Drawable drawable = toolbar.getNavigationIcon();
        setDrawableTintColor(drawable, color);
    }

    private static void setToolbarOverflowTintColor(Resources res, Toolbar toolbar, @ColorRes int colorIdRes) {
        int color = ResourcesCompat.getColor(res, colorIdRes, null);
        setToolbarOverflowTintColor(toolbar, color);
    }

    private static void setToolbarOverflowTintColor(Toolbar toolbar, @ColorInt int color) {
        Drawable drawable = toolbar.getOverflowIcon();
        setDrawableTintColor(drawable, color);
        toolbar.setOverflowIcon(drawable);
    }

    private static void setToolbarMenuIconsTintColor(Resources res, Toolbar toolbar, @ColorRes int colorIdRes) {
        int color = ResourcesCompat.getColor(res, colorIdRes, null);
        setToolbarMenuIconsTintColor(toolbar, color);
    }

    private static void setToolbarMenuIconsTintColor(Toolbar toolbar, @ColorInt int color) {
        Menu menu = toolbar.getMenu();
        if (menu != null) {
            setMenuIconsTintColor(menu, color);
        }
    }

    /**
     * Walks the menu depth-first: each item's icon is tinted, then its submenu is walked the same
     * way, so nested menus of any depth get the same color. Items without an icon are passed over.
     */
    private static void setMenuIconsTintColor(Menu menu, @ColorInt int color) {
        final int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);

            Drawable drawable = item.getIcon();
            if (drawable != null) {
                setDrawableTintColor(drawable, color);
            }

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                setMenuIconsTintColor(subMenu, color);
            }
        }
    }

    public static void setImageViewTintColor(Resources res, ImageView imageView, @ColorRes int colorIdRes) {
        int color = ResourcesCompat.getColor(res, colorIdRes, null);
        setImageViewTintColor(imageView, color);
    }

    public static void setImageViewTintColor(ImageView imageView, @ColorInt int color) {
        Drawable drawable = imageView.getDrawable();
        setDrawableTintColor(drawable, color);
    }

    private static void setDrawableTintColor(Resources res, Drawable drawable, @ColorRes int colorIdRes) {
        int color = ResourcesCompat.getColor(res, colorIdRes, null);
        setDrawableTintColor(drawable, color);
    }

    /**
     * mutate() gives this drawable its own state, so the filter does not spread to other drawables
     * loaded from the same resource that share that state. SRC_ATOP paints the color only over the
     * drawable's non-transparent pixels, keeping its shape and alpha. A null drawable is ignored.
     */
    private static void setDrawableTintColor(Drawable drawable, @ColorInt int color) {
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Combines both notations, for example 55.7512, 37.6184 gives 55°45'4"N, 37°37'6"E (55.751200,
     * 37.618400).
     */
    public static String getLocationAsString(LatLng location) {
        return String.format(Locale.US,"%s (%s)",
                getLocationAsDMS(location),
                getLocationAsDecimalString(location)
        );
    }

    /**
     * Six decimal places with a dot as the separator, because Locale.US is passed instead of the
     * default locale.
     */
    public static String getLocationAsDecimalString(LatLng location) {
        return String.format(Locale.US,"%.06f, %.06f",
                location.latitude,
                location.longitude
        );
    }

    /**
     * Zero counts as north or east because the tests use >= 0, and convert drops the sign, so the
     * letter is the only place the hemisphere shows.
     */
    private static String getLocationAsDMS(LatLng location) {
        return convert(location.latitude) + (location.latitude >= 0 ? 'N' : 'S') + ", " +
                convert(location.longitude) + (location.longitude >= 0 ? 'E' : 'W');
    }

    /**
     * Splits degrees into whole degrees, minutes and seconds by flooring each part, for example
     * 55.7512 gives 55°45'4". Negative values are split by their absolute value, so -0.5 gives
     * d = 0 and m = 30; the sign is shown only by the hemisphere letter.
     */
    private static String convert(double degree) {
        int d = (int) Math.floor(Math.abs(degree));
        int m = (int) Math.floor((Math.abs(degree) - d) * 60);
        int s = (int) Math.floor(((Math.abs(degree) - d) * 60 - m) * 60);

        return d + "°" + m + "\'" + s + "\"";
    }

    /**
     * A null time gives an empty string instead of an exception, so callers can pass an optional
     * timestamp straight through.
     */
    public static String getDateAsString(Long time) {
        return time != null ? mDateFormat.format(time) : "";
    }

    public static String getDatetimeAsString(Long time) {
        return time != null ? mDatetimeFormat.format(time) : "";
    }

    /**
     * Adds a ", " separator only when the builder already holds text, and skips null or empty
     * strings. Adding "A", "", then "B" to an empty builder gives "A, B". It is package-private
     * and used here to join house addresses.
     */
    static void addToBuilderIfNeed(StringBuilder builder, String string) {
        if (string != null && string.length() > 0) {
            if (builder.length() > 0) {
                builder.append(", ");
            }

            builder.append(string);
        }
    }

    /**
     * An earlier task that has not completed is cancelled, then the view is cleared so the old
     * image is not shown while the new one loads. The requested size is the view's current width
     * and height, which are 0 before the view has been laid out. The bitmap is set only when the
     * load returns one, so a null result leaves the view empty. Callers keep the returned task and
     * pass it back as task on the next call for the same view.
     */
    public static ImageManager.GetImageTask fillImage(final ItemPicture picture,
                                                      ImageManager.GetImageTask task,
                                                      final ImageView imageView) {
        if (task != null && !task.isCompleted()) {
            task.cancel();
        }

        imageView.setImageBitmap(null);

        return ImageManager.getInstance().getImage(picture, imageView.getWidth(), imageView.getHeight(), new ImageManager.GetImageCompletion() {
            @Override
            public void onPicture(Bitmap picture) {
                if (picture != null) {
                    Log.d("UiUtils", "width: " + imageView.getWidth() + ", height: " + imageView.getHeight());
                    imageView.setImageBitmap(picture);
                }
            }
        });
    }

    /**
     * The image manager is asked without a target size, and the loaded bitmap goes only to the
     * given completion; this method itself never sets it on the view.
     */
    public static ImageManager.GetImageTask fillImage(final ItemPicture picture,
                                                      ImageManager.GetImageTask task,
                                                      final ImageView imageView,
                                                      ImageManager.GetImageCompletion completion) {
        if (task != null && !task.isCompleted()) {
            task.cancel();
        }

        imageView.setImageBitmap(null);

        return ImageManager.getInstance().getImage(picture, completion);
    }

    /**
     * Works like the first overload, but the load size is the given widthPx and heightPx instead
     * of the view's current size, so it does not depend on the view having been laid out.
     */
    public static ImageManager.GetImageTask fillImage(final ItemPicture picture,
                                                      ImageManager.GetImageTask task,
                                                      final ImageView imageView,
                                                      final int widthPx,
                                                      final int heightPx) {
        if (task != null && !task.isCompleted()) {
            task.cancel();
        }

        imageView.setImageBitmap(null);

        return ImageManager.getInstance().getImage(picture, widthPx, heightPx, new ImageManager.GetImageCompletion() {
            @Override
            public void onPicture(Bitmap picture) {
                if (picture != null) {
                    Log.d("UiUtils", "width: " + imageView.getWidth() + ", height: " + imageView.getHeight());
                    imageView.setImageBitmap(picture);
                }
            }
        });
    }

    /**
     * Explicit size, and the result goes only to completion, which has to put it on the view.
     */
    public static ImageManager.GetImageTask fillImage(final ItemPicture picture,
                                                      ImageManager.GetImageTask task,
                                                      final ImageView imageView,
                                                      ImageManager.GetImageCompletion completion,
                                                      final int widthPx,
                                                      final int heightPx) {
        if (task != null && !task.isCompleted()) {
            task.cancel();
        }

        imageView.setImageBitmap(null);

        return ImageManager.getInstance().getImage(picture, widthPx, heightPx, completion);
    }

    /**
     * Chooses the camera in this order. A null yard gives the default camera. A yard area with
     * points is fitted with the mapPadding dimension around it. Only when the area is null is the
     * editable attribute named "territory" read as a polygon and fitted the same way. Anything
     * else, including an area that exists but has no points, gives the default camera.
     */
    public static CameraUpdate createCameraUpdate(ItemYard itemYard) {
        if (itemYard == null) {
            return Main.getDefaultCameraUpdate();
        }

        Geometry geometry = itemYard.getArea();

        if (geometry != null && geometry.getPoints().size() > 0) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : geometry.getPoints()) {
                builder.include(point);
            }

            // This form of newLatLngBounds takes its size from the map view, so the update has to
            // be applied after the map has been laid out.
            return CameraUpdateFactory.newLatLngBounds(builder.build(),
                    Main.getAppContext().getResources().getDimensionPixelSize(R.dimen.mapPadding));
        }

        if (geometry == null) {
            AttributeType territory = null;
            List<AttributeType> attrs = itemYard.getEditableAttributes();
            // The loop does not stop at the first match, so when several attributes have that
            // field name the last one wins.
            for (AttributeType attr : attrs) {
                if (attr.getFieldName().equals("territory")) {
                    territory = attr;
                }
            }

            if (territory != null) {
                // This cast assumes the "territory" attribute is a polygon attribute. A geometry
                // with no points falls back to the default camera.
                geometry = ((Attribute.Polygon) territory).getValue(itemYard);
                if (geometry != null && geometry.getPoints().size() > 0) {
                    LatLngBounds.Builder builder = LatLngBounds.builder();
                    for (LatLng point : geometry.getPoints()) {
                        builder.include(point);
                    }

                    return CameraUpdateFactory.newLatLngBounds(builder.build(),
                            Main.getAppContext().getResources().getDimensionPixelSize(R.dimen.mapPadding));
                }
            }
        }

        return Main.getDefaultCameraUpdate();
    }

    /**
     * Fits the area into an explicit widthPx by heightPx viewport with padding pixels on each
     * side, so the update does not depend on the map's layout. Unlike the one-argument form it
     * does not look at the territory attribute, and it needs a non-null yard.
     */
    public static CameraUpdate createCameraUpdate(ItemYard itemYard, int widthPx, int heightPx, int padding) {
        Geometry area = itemYard.getArea();
        if (area != null && area.getPoints().size() > 0) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : area.getPoints()) {
                builder.include(point);
            }

            return CameraUpdateFactory.newLatLngBounds(builder.build(), widthPx, heightPx, padding);
        }

        return Main.getDefaultCameraUpdate();
    }

    /**
     * The center of the area's bounding box, not of the polygon itself. An area with no points
     * falls back to the default point.
     */
    public static LatLng createCenterPoint(ItemYard itemYard) {
        Geometry geometry = itemYard.getArea();
        if (geometry != null && geometry.getPoints().size() > 0) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : geometry.getPoints()) {
                builder.include(point);
            }

            return builder.build().getCenter();
        }

        return Main.getDefaultPoint();
    }

    /**
     * Builds a square box around center with a half-side of about radiusMeters. The corners lie
     * radius times √2 away along the 225° (south-west) and 45° (north-east) headings. A radius of
     * 1000 m therefore puts each corner about 1414 m from the center, roughly 1000 m south and
     * 1000 m west, or north and east, so a circle of that radius fits inside the bounds.
     */
    public static LatLngBounds createBounds(LatLng center, double radiusMeters) {
        LatLng southwest = SphericalUtil.computeOffset(center, radiusMeters * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radiusMeters * Math.sqrt(2.0), 45);

        return new LatLngBounds(southwest, northeast);
    }
}
