/*
 * Builds a batch of map shapes for houses and geometries and puts them on a map. addHouse and
 * addGeometry only queue MarkerOptions, PolylineOptions or PolygonOptions in mOptions. addToMap
 * turns each queued option into a live Marker, Polyline or Polygon on an ExtendedMapFragment or a
 * GoogleMap and records it in mObjects, and removeFromMap takes those objects off the map and
 * forgets them. The queue itself is kept, so a later addToMap shows the same shapes again, and
 * options queued after an addToMap appear only on the next call.
 */
package com.jalvivia.yards.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.ui.fonts.CustomFontTextView;
import com.jalvivia.yards.ui.fonts.FontMapping;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

public class YardObjectsMap {

    /**
     * Live map objects created by addToMap calls, in creation order; removeFromMap removes only
     * these.
     */
    private final List<Object> mObjects = new ArrayList<>();
    /**
     * Queued options of mixed types; nothing in this class ever removes them.
     */
    private final List<Object> mOptions = new ArrayList<>();

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public YardObjectsMap(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Falls back to the application context from Main.
     */
    public YardObjectsMap() {
        this(Main.getAppContext());
    }

    private BitmapDescriptor mIconDefaultDescriptor;

    public void setIconDefaultDescriptor(BitmapDescriptor iconDefaultDescriptor) {
        mIconDefaultDescriptor = iconDefaultDescriptor;
    }

    public BitmapDescriptor getIconDefaultDescriptor() {
        return mIconDefaultDescriptor;
    }

    private BitmapDescriptor mIconSelectedDescriptor;

    public void setIconSelectedDescriptor(BitmapDescriptor iconSelectedDescriptor) {
        mIconSelectedDescriptor = iconSelectedDescriptor;
    }

    public BitmapDescriptor getIconSelectedDescriptor() {
        return mIconSelectedDescriptor;
    }

    public void addToMap(ExtendedMapFragment extendedMapFragment) {
        // Each call adds every queued option again, so calling twice without removeFromMap puts
        // duplicate shapes on the map and both copies in mObjects. Options of any other type are
        // skipped.
        for (Object option : mOptions) {
            if (option instanceof MarkerOptions) {
                mObjects.add(extendedMapFragment.addMarker((MarkerOptions) option));
            } else if (option instanceof PolylineOptions) {
                mObjects.add(extendedMapFragment.addPolyline((PolylineOptions) option));
            } else if (option instanceof PolygonOptions) {
                mObjects.add(extendedMapFragment.addPolygon((PolygonOptions) option));
            }
        }
    }

    /**
     * Works like the ExtendedMapFragment overload but adds to a GoogleMap directly.
     */
    void addToMap(GoogleMap googleMap) {
        for (Object option : mOptions) {
            if (option instanceof MarkerOptions) {
                mObjects.add(googleMap.addMarker((MarkerOptions) option));
            } else if (option instanceof PolylineOptions) {
                mObjects.add(googleMap.addPolyline((PolylineOptions) option));
            } else if (option instanceof PolygonOptions) {
                mObjects.add(googleMap.addPolygon((PolygonOptions) option));
            }
        }
    }

    public void removeFromMap() {
        for (Object object : mObjects) {
            if (object instanceof Marker) {
                (( Marker) object).remove();
            } else if (object instanceof Polyline) {
                ((Polyline) object).remove();
            } else if (object instanceof Polygon) {
                ((Polygon) object).remove();
            }
        }

        // Cleared so that a second removeFromMap does not call remove again on objects already
        // gone, and so the next addToMap starts a fresh list.
        mObjects.clear();
    }

    /**
     * Queues one house marker with a fixed grey icon; isDisabled changes only its opacity.
     */
    public void addHouse(LatLng position, boolean isDisabled) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.draggable(false);
        // An anchor of (0.5, 0.5) puts the centre of the icon, not its bottom edge, on the
        // position.
        markerOptions.anchor(0.5f, 0.5f);
        // Uses zIndex 10, the same value as the point markers from addGeometry.
        markerOptions.zIndex(10);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_house_free_grey));

        if (isDisabled) {
            markerOptions.alpha(0.5f);
        } else {
            markerOptions.alpha(1.0f);
        }

        mOptions.add(markerOptions);
    }

    /**
     * Inflates a new text view with no parent for IconGenerator to render. testIcon is the text
     * shown and backgroundColor is an ARGB int.
     */
    private View inflateMarkerIcon(String testIcon, int backgroundColor) {
        CustomFontTextView customFontTextView = ( CustomFontTextView) mLayoutInflater.inflate(R.layout.layout_icon_test, null);
        customFontTextView.setBackgroundColor(backgroundColor);
        customFontTextView.setText(testIcon);

        return customFontTextView;
    }

    /**
     * Queues options for one geometry by its type: one marker per point, or a single polyline or
     * polygon through all points. With no points, Points queues nothing, while Line and Polygon
     * still queue an option with no vertices.
     */
    public void addGeometry(Geometry geometry, boolean isDisabled, String icon, String markerColor, String polylineColor, String polygonColor) {
        List<LatLng> points = geometry.getPoints();
        switch (geometry.getType()) {
            case Points:
                for (int i = 0; i < points.size(); i++) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(points.get(i));
                    markerOptions.draggable(false);
                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.zIndex(10);

                    if (isDisabled) {
                        markerOptions.alpha(0.5f);
                    } else {
                        markerOptions.alpha(1.0f);
                    }


                    // A text icon is drawn only when icon is non-null and FontMapping.apply maps
                    // it to non-null text; both other cases fall back to marker_polyline_default.
                    if (icon != null) {
                        String testIcon = FontMapping.apply(icon);


                        if (testIcon != null) {

                            IconGenerator iconGenerator = new IconGenerator(mContext);

                            // The background defaults to black and is parsed from polylineColor
                            // when that is given. For example, "#FF0000" gives red, while an
                            // unparsable value keeps black.
                            int color = Color.BLACK;

                            if (polylineColor != null) {
                                try {
                                    color = Color.parseColor(polylineColor);
                                } catch (Exception exception) {
                                    // unparsable color: keep the default
                                }
                            }

                            // A new IconGenerator is made for each point; makeIcon renders the
                            // inflated view into the bitmap used as that marker's icon.
                            iconGenerator.setContentView(inflateMarkerIcon(testIcon, color));
                            iconGenerator.setTextAppearance(R.style.iconGenText);
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
                        } else {
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_polyline_default));
                        }
                    } else {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_polyline_default));
                    }

                    mOptions.add(markerOptions);
                }
                break;
            case Line:
                PolylineOptions polylineOption = new PolylineOptions();
                // getDimension returns the resource's width already converted to pixels for the
                // current display.
                polylineOption.width(mContext.getResources().getDimension(R.dimen.widthPolyline));
                // Lines and polygons both use MapFragment.Z_INDEX_LINES, while markers use 10.
                polylineOption.zIndex(MapFragment.Z_INDEX_LINES);
                for (int i = 0; i < points.size(); i++) {
                    polylineOption.add(points.get(i));
                }

                if (isDisabled) {
                    // Masking with 0x7FFFFFFF clears the top bit of alpha and leaves RGB
                    // untouched; an opaque 0xFF336699 becomes 0x7F336699, about half opaque.
                    polylineOption.color(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPolylineLine, null) & 0x7FFFFFFF);
                } else {
                    polylineOption.color(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPolylineLine, null));
                }
                mOptions.add(polylineOption);
                break;
            case Polygon:
                PolygonOptions polygonOption = new PolygonOptions();
                polygonOption.strokeWidth(mContext.getResources().getDimension(R.dimen.widthPolygon));
                polygonOption.zIndex(MapFragment.Z_INDEX_LINES);

                for (int i = 0; i < points.size(); i++) {
                    polygonOption.add(points.get(i));
                }

                if (isDisabled) {
                    polygonOption.strokeColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPolygonLine, null) & 0x7FFFFFFF);
                    // The fill mask 0xAFFFFFFF caps alpha bits at 0xAF, so an opaque fill drops to
                    // alpha 175 of 255, which dims it less than the stroke's 0x7F.
                    polygonOption.fillColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPolygonFillSelected, null) & 0xAFFFFFFF);
                } else {
                    polygonOption.strokeColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPolygonLine, null));
                    // The fill colour is colorPolygonFillSelected in both branches; only its alpha
                    // differs.
                    polygonOption.fillColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPolygonFillSelected, null));
                }
                mOptions.add(polygonOption);
                break;
        }
    }



}
