/*
 * Builds YardObjectsMap collections of map geometry and hands each finished map to a
 * Database.Consumer callback. createYardObjectsMap adds the current yard's area, its objects and
 * icon descriptors taken from the edited object's type. When the area has points, it also asks the
 * database for yards in a box around the area's center and adds their areas from inside that
 * callback. The synchronous path and the callback fill the same map object, and an AtomicBoolean
 * decides which of the two calls the consumer, so it is called once. The createYardMap overloads
 * build simpler maps and always return false.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.ui.common.YardObjectsMap;
import com.jalvivia.yards.ui.fonts.CustomFontTextView;
import com.jalvivia.yards.ui.fonts.FontMapping;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class YardObjectsMapUtils {

    /**
     * Passes an empty map to the consumer only when currentYard is non-null; with a null yard the
     * consumer is never called.
     */
    public static boolean createYardMap(
        ItemYard currentYard,
        AttributeType editedAttribute,
        Database.Consumer<YardObjectsMap> consumer
    ) {
        YardObjectsMap result = new YardObjectsMap();
        if (currentYard != null) consumer.consume(result);
        return false;
    }

    /**
     * Collects the "territory" polygon of each yard in yardsInRange except the one whose inner id
     * equals currentYard's inner id. A yard whose id or inner id is null is never treated as the
     * current one, so its territory is always added.
     */
    public static boolean createYardMap(ItemYard currentYard, AttributeType editedAttribute, Database.Consumer<YardObjectsMap> consumer, List<ItemYard> yardsInRange) {
        YardObjectsMap result = new YardObjectsMap();

        for (ItemYard yard : yardsInRange) {
            if (yard.getId() == null
                    || yard.getId().getId() == null
                    || !yard.getId().getId().equals(currentYard.getId().getId())) {
                Attribute.Polygon geometry = null;

                // Takes the first attribute named "territory"; the cast throws ClassCastException
                // if that attribute is not an Attribute.Polygon.
                for (AttributeType attr : yard.getEditableAttributes()) {
                    if ("territory".equals(attr.getFieldName())) {
                        geometry = (Attribute.Polygon) attr;
                        break;
                    }
                }

                for (AttributeType attr : yard.getEditableAttributes()) {
                    if (attr instanceof Attribute.StatusItemT) {
                        Attribute.StatusItemT t = (Attribute.StatusItemT) attr;
                        break;
                    }
                }

                // Yards without a territory attribute add nothing.
                if (geometry == null) continue;

                // Territories are added with false as the second argument and no style strings,
                // whereas yard areas elsewhere pass true.
                result.addGeometry(geometry.getValue(yard), false, null, null, null,null);
            }
        }

        if (currentYard != null) consumer.consume(result);
        return false;
    }

    public static void createYardObjectsMap(final ItemYard currentYard,
                          List<? extends ItemYardObject> currentYardObjects,
                          ItemYardObject editedYardObject,
                          AttributeType editedAttribute,
                          final Database.Consumer<YardObjectsMap> consumer) {

        // Set to true once the async yard lookup is started, because that callback then owns the
        // consumer call; the last line skips its own call so the consumer is not called twice.
        final AtomicBoolean isLoadingDataAsync = new AtomicBoolean(false);
        final YardObjectsMap result = new YardObjectsMap();
        if (currentYard != null) {

            final Geometry area = currentYard.getArea();

            if (area != null) {
                result.addGeometry(area, true, null, null,null, null);

                // An area with no points starts no lookup, so the consumer is called synchronously
                // at the end.
                if (area.getPoints().size() > 0) {
                    isLoadingDataAsync.set(true);

                    final LatLng center;
                    // With two or more points, the center is the middle of their bounding box: for
                    // example, (10, 20) and (12, 24) give (11, 22). A single point is its own
                    // center.
                    if (area.getPoints().size() > 1) {
                        LatLngBounds.Builder areaBoundsBuilder = LatLngBounds.builder();
                        for (LatLng latLng : area.getPoints()) {
                            areaBoundsBuilder.include(latLng);
                        }

                        final LatLngBounds areaBounds = areaBoundsBuilder.build();
                        center = areaBounds.getCenter();
                    } else {
                        center = area.getPoints().get(0);
                    }

                    // computeOffsetOrigin returns the point from which moving 100 m on the given
                    // heading reaches the center. Heading 0 therefore gives a point 100 m south,
                    // and heading 90 gives a point 100 m west. The four points span a box about
                    // 200 m on each side.
                    LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                    boundsBuilder.include(SphericalUtil.computeOffsetOrigin(center, 100, 0));
                    boundsBuilder.include(SphericalUtil.computeOffsetOrigin(center, 100, 90));
                    boundsBuilder.include(SphericalUtil.computeOffsetOrigin(center, 100, 180));
                    boundsBuilder.include(SphericalUtil.computeOffsetOrigin(center, 100, 270));

                    final LatLngBounds yardsBounds = boundsBuilder.build();

                    // Each nearby yard except the current one (by id equality) is added with a
                    // null object list, so only its area goes in. The consumer then receives the
                    // shared result.
                    Database.getInstance().getYardsAsync(null, yardsBounds, new Database.Consumer<List<ItemYard>>() {
                        @Override
                        public void consume(List<ItemYard> element) {
                            for (ItemYard yard : element) {
                                if (currentYard.getId().equals(yard.getId())) continue;
                                addToYardObjectsMap(result, yard, null, editedYardObject, editedAttribute);
                            }

                            consumer.consume(result);
                        }
                    });
                }
            }

            // Runs whether or not the lookup started. editedYardObject must be non-null here
            // because its object type is read directly.
            addToYardObjectsMap(result, currentYard, currentYardObjects, editedYardObject, editedAttribute);
            setIconDescriptors(result, Main.getAppContext(), editedYardObject.getObjectType().getIconSlug(),
                                editedYardObject.getObjectType().getFill(),
                                editedYardObject.getObjectType().getOutline(),
                                editedYardObject.getObjectType().getLineType());
        }

        if (!isLoadingDataAsync.get()) consumer.consume(result);
    }

    /**
     * Builds the default and selected marker icons from the font glyph that FontMapping returns
     * for iconSlug. A valid fill colour becomes the background, for example "#00FF00" gives green.
     * An unparseable fill makes Color.parseColor throw, which is caught, and the background stays
     * black. The two icons differ only in glyph tint. When no glyph maps, fixed drawables are used
     * instead.
     */
    private static void setIconDescriptors(YardObjectsMap map, Context context, String iconSlug, String fill, String outline, String lineType) {
        final String iconFontSymbol = FontMapping.apply(iconSlug);

        if (iconFontSymbol != null) {
            IconGenerator defaultIconGenerator = new IconGenerator(context);
            IconGenerator selectedIconGenerator = new IconGenerator(context);

            int color = Color.BLACK;
            if(fill != null) {
                try {
                    color = Color.parseColor(fill);
                }catch(Exception e){}
            }

            defaultIconGenerator.setContentView(inflateMarkerTintIcon(context, iconFontSymbol,color, Color.parseColor("#888888")));
            selectedIconGenerator.setContentView(inflateMarkerTintIcon(context, iconFontSymbol,color, Color.parseColor("#FC9A5A")));
            defaultIconGenerator.setTextAppearance(R.style.iconGenText);
            selectedIconGenerator.setTextAppearance(R.style.iconGenText);

            map.setIconDefaultDescriptor(BitmapDescriptorFactory.fromBitmap(defaultIconGenerator.makeIcon()));
            map.setIconSelectedDescriptor(BitmapDescriptorFactory.fromBitmap(selectedIconGenerator.makeIcon()));
        } else {
            map.setIconDefaultDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.marker_polyline_default));
            map.setIconSelectedDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.marker_polyline_selected));
        }
    }

    /**
     * Inflated without a parent because the view only serves as IconGenerator content and is never
     * attached to a window.
     */
    private static View inflateMarkerTintIcon(Context context, String iconFontSymbol, int backgroundColor, int tintColor) {
        CustomFontTextView textView = (CustomFontTextView) LayoutInflater.from(context)
                .inflate(R.layout.layout_icon_test, null);
        textView.setText(iconFontSymbol);
        textView.setTextColor(tintColor);
        textView.setBackgroundColor(backgroundColor);

        return textView;
    }

    /**
     * Adds a yard's area with the flag true, then each Point, Polyline or Polygon attribute of its
     * objects; other attribute kinds are ignored. Objects of the same type as the edited one pass
     * false for attributes sharing the edited attribute's field name. For example, with an edited
     * type T and field "line", another T object's "line" passes false and its "pos" passes true.
     */
    private static void addToYardObjectsMap(
        YardObjectsMap map,
        ItemYard yard,
        List<? extends ItemYardObject> yardObjects,
        ItemYardObject editedYardObject,
        AttributeType editedAttribute    
    ) {
        // First, adding yard area itself
        Geometry area = yard.getArea();
        if (area != null) {
            map.addGeometry(area, true, null, null, null, null);
        }

        // A null list, as passed for neighbouring yards, adds only the area.
        if (yardObjects != null) {
            for (ItemYardObject yardObject : yardObjects) {
                boolean isSimilarYardObject = (yardObject.getObjectType().getId() == editedYardObject.getObjectType().getId());

                for (AttributeType attr : yardObject.getAttributes()) {
                    // Skips the attribute being edited on the edited object itself; attributes are
                    // compared by reference, not by equals.
                    if (yardObject.getId().equals(editedYardObject.getId())
                    && attr == editedAttribute) continue;

                    boolean isSimilarAttribute = false;
                    if (isSimilarYardObject) {
                        isSimilarAttribute = attr.getFieldName().equals(editedAttribute.getFieldName());
                    }

                    if (attr instanceof Attribute.Point) {
                        Geometry geometry = ((Attribute.Point) attr).getValue(yardObject);
                        if (geometry != null) {
                            map.addGeometry(geometry, !isSimilarAttribute, yardObject.getObjectType().getIconSlug(),
                                                                           yardObject.getObjectType().getOutline(),
                                                                           yardObject.getObjectType().getFill(),
                                                                           yardObject.getObjectType().getLineType());
                        }
                    } else if (attr instanceof Attribute.Polyline) {
                        Geometry geometry = ((Attribute.Polyline) attr).getValue(yardObject);
                        if (geometry != null) {
                            map.addGeometry(geometry, !isSimilarAttribute, yardObject.getObjectType().getIconSlug(),
                                                                           yardObject.getObjectType().getOutline(),
                                                                           yardObject.getObjectType().getFill(),
                                                                           yardObject.getObjectType().getLineType());
                        }
                    } else if (attr instanceof Attribute.Polygon) {
                        Geometry geometry = ((Attribute.Polygon) attr).getValue(yardObject);
                        if (geometry != null) {
                            map.addGeometry(geometry, !isSimilarAttribute, yardObject.getObjectType().getIconSlug(),
                                                                           yardObject.getObjectType().getOutline(),
                                                                           yardObject.getObjectType().getFill(),
                                                                           yardObject.getObjectType().getLineType());
                        }
                    }   
                }
            }
        }
    }

    /**
     * Corners lie radius·√2 from the center on headings 225 and 45, so each edge of the box is
     * about radius from the center. For example, radius 100 puts the corners about 141.4 m away.
     */
    public LatLngBounds circleToBounds(LatLng center, double radius) {
        double distanceFromCenterToCorner = radius * Math.sqrt(2.0);
        LatLng southwestCorner =
                SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 225.0);
        LatLng northeastCorner =
                SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0);
        return new LatLngBounds(southwestCorner, northeastCorner);
    }

}
