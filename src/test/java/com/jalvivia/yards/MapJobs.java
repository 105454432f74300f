package com.jalvivia.yards;


import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.main.MainActivity;
import com.jalvivia.yards.ui.main.houses.HousesFragment;


import java.util.List;
import java.util.concurrent.Callable;

/** The steps the map, house and yard job tests share: logged in with the first sync done, then taps on screens and maps. */
final class MapJobs {
    final UserSession session;
    final MainActivity activity;
    /** The houses screen's view and its map, centred on the user's houses. */
    final View root;
    final ExtendedMapFragment map;
    private final Settings.MapType mapType;

    interface Query<T> {
        void run(Database.Consumer<T> consumer);
    }

    /** Logs in, runs the sync service MainActivity starts, waits until the seeded houses and yards are stored and centres the houses map on them ("show all"). */
    MapJobs() throws Exception {
        session = UserSession.start();
        mapType = Settings.getInstance().getMapType();
        clearDatabase();
        activity = session.logIn();
        session.startService();
        UserSession.await(() -> houses().size() == session.server.getStored("house").size() && !yards().isEmpty());
        root = screen(HousesFragment.class).getView();
        map = screen(ExtendedMapFragment.class);
        menu(root, R.id.houses_toolbar_center_map);
    }

    void stop() throws Exception {
        session.stop();
        // The next test starts on a fresh device.
        Settings.getInstance().setInWork(false);
        Settings.getInstance().setMapType(mapType);
        clearDatabase();
    }

    /** The Database and Settings singletons outlive a test. */
    private static void clearDatabase() throws Exception {
        Thread clear = new Thread(() -> Database.getInstance().clearDatabaseSync());
        clear.start();
        UserSession.await(() -> !clear.isAlive());
    }

    /** The drawer's start button, unless the shift is on already (the setting outlives a test). */
    void startWork() throws Exception {
        if (!Settings.getInstance().getInWork()) activity.findViewById(R.id.buttonStartStop).performClick();
        UserSession.await(() -> Settings.getInstance().getInWork());
    }

    /** What an async Database call delivers on the main thread. */
    @SuppressWarnings("unchecked")
    static <T> T fetch(Query<T> query) throws Exception {
        final Object[] result = new Object[2];
        query.run(value -> {
            result[0] = value;
            result[1] = true;
        });
        UserSession.await(() -> result[1]);
        return (T) result[0];
    }

    static List<ItemHouse> houses() throws Exception {
        return fetch(c -> Database.getInstance().getHousesAsync(null, null, null, c));
    }

    static List<ItemYard> yards() throws Exception {
        return fetch(c -> Database.getInstance().getYardsAsync(null, null, c));
    }

    static ItemHouse house(String address) throws Exception {
        for (ItemHouse house : houses()) if (address.equals(house.getAddress())) return house;
        return null;
    }

    /** The resumed fragment of that type on screen, searched through all nested fragment managers. */
    <T extends Fragment> T screen(Class<T> type) throws Exception {
        return UserSession.await(() -> find(activity.getSupportFragmentManager(), type));
    }

    /** The resumed fragment of that type on screen now, or null. */
    <T extends Fragment> T now(Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
            T inner = f.getHost() != null ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The map stand-in's view inside a map fragment's view. */
    static MapView mapView(Fragment mapFragment) {
        View view = mapFragment.getView();
        while (!(view instanceof MapView)) view = ((ViewGroup) view).getChildAt(0);
        return (MapView) view;
    }

    static GoogleMap map(Fragment mapFragment) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        mapView(mapFragment).getMapAsync(m -> map[0] = m);
        return UserSession.await(() -> map[0]);
    }

    /** A finger tap on the map fragment's view where the point shows. */
    static void tapMap(Fragment mapFragment, LatLng at) throws Exception {
        Point p = map(mapFragment).getProjection().toScreenLocation(at);
        tap(mapFragment.getView(), p.x, p.y);
    }

    /** A tap on the marker whose pin stands at the point: just above its tip. */
    static void tapMarker(Fragment mapFragment, LatLng at) throws Exception {
        Point p = map(mapFragment).getProjection().toScreenLocation(at);
        tap(mapFragment.getView(), p.x, p.y - 8 * mapFragment.getResources().getDisplayMetrics().density);
    }

    /** A finger drag across the middle of the map's view that brings the point to the middle. */
    static void panTo(Fragment mapFragment, LatLng at) throws Exception {
        View view = mapFragment.getView();
        Point p = map(mapFragment).getProjection().toScreenLocation(at);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, dx = p.x - cx, dy = p.y - cy;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + dx / 2, cy + dy / 2, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, cx + dx / 2 - dx * i / 4, cy + dy / 2 - dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, cx - dx / 2, cy - dy / 2, 0));
        UserSession.await(() -> true);
    }

    static void tap(View view, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        UserSession.await(() -> true);
    }

    /** The shown row of a list whose title holds the text. */
    static View row(RecyclerView list, String title) throws Exception {
        return UserSession.await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 480, list.getMeasuredHeight());
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.textTitle);
                if (text != null && text.getText().toString().contains(title)) return list.getChildAt(i);
            }
            return null;
        });
    }

    /** Runs the looper until the background sync (a pass every 10 s) has done what the condition waits for. */
    static <T> T awaitSync(Callable<T> condition) throws Exception {
        for (int i = 0; i < 3; i++) {
            try {
                return UserSession.await(condition);
            } catch (AssertionError timedOut) {
                if (i == 2) throw timedOut;
            }
        }
        return null;
    }

    static void menu(View root, int itemId) throws Exception {
        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        UserSession.await(() -> true);
    }
}
