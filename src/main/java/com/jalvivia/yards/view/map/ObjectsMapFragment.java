/*
 * Shows a yard's objects on a Google map inside a fragment and opens an edit screen when one of
 * them is tapped. The fragment passes its lifecycle calls on to the MapView and hands each object
 * to the inner Adapter. The Adapter turns an object's point, polyline or polygon attribute into
 * map shapes. The map arrives asynchronously, so the Adapter queues drawing commands until
 * attachMap runs and then replays them in order. Paired lookup maps between objects and shapes let
 * the click listeners turn a tapped shape back into its object. setItems must be called before
 * onViewCreated, which iterates the stored list.
 */
package com.jalvivia.yards.view.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.fonts.CustomFontTextView;
import com.jalvivia.yards.ui.fonts.FontMapping;
import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the yard and object list given by setItems and the navigation host found on attach; the
 * MapView exists only between onViewCreated and onDestroyView.
 */
public class ObjectsMapFragment extends Fragment {
    private ItemYard yard;
    private List<ItemYardObject> items;
    /**
     * Set in onAttach and cleared in onDetach; the click handler copies it to a local and skips
     * navigation when it is null, so a detached fragment never pushes a screen.
     */
    private TabsNavigationInterface navigation;

    private MapView mapView;

    private Adapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_objects_map, parent, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created before the map is requested, so the add loop below can run
        // whether or not the map is ready; commands issued too early wait in the adapter's queue.
        adapter = new Adapter(view.getContext(), LayoutInflater.from(view.getContext()));

        mapView = (MapView) view.findViewById(R.id.map);
        // MapView needs its host's lifecycle passed on, starting with onCreate and the saved
        // state; the overrides further down pass on start, resume, pause, stop, low memory and
        // destroy.
        mapView.onCreate(savedInstanceState);
        // The map is delivered later through this callback; until attachMap runs, the adapter only
        // queues drawing commands.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                adapter.attachMap(googleMap);
            }
        });
        adapter.setOnMarkerClickListener(new MarkerClickListener() {
            @Override
            public void onMarkerClick(final ItemYardObject item) {
                final TabsNavigationInterface iface = navigation;
                if (iface != null) {
                    final ObjectEditFragment fragment = new ObjectEditFragment();
                    // Passes the whole yard and object list to the edit screen, together with the
                    // tapped object.
                    fragment.setItem(yard, items, item, -1, -1, -1);
                    iface.onPushFragment(fragment, true);
                }
            }
        });
        // Requires setItems to have been called first; a null list throws NullPointerException
        // here. Every object is added each time the view is created.
        for (final ItemYardObject item : items) {
            adapter.add(item);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        navigation = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigation = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tied to the view's lifetime because onViewCreated builds a new MapView and adapter
        // whenever the view is recreated.
        mapView.onDestroy();
    }

    /**
     * Stores references only; objects are drawn in onViewCreated, so calling this after the view
     * exists does not redraw the map.
     */
    public void setItems(final ItemYard yard, final List<ItemYardObject> items) {
        this.yard = yard;
        this.items = items;
    }

    /**
     * A drawing step that needs the map; enqueue runs it at once or holds it until attachMap.
     */
    private interface Consumer {
        void apply(final GoogleMap map);
    }

    /**
     * Fired for taps on markers, polylines and polygons alike.
     */
    public interface MarkerClickListener {
        void onMarkerClick(final ItemYardObject item);
    }

    /**
     * Keeps, for each shape kind, a forward map from object to shape and an inverse map from shape
     * to object; the click listeners read only the inverse maps.
     */
    private static class Adapter {
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;

        private final Map<ItemYardObject, Marker> markersDirect = new HashMap<>();
        private final Map<Marker, ItemYardObject> markersInverse = new HashMap<>();
        private final Map<ItemYardObject, Polyline> polylinesDirect = new HashMap<>();
        private final Map<Polyline, ItemYardObject> polylinesInverse = new HashMap<>();
        private final Map<ItemYardObject, Polygon> polygonsDirect = new HashMap<>();
        private final Map<Polygon, ItemYardObject> polygonsInverse = new HashMap<>();
        /**
         * FIFO, so attachMap replays commands in the order add issued them, and the camera move
         * runs after the shape it follows.
         */
        private final Queue<Consumer> cmdQueue = new LinkedBlockingQueue<>();

        private MarkerClickListener markerClickListener = null;
        /**
         * Cleared by the first object that yields a drawable geometry, so the camera centres on
         * that object only.
         */
        private boolean shouldMoveToLocation = true;

        private GoogleMap map = null;

        public Adapter(final Context context,
                       final LayoutInflater inflater) {
            this.mContext = context;
            this.mLayoutInflater = inflater;
        }

        // Commands issued before the map is ready are queued and run once it is attached.
        public void enqueue(final Consumer consumer) {
            if (map == null) {
                cmdQueue.offer(consumer);
            } else {
                consumer.apply(map);
            }
        }

        /**
         * Walks the attributes and draws only the first Point, Polyline or Polygon attribute whose
         * geometry has points, then stops. It returns false as soon as such an attribute has a
         * null or empty geometry, even if a later one could be drawn. It returns true otherwise,
         * including when no geometry attribute exists. Example: attributes [text, Polyline of 3
         * points, Point] give one three-point line, and the Point is never reached.
         */
        public boolean add(final ItemYardObject item) {
            final String iconSlug = item.getObjectType().getIconSlug();
            final String fill = item.getObjectType().getFill();
            Geometry geo = null;
            for (final AttributeType attr : item.getAttributes()) {
                if (attr instanceof Attribute.Point) {
                    // The cast relies on getValue returning a Geometry for a Point attribute.
                    geo = (Geometry) attr.getValue(item);
                    if (geo == null) {
                        return false;
                    }
                    if ((geo.getPoints() == null) || (geo.getPoints().isEmpty())) {
                        return false;
                    }
                    final List<LatLng> points = geo.getPoints();
                    // One marker per point; each command captures its own options object, so the
                    // loop can finish before the map exists.
                    for (int i = 0; i < points.size(); ++i) {
                        final MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(points.get(i));
                        markerOptions.draggable(false);
                        markerOptions.anchor(0.5F, 0.5F);
                        markerOptions.zIndex(10.0F);
                        markerOptions.alpha(1.0F);
                        // A font glyph icon is used only when the slug exists and FontMapping maps
                        // it to a symbol; either missing step falls back to the default drawable.
                        if (iconSlug != null) {
                            final String iconFontSymbol = FontMapping.apply(iconSlug);
                            if (iconFontSymbol != null) {
                                // IconGenerator renders the inflated text view into a bitmap
                                // through makeIcon; a new generator is built for every point.
                                final IconGenerator generator = new IconGenerator(mContext);
                                int color = Color.BLACK;
                                if (fill != null) {
                                    try {
                                        // An unparseable fill string throws and is ignored,
                                        // leaving the colour black.
                                        color = Color.parseColor(fill);
                                    } catch (final Exception ignored) {
                                    }
                                }
                                generator.setContentView(inflateMarkerIcon(iconFontSymbol, color));
                                generator.setTextAppearance(R.style.iconGenText);
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(generator.makeIcon()));
                            } else {
                                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_polyline_default));
                            }
                        } else {
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_polyline_default));
                        }
                        enqueue(new Consumer() {
                            @Override
                            public void apply(final GoogleMap map) {
                                final Marker marker = map.addMarker(markerOptions);
                                // For a multi-point item, each marker overwrites the forward
                                // entry, so markersDirect keeps only the last one, while
                                // markersInverse keeps all of them and every marker stays
                                // tappable.
                                markersDirect.put(item, marker);
                                markersInverse.put(marker, item);
                            }
                        });
                    }
                } else if (attr instanceof Attribute.Polyline) {
                    geo = (Geometry) attr.getValue(item);
                    if (geo == null) {
                        return false;
                    }
                    if ((geo.getPoints() == null) || (geo.getPoints().isEmpty())) {
                        return false;
                    }
                    final List<LatLng> points = geo.getPoints();
                    final PolylineOptions polylineOptions = new PolylineOptions();
                    // getDimension returns the dimension resource in pixels, which is the unit the
                    // width expects.
                    polylineOptions.width(mContext.getResources().getDimension(R.dimen.widthPolyline));
                    polylineOptions.zIndex(20.0F);
                    // Without clickable(true) the map never reports taps on the line, and the
                    // polyline listener in attachMap would never fire.
                    polylineOptions.clickable(true);
                    // Vertices are added in list order, so the line follows the stored point
                    // order.
                    for (int i = 0; i < points.size(); ++i) {
                        polylineOptions.add(points.get(i));
                    }
                    polylineOptions.color(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPolylineLine, null));
                    enqueue(new Consumer() {
                        @Override
                        public void apply(final GoogleMap map) {
                            final Polyline polyline = map.addPolyline(polylineOptions);
                            polylinesDirect.put(item, polyline);
                            polylinesInverse.put(polyline, item);
                        }
                    });
                } else if (attr instanceof Attribute.Polygon) {
                    geo = (Geometry) attr.getValue(item);
                    if (geo == null) {
                        return false;
                    }
                    if ((geo.getPoints() == null) || (geo.getPoints().isEmpty())) {
                        return false;
                    }
                    final List<LatLng> points = geo.getPoints();
                    // Google Maps closes polygons itself, so the stored points need not repeat the
                    // first vertex.
                    final PolygonOptions polygonOptions = new PolygonOptions();
                    polygonOptions.strokeWidth(mContext.getResources().getDimension(R.dimen.widthPolygon));
                    polygonOptions.zIndex(20.0F);
                    polygonOptions.clickable(true);
                    for (int i = 0; i < points.size(); ++i) {
                        polygonOptions.add(points.get(i));
                    }
                    polygonOptions.strokeColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPolygonLine, null));
                    polygonOptions.fillColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPolygonFillSelected, null));

                    enqueue(new Consumer() {
                        @Override
                        public void apply(final GoogleMap map) {
                            final Polygon polygon = map.addPolygon(polygonOptions);
                            polygonsDirect.put(item, polygon);
                            polygonsInverse.put(polygon, item);
                        }
                    });
                }
                // Reached for every attribute. Non-geometry attributes leave geo null and are
                // skipped, so only a drawn geometry reaches the camera step and the break.
                if ((geo == null) || (geo.getPoints() == null) || (geo.getPoints().isEmpty())) {
                    continue;
                }
                if (shouldMoveToLocation) {
                    shouldMoveToLocation = false;
                    // Targets the first point of the first drawn geometry at zoom 15. This command
                    // is queued after the shape's own command.
                    final LatLng firstPoint = geo.getPoints().get(0);
                    enqueue(new Consumer() {
                        @Override
                        public void apply(final GoogleMap map) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(firstPoint, 15.0F));
                        }
                    });
                }
                // Stops after one drawn geometry, so later geometry attributes of the same item
                // are ignored.
                break;
            }
            return true;
        }

        /**
         * Drains the queue before storing the map, so queued commands run in order. Once map is
         * set, enqueue applies later commands directly.
         */
        public void attachMap(final GoogleMap map) {
            while (!cmdQueue.isEmpty()) {
                cmdQueue.remove().apply(map);
            }
            this.map = map;

            this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final Marker marker) {
                    // The listener is read at tap time, so it can be set before or after
                    // attachMap.
                    final MarkerClickListener listener = markerClickListener;
                    if (listener != null) {
                        final ItemYardObject item = markersInverse.get(marker);
                        if (item != null) {
                            listener.onMarkerClick(item);
                        }
                    }
                    // Returning false keeps the map's default marker behaviour after the listener
                    // runs.
                    return false;
                }
            });

            this.map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
                @Override
                public void onPolylineClick(final Polyline polyline) {
                    final MarkerClickListener listener = markerClickListener;
                    if (listener != null) {
                        final ItemYardObject item = polylinesInverse.get(polyline);
                        if (item != null) {
                            listener.onMarkerClick(item);
                        }
                    }
                }
            });

            this.map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                @Override
                public void onPolygonClick(final Polygon polygon) {
                    final MarkerClickListener listener = markerClickListener;
                    if (listener != null) {
                        final ItemYardObject item = polygonsInverse.get(polygon);
                        if (item != null) {
                            listener.onMarkerClick(item);
                        }
                    }
                }
            });
        }

        public void detachMap(final GoogleMap map) {
            // Clears the stored map before unhooking the listeners, so later enqueue calls queue
            // again instead of drawing. Existing shapes and lookup maps are kept.
            final GoogleMap mapLocal = this.map;
            this.map = null;
            if (mapLocal == null) {
                return;
            }
            mapLocal.setOnMarkerClickListener(null);
            mapLocal.setOnPolylineClickListener(null);
            mapLocal.setOnPolygonClickListener(null);
        }

        public void setOnMarkerClickListener(final MarkerClickListener markerClickListener) {
            this.markerClickListener = markerClickListener;
        }

        private View inflateMarkerIcon(final String iconFontSymbol,
                                       final int color) {
            // Inflated without a parent because IconGenerator renders it off screen; the
            // background carries the fill colour and the text shows the glyph.
            final CustomFontTextView textView = (CustomFontTextView) mLayoutInflater.inflate(R.layout.layout_icon_test, null);
            textView.setBackgroundColor(color);
            textView.setText(iconFontSymbol);
            return textView;
        }
    }
}
