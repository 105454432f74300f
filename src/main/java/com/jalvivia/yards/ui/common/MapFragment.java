/*
 * Shows a Google map whose base layer follows the app's map-type setting: either one of the
 * built-in Google map types or raster tiles fetched by URL from external tile servers.
 * updateSettingsMap translates the stored setting into the private MapType, setMapType records it,
 * and updateMap swaps the tile overlays. A local broadcast repeats this whenever the setting
 * changes. updateMap needs both the map, which is delivered asynchronously after construction, and
 * a chosen type, so whichever arrives second triggers the drawing. The tile providers are static
 * and shared by every instance, and the Mapbox ones read an access token that the first
 * constructor loads from manifest metadata.
 */
package com.jalvivia.yards.ui.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.settings.Settings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapFragment extends SupportMapFragment {
    /**
     * Draw order: tile layers use 10, and the cadastral stack also uses 11 and 12, so anything
     * given the line or marker index draws above every base layer.
     */
    public static final int Z_INDEX_LINES = 20;
    public static final int Z_INDEX_MARKERS = 30;
    private static final int Z_INDEX_TILE = 10;

    /**
     * Placeholders are x, y and zoom, in that order, as query parameters.
     */
    private static final String TWOGIS_0_URL = "http://tile0.maps.2gis.com/tiles?x=%d&y=%d&z=%d&v=1";

    /**
     * Path order is zoom, x, y, which is the order the OpenStreetMap provider passes them in.
     */
    private static final String OPENSTREETMAPS_A_URL = "https://a.tile.openstreetmap.org/%d/%d/%d.png";

    /**
     * All Mapbox templates share one shape: zoom, x, y, then the access token. The 256 path
     * segment matches the 256-pixel tiles their providers declare.
     */
    private static final String MAPBOX_STREETS_URL = "https://api.mapbox.com/" +
            "styles/v1/mapbox/streets-v9/tiles/256/%d/%d/%d?access_token=%s";
    private static final String MAPBOX_OUTDOORS_URL = "https://api.mapbox.com/" +
            "styles/v1/mapbox/outdoors-v9/tiles/256/%d/%d/%d?access_token=%s";
    private static final String MAPBOX_LIGHT_URL = "https://api.mapbox.com/" +
            "styles/v1/mapbox/light-v9/tiles/256/%d/%d/%d?access_token=%s";
    private static final String MAPBOX_DARK_URL = "https://api.mapbox.com/" +
            "styles/v1/mapbox/dark-v9/tiles/256/%d/%d/%d?access_token=%s";
    private static final String MAPBOX_SATELLITE_URL = "https://api.mapbox.com/" +
            "styles/v1/mapbox/satellite-v9/tiles/256/%d/%d/%d?access_token=%s";
    private static final String MAPBOX_SATELLITE_STREETS_URL = "https://api.mapbox.com/" +
            "styles/v1/mapbox/satellite-streets-v9/tiles/256/%d/%d/%d?access_token=%s";

    /**
     * ArcGIS tile paths take level, row, column, which is why both cadastral tile providers pass
     * zoom, y, x.
     */
    private static final String CADASTRAL_BASE_MAP_URL = "http://apkk5.rosreestr.ru/arcgis/rest/services/BaseMaps/BaseMap/MapServer/tile/%d/%d/%d";
    private static final String CADASTRAL_ANNO_URL = "http://apkk5.rosreestr.ru/arcgis/rest/services/BaseMaps/Anno/MapServer/tile/%d/%d/%d";
    /**
     * The export request takes a comma list of layer ids, a dpi and a box as xmin, ymin, xmax,
     * ymax in the same spatial reference as the image. Its 1024 by 1024 size matches the
     * 1024-pixel provider that fills it.
     */
    private static final String CADASTRAL_CADASTRE_URL = "http://pkk5.rosreestr.ru/arcgis/rest/services/Cadastre/CadastreWMS/MapServer/export?layers=show:%s&dpi=%d&format=PNG32&bbox=%f,%f,%f,%f&bboxSR=102100&imageSR=102100&size=1024,1024&transparent=true&f=image";
    /**
     * Static, so the first constructor loads it once per process. Every Mapbox provider reads it
     * on each tile request.
     */
    private static String mMapboxAccessToken;

    private enum MapType {
        TwoGis,
        OpenStreetMaps,
        GoogleNormal,
        GoogleSattelite,
        GoogleTerrain,
        GoogleHybrid,
        MapboxStreets,
        MapboxOutdoors,
        MapboxLight,
        MapboxDark,
        MapboxSattelite,
        MapboxSatteliteStreets,
        Cadastral
    }

    /**
     * Each provider turns a tile's x, y and zoom into a URL. The method is synchronized, so calls
     * into one shared provider run one at a time even when tiles are requested from several
     * threads. The templates are constants, so a MalformedURLException is treated as impossible
     * and rethrown as an AssertionError.
     */
    private static final TileProvider mTwoGisTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
            try {
                Log.d("MapFragment", "2GIS: x = " + x + ", y = " + y + ", zoom = " + zoom);
                return new URL(String.format(Locale.US, TWOGIS_0_URL, x, y, zoom));
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };
    private static final TileProvider mOpenStreetMapsTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
            try {
                return new URL(String.format(Locale.US, OPENSTREETMAPS_A_URL, zoom, x, y));
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };
    private static final TileProvider mMapboxStreetsTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
            try {
                return new URL(String.format(Locale.US, MAPBOX_STREETS_URL, zoom, x, y, mMapboxAccessToken));
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };
    private static final TileProvider mMapboxOutdoorsTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
            try {
                return new URL(String.format(Locale.US, MAPBOX_OUTDOORS_URL, zoom, x, y, mMapboxAccessToken));
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };
    private static final TileProvider mMapboxLightTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
            try {
                return new URL(String.format(Locale.US, MAPBOX_LIGHT_URL, zoom, x, y, mMapboxAccessToken));
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };
    private static final TileProvider mMapboxDarkTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
            try {
                return new URL(String.format(Locale.US, MAPBOX_DARK_URL, zoom, x, y, mMapboxAccessToken));
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };
    private static final TileProvider mMapboxSatteliteTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
            try {
                return new URL(String.format(Locale.US, MAPBOX_SATELLITE_URL, zoom, x, y, mMapboxAccessToken));
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };
    private static final TileProvider mMapboxSatteliteStreetsTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
            try {
                return new URL(String.format(Locale.US, MAPBOX_SATELLITE_STREETS_URL, zoom, x, y, mMapboxAccessToken));
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };
    private static final TileProvider mCadastralBaseMapTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
            try {
                Log.w("mCadastralBaseMapTileProvider", "loading(" + x + ", " + y + ")");
                // Row before column: y goes into the second placeholder and x into the third.
                URL url = new URL(String.format(Locale.US, CADASTRAL_BASE_MAP_URL, zoom, y, x));
                Log.w("mCadastralBaseMapTileProvider", "loaded: " + url.toString());
                return url;
            } catch (MalformedURLException e) {
                Log.w("mCadastralBaseMapTileProvider", "error: " + e.getMessage());
                throw new AssertionError(e);
            }
        }
    };
    private static final TileProvider mCadastralAnnoTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
            try {
                Log.w("mCadastralAnnoTileProvider", "loading(" + x + ", " + y + ")");
                URL url = new URL(String.format(Locale.US, CADASTRAL_ANNO_URL, zoom, y, x));
                Log.w("mCadastralAnnoTileProvider", "loaded: " + url.toString());
                return url;
            } catch (MalformedURLException e) {
                Log.w("mCadastralAnnoTileProvider", "error: " + e.getMessage());
                throw new AssertionError(e);
            }
        }
    };
    /**
     * Rather than fetching prebuilt tiles, this provider asks the server to render each tile's
     * geographic box on demand at 1024 pixels.
     */
    private static final TileProvider mCadastralCadastreTileProvider = new UrlTileProvider(1024, 1024) {
        @Override
        public synchronized URL getTileUrl(int x, int y, int zoom) {
            try {
                // With a world width of 2^zoom, tile indices are projection points directly: (x,
                // y) is the tile's north-west corner and (x + 1, y + 1) its south-east corner.
                SphericalMercatorProjection sphericalMercatorProjection = new SphericalMercatorProjection(Math.pow(2, zoom));
                // Example at zoom 0, tile (0, 0): the world width is 1, so this corner is about
                // (85.05, -180) and the next one is about (-85.05, 180). The "lower" corner is
                // therefore the north-west one.
                LatLng geoLowerCorner = sphericalMercatorProjection.toLatLng(new Point(x, y));
                LatLng geoUpperCorner = sphericalMercatorProjection.toLatLng(new Point(x + 1, y + 1));
                // The easternmost tile column ends exactly on the ±180 meridian. Pulling that edge
                // to just under 180 keeps the corner inside the range before it is converted.
                if (geoUpperCorner.longitude == 180 || geoUpperCorner.longitude == -180) {
                    geoUpperCorner = new LatLng(geoUpperCorner.latitude, 179.9999999999); // hack
                }
                // The corners come back in north-west then south-east order, so the min and max
                // calls below sort them into xmin, ymin, xmax, ymax for the bbox.
                Point p1 = MercatorTransform.toPoint(geoLowerCorner);
                Point p2 = MercatorTransform.toPoint(geoUpperCorner);
                String layers;
                // The requested layer ids depend on the zoom band. For example, zoom 14 fails the
                // first test, passes zoom >= 12 and requests "17,18,19,20". Zoom 7 or lower falls
                // through to the last set.
                if (zoom >= 16) {
                    layers = "23,24,29,30,31,32,33,34,35,38,39";
                } else if (zoom >= 12) {
                    layers = "17,18,19,20";
                } else if (zoom >= 8) {
                    layers = "8,9,10,11,12,13,14,15,16";
                } else {
                    layers = "0,1,2,4,5,6,7";
                }
                // The image is requested at the screen's smaller physical density. For example,
                // xdpi 403.4 and ydpi 401.9 give 401.
                DisplayMetrics dm = Main.getAppContext().getResources().getDisplayMetrics();
                int dpi = (int) Math.min(dm.xdpi, dm.ydpi);
                Log.w("mCadastralCadastreTileProvider", "loading(" + x + ", " + y + ")");
                URL url = new URL(String.format(Locale.US, CADASTRAL_CADASTRE_URL, layers, dpi,
                        Math.min(p1.x, p2.x), Math.min(p2.y, p1.y), Math.max(p1.x, p2.x), Math.max(p2.y, p1.y)));
                Log.w("mCadastralCadastreTileProvider", "loaded: " + url.toString());
                return url;
            } catch (MalformedURLException e) {
                Log.w("mCadastralCadastreTileProvider", "error: " + e.getMessage());
                throw new AssertionError(e);
            }
        }
    };

    /**
     * Re-reads the setting on each map-type change. Until onMapReady has run, updateSettingsMap
     * only records the type, because updateMap returns early while the map is null.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalvivia.yards.SETTINGS_MAP_TYPE_CHANGED".equals(action)) {
                updateSettingsMap();
            }
        }
    };

    /**
     * Null until the getMapAsync callback supplies the map.
     */
    private GoogleMap mMap;
    /**
     * Null until the setting is first applied, and updateMap does nothing while it is unset.
     */
    private MapType mMapType;
    /**
     * Holds the overlays added by updateMap so that its next call can remove them before adding
     * the new type's layers.
     */
    private List<TileOverlay> mTileOverlays = new ArrayList<>();

    /**
     * Loads the Mapbox token only while the static field is still null. Any exception from the
     * metadata lookup, such as a missing metadata bundle, leaves it null and ends in the
     * IllegalArgumentException below. The map is then requested asynchronously.
     */
    public MapFragment() {
        if (mMapboxAccessToken == null) {
            try {
                Context context = Main.getAppContext();
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                mMapboxAccessToken = bundle.getString("com.jalvivia.yards.MapboxApiKey");
            } catch (Exception ignored) {
            }

            if (mMapboxAccessToken == null) {
                throw new IllegalArgumentException("Can't get MapboxApiKey from metadata.");
            }
        }

        // Once the map arrives, updateMap applies any type already set by an earlier broadcast.
        // updateSettingsMap then loads the current setting, and setMapType skips a second rebuild
        // if that type is already applied.
        super.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                updateMap();
                updateSettingsMap();
            }
        });
    }

    /**
     * Rebuilds the base layer for mMapType. It does nothing until both the map and a type exist.
     * Otherwise it removes the previous overlays, sets the Google map type, and for non-Google
     * sources adds tile overlays at the tile z-index.
     */
    private void updateMap() {
        if (mMap == null) {
            return;
        }

        if (mMapType == null) {
            return;
        }

        // Old overlays have to go first, or layers from the previous type would keep drawing
        // alongside the new ones.
        for (TileOverlay tileOverlay : mTileOverlays) {
            tileOverlay.remove();
        }

        switch (mMapType) {
            case TwoGis:
                // MAP_TYPE_NONE hides Google's own base map, so only the tile overlay shows
                // through.
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                mTileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mTwoGisTileProvider).zIndex(Z_INDEX_TILE)));
                break;
            case OpenStreetMaps:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                mTileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mOpenStreetMapsTileProvider).zIndex(Z_INDEX_TILE)));
                break;
            // The Google types need no overlay; the Google map type alone supplies the base layer.
            case GoogleNormal:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case GoogleSattelite:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleTerrain:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case GoogleHybrid:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case MapboxStreets:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                mTileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mMapboxStreetsTileProvider).zIndex(Z_INDEX_TILE)));
                break;
            case MapboxOutdoors:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                mTileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mMapboxOutdoorsTileProvider).zIndex(Z_INDEX_TILE)));
                break;
            case MapboxLight:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                mTileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mMapboxLightTileProvider).zIndex(Z_INDEX_TILE)));
                break;
            case MapboxDark:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                mTileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mMapboxDarkTileProvider).zIndex(Z_INDEX_TILE)));
                break;
            case MapboxSattelite:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                mTileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mMapboxSatteliteTileProvider).zIndex(Z_INDEX_TILE)));
                break;
            case MapboxSatteliteStreets:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                mTileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mMapboxSatteliteStreetsTileProvider).zIndex(Z_INDEX_TILE)));
                break;
            case Cadastral:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                // The cadastral view stacks three layers: the base map at 10, the rendered
                // cadastre at 11 and labels at 12, so labels stay on top. Each layer fades in as
                // it loads.
                mTileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mCadastralBaseMapTileProvider).zIndex(Z_INDEX_TILE).fadeIn(true)));
                mTileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mCadastralCadastreTileProvider).zIndex(Z_INDEX_TILE + 1).fadeIn(true)));
                mTileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mCadastralAnnoTileProvider).zIndex(Z_INDEX_TILE + 2).fadeIn(true)));
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the overlays only when the type actually changes, so repeated broadcasts carrying
     * the same setting cost nothing.
     */
    @UiThread
    private void setMapType(MapType mapType) {
        if (mapType != mMapType) {
            mMapType = mapType;
            updateMap();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered here and unregistered in onDetach, so setting changes are handled only while
        // the fragment is attached.
        Main.registerLocalReceiver(mLocalBroadcastReceiver, new IntentFilter("com.jalvivia.yards.SETTINGS_MAP_TYPE_CHANGED"));
    }

    @Override
    public void onDetach() {
        // Unregisters before the superclass detaches, pairing with the registration made in
        // onAttach.
        Main.unregisterLocalReceiver(mLocalBroadcastReceiver);

        super.onDetach();
    }

    /**
     * Translates the stored settings value into a MapType. Scheme, Satellite, Terrain and Hybrid
     * map onto the Google types. The switch has no default, so a value not matched here leaves the
     * current type unchanged.
     */
    private void updateSettingsMap() {
        switch (Settings.getInstance().getMapType()) {
            case TwoGis:
                setMapType(MapType.TwoGis);
                break;
            case OpenStreetMaps:
                setMapType(MapType.OpenStreetMaps);
                break;
            case Cadastral:
                setMapType(MapType.Cadastral);
                break;
            case Scheme:
                setMapType(MapType.GoogleNormal);
                break;
            case Satellite:
                setMapType(MapType.GoogleSattelite);
                break;
            case Terrain:
                setMapType(MapType.GoogleTerrain);
                break;
            case Hybrid:
                setMapType(MapType.GoogleHybrid);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps mMap, mMapType and the overlay list across activity
        // recreation. Because the constructor does not run again, the map is not requested a
        // second time.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }
}
