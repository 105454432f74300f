/*
 * Shows houses and yards on an embedded map, or the visible houses as a list, and keeps a popup
 * for the one selected house or yard. It also draws the tracked and sent paths with a self marker.
 * The constructor builds and wires the map fragment, and onCreateView inflates the layout, binds
 * toolbar and popup actions, and attaches the map. Map callbacks report the visible houses and
 * yards, which replace mHouses or mYards, re-resolve the selection and refresh the views through
 * updateUI. Between onResume and onPause a local broadcast receiver redraws paths, updates the
 * in-work state and reapplies the filter. Actions open other screens through the navigation
 * interface found in onAttach.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.HouseFilter;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.YardObjectSplit;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.common.DialogMapTypeFragment;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.HouseUtils;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.jalvivia.yards.ui.utils.YardUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * Implements the list-row listener and the map's house and yard listeners, so list rows and map
 * taps reach the same action and selection methods.
 */
public class HousesFragment extends Fragment implements ListitemHouseFullViewHolder.Listener, ExtendedMapFragment.HousesListener, ExtendedMapFragment.YardsListener {

	/**
	 * Created in the constructor rather than in onCreateView, so one map fragment serves every
	 * view this fragment inflates; it is retained and reattached in onCreateView.
	 */
	private ExtendedMapFragment mMapFragment;

	private RecyclerView mRecyclerHouses;
	private RecyclerHousesAdapter mRecyclerHousesAdapter;

	private View mViewMap;
	private TextView mTextHouses;

	private View mPopupHouse;
	private TextView mTextPopupHouseTitle;
	private TextView mTextPopupHouseStatus;
	private TextView mTextPopupHouseDescription;
	private TextView mButtonPopupHouseYards;
	private TextView mButtonPopupHouseAddYard;

	private View mPopupYard;
	private TextView mTextPopupYardStatus;
	private TextView mTextPopupYardCount;
	private ImageView mImagePopupYardPhoto;
	private ImageManager.GetImageTask mImagePopupYardPhotoGetTask;
	private TextView mTextPopupYardTitle;
	private TextView mTextPopupYardDescription;

	private TabsNavigationInterface mTabsNavigationInterface;

	/**
	 * True while the recycler list is shown and the map is hidden; only setListShowed changes it,
	 * and updateUI reads it.
	 */
	private boolean mListShowed;

	private MenuItem mMenuItemInWork;
	private MenuItem mMenuItemPage;

	/**
	 * The current house filter, replaced when the filter screen saves and pushed to the map again
	 * whenever houses or yards change in the database.
	 */
	private HouseFilter mHouseFilter = new HouseFilter();

	private boolean mNeedMoveToMyLocation = true;

	/**
	 * One marker shared by updatePath and updateSendedPath, so it sits on the last point of
	 * whichever path was drawn most recently.
	 */
	private Marker mMyLocation;
	private Polyline mPolyline;
	private Polyline mSendedPolyline;

	/**
	 * Lists last reported by the map for the visible area; mHouses also backs the list adapter,
	 * and both are null until the first callback.
	 */
	private List<ItemHouse> mHouses;
	private List<ItemYard> mYards;

	/**
	 * Null means nothing is selected; this value decides which popup shows and where
	 * getCameraUpdate centers.
	 */
	private Object mSelectedHouseOrYard; //ItemHouse OR ItemYard

	/**
	 * Everything is configured before any view exists. The ready callback draws the path and tries
	 * to frame the user's houses, since both need a ready map.
	 */
	public HousesFragment() {
		mMapFragment = new ExtendedMapFragment();
		mMapFragment.setShowHouses(true);
		mMapFragment.setShowYards(true);
		mMapFragment.setHousesListener(this);
		mMapFragment.setYardsListener(this);
		mMapFragment.setMapReadyListener(new ExtendedMapFragment.MapReadyListener() {
			@Override
			public void onMapReady(GoogleMap map) {
				updatePath();
				moveToSelfHouses();
			}
		});
		mMapFragment.init();
	}

	/**
	 * Draws the tracked path from Main.getPoints. The polyline is rebuilt when none exists or the
	 * transparency level changed, because the alpha is fixed into the color at creation; otherwise
	 * only its points are replaced. With an empty path or a map that isn't ready, nothing happens.
	 */
	private void updatePath() {
		if(mMapFragment.isMapReady()) {
			List<LatLng> points = Main.getPoints();
			if(points.size() > 0) {
				// oldPolylineRedTransparency holds the alpha the current polyline was built with;
				// a different level from DataExchange forces removal and a rebuild.
				if (mPolyline == null || oldPolylineRedTransparency != DataExchange.getInstance().getPolylineTransparencyLevel()) {
					oldPolylineRedTransparency = DataExchange.getInstance().getPolylineTransparencyLevel();
					if (mPolyline != null) {
						mPolyline.remove();
						mPolyline = null;
					}
					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions.zIndex(2000.f);
					polylineOptions.width(6.f);
					// Blue while in work and red otherwise, with alpha set to the transparency
					// level; for example, level 128 in work gives argb(128, 0, 0, 255).
					if (Settings.getInstance().getInWork()) {
						polylineOptions.color(Color.argb(oldPolylineRedTransparency, 0, 0, 255));
					} else {
						polylineOptions.color(Color.argb(oldPolylineRedTransparency, 255, 0, 0));
					}
					polylineOptions.addAll(points);
					mPolyline = mMapFragment.addPolyline(polylineOptions);
				} else {
					mPolyline.setPoints(points);
				}
				// The marker follows the newest path point and is anchored at its center, so
				// rotation turns it in place.
				if (mMyLocation == null) {
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(points.get(points.size() - 1));
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_self ));
					markerOptions.anchor(0.5f, 0.5f);
					mMyLocation = mMapFragment.addMarker(markerOptions);
				} else {
					mMyLocation.setPosition(points.get(points.size() - 1));
				}
				Location location = Main.getLastLocation();
				// The rotation is the last fix's bearing minus 90 degrees, so a bearing of 90
				// gives rotation 0 and a bearing of 0 gives -90.
				if(location != null) mMyLocation.setRotation(Main.getLastLocation().getBearing() - 90);
			}
		}
	}

	/**
	 * Same scheme as updatePath for the sent points, but always blue, and with its own last-used
	 * alpha in oldPolylineBlueTransparency so each line rebuilds on its own.
	 */
	private void updateSendedPath() {
		if(mMapFragment.isMapReady()) {
			List<LatLng> points = Main.getSendedPoints();
			if (points.size() > 0) {
				if (mSendedPolyline == null || oldPolylineBlueTransparency != DataExchange.getInstance().getPolylineTransparencyLevel()) {
					oldPolylineBlueTransparency = DataExchange.getInstance().getPolylineTransparencyLevel();
					if (mSendedPolyline != null) {
						mSendedPolyline.remove();
						mSendedPolyline = null;
					}
					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions.zIndex(2000.f);
					polylineOptions.width(6.f);
					polylineOptions.color(Color.argb(oldPolylineBlueTransparency, 0, 0, 255));
					polylineOptions.addAll(points);
					mSendedPolyline = mMapFragment.addPolyline(polylineOptions);
				} else {
					mSendedPolyline.setPoints(points);
				}
				// Also moves the shared self marker, so after both path methods run it rests on
				// the path drawn second.
				if (mMyLocation == null) {
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(points.get(points.size() - 1));
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_self));
					markerOptions.anchor(0.5f, 0.5f);
					mMyLocation = mMapFragment.addMarker(markerOptions);
				} else {
					mMyLocation.setPosition(points.get(points.size() - 1));
				}
				Location location = Main.getLastLocation();
				if (location != null)
					mMyLocation.setRotation(Main.getLastLocation().getBearing() - 90);
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Resources res = getResources();

		View rootView = inflater.inflate(R.layout.fragment_houses, container, false);

		mViewMap = rootView.findViewById(R.id.viewMap);

		// Vertical list of the currently visible houses; it is hidden until the page toggle sets
		// mListShowed.
		mRecyclerHouses = rootView.findViewById(R.id.recyclerHouses);
		mRecyclerHousesAdapter = new RecyclerHousesAdapter();
		mRecyclerHouses.setAdapter(mRecyclerHousesAdapter);
		mRecyclerHouses.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

		final Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		toolbar.setOverflowIcon(ResourcesCompat.getDrawable(res, R.drawable.title_button_more, null));
		toolbar.inflateMenu(R.menu.toolbar_houses);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mTabsNavigationInterface != null) mTabsNavigationInterface.onMenu();
			}
		});
		UiUtils.setToolbarTintColor(res, toolbar, R.color.colorAccent);
		// Each handled item returns true; unknown ids return false so the toolbar can process
		// them.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.houses_toolbar_center_map:
						moveToSelfHousesAsync();
						return true;
					case R.id.houses_toolbar_in_work:
						// Only the setting is flipped here; the menu icon, title and path colors
						// are refreshed by updateInWork, which runs from onResume and from the
						// receiver's in-work action.
						Settings.getInstance().setInWork(!Settings.getInstance().getInWork());
						return true;
					case R.id.houses_toolbar_filters:
						// Pending map work is cancelled before the filter screen covers the map.
						mMapFragment.cancelPendingTasks();

						HousesFilterFragment fragment = new HousesFilterFragment();
						fragment.setFilterListener(new HousesFilterFragment.FilterListener() {
							@Override
							public void onFilterSaved(HouseFilter filter) {
								// A saved filter replaces the stored one and is pushed straight to
								// the map, so the visible lists are rebuilt through the map
								// callbacks.
								mHouseFilter = filter;
								mMapFragment.setHouseFilter(mHouseFilter);
							}
						});
						fragment.setHouseFilter(mHouseFilter);
						mTabsNavigationInterface.onPushFragment(fragment, true);
						return true;
					case R.id.houses_toolbar_add_yard:
						actionAddYard(null);
						return true;
					case R.id.houses_toolbar_page:
						setListShowed(!mListShowed);
						return true;
					default:
						return false;
				}
			}
		});
		// Cached so updateInWork and updateUI can change icons and titles later; until this runs,
		// updateInWork does nothing.
		mMenuItemInWork = toolbar.getMenu().findItem(R.id.houses_toolbar_in_work);
		mMenuItemPage = toolbar.getMenu().findItem(R.id.houses_toolbar_page);

		View buttonMapType = rootView.findViewById(R.id.buttonMapType);
		buttonMapType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogMapTypeFragment dialog = new DialogMapTypeFragment();
				dialog.show(getFragmentManager(), DialogMapTypeFragment.class.getName());
			}
		});

		View buttonMyLocation = rootView.findViewById(R.id.buttonMyLocation);
		buttonMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Centers on the last known fix and keeps the current zoom; without a fix the
				// button does nothing.
				Location location = Main.getLastLocation();
				if(location != null) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
					mMapFragment.moveCamera(cameraUpdate, true);
				}
			}
		});

		View buttonZoomIn = rootView.findViewById(R.id.buttonZoomIn);
		buttonZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
				mMapFragment.moveCamera(cameraUpdate, true);
			}
		});

		View buttonZoomOut = rootView.findViewById(R.id.buttonZoomOut);
		buttonZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraUpdate cameraUpdate = CameraUpdateFactory.zoomOut();
				mMapFragment.moveCamera(cameraUpdate, true);
			}
		});

		View buttonAdd = rootView.findViewById(R.id.buttonAdd);
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionAddYard(null);
			}
		});

		mTextHouses = rootView.findViewById(R.id.textHouses);

		mPopupHouse = rootView.findViewById(R.id.popupHouse);
		mTextPopupHouseTitle = rootView.findViewById(R.id.textPopupHouseTitle);
		mTextPopupHouseStatus = rootView.findViewById(R.id.textPopupHouseStatus);
		mTextPopupHouseDescription = rootView.findViewById(R.id.textPopupHouseDescription);
		View buttonPopupHouseDetails = rootView.findViewById(R.id.buttonPopupHouseDetails);
		buttonPopupHouseDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup buttons act only while a house is selected; a selected yard or null
				// selection is ignored.
				if(mSelectedHouseOrYard != null && mSelectedHouseOrYard instanceof ItemHouse) {
					actionHouseDetails((ItemHouse) mSelectedHouseOrYard);
				}
			}
		});
		View buttonPopupHouseRoute = rootView.findViewById(R.id.buttonPopupHouseRoute);
		buttonPopupHouseRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSelectedHouseOrYard != null && mSelectedHouseOrYard instanceof ItemHouse) {
					actionHouseRoute((ItemHouse) mSelectedHouseOrYard);
				}
			}
		});
		// The yards button opens the same house details screen as the details button.
		mButtonPopupHouseYards = rootView.findViewById(R.id.buttonPopupHouseYards);
		mButtonPopupHouseYards.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSelectedHouseOrYard != null && mSelectedHouseOrYard instanceof ItemHouse) {
					actionHouseDetails((ItemHouse) mSelectedHouseOrYard);
				}
			}
		});
		mButtonPopupHouseAddYard = rootView.findViewById(R.id.buttonPopupHouseAddYard);
		mButtonPopupHouseAddYard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSelectedHouseOrYard != null && mSelectedHouseOrYard instanceof ItemHouse) {
					actionAddYard((ItemHouse) mSelectedHouseOrYard);
				}
			}
		});
		View buttonPopupHouseClose = rootView.findViewById(R.id.buttonPopupHouseClose);
		buttonPopupHouseClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the selection hides both popups and clears the yard highlighted on the
				// map.
				setSelectedItem(null);
			}
		});

		mPopupYard = rootView.findViewById(R.id.popupYard);
		// Tapping anywhere on the yard popup opens that yard's details.
		mPopupYard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSelectedHouseOrYard != null && mSelectedHouseOrYard instanceof ItemYard) {
					actionYardDetails((ItemYard) mSelectedHouseOrYard);
				}
			}
		});
		mTextPopupYardStatus = rootView.findViewById(R.id.textPopupYardStatus);
		mTextPopupYardCount = rootView.findViewById(R.id.textPopupYardCount);
		mImagePopupYardPhoto = rootView.findViewById(R.id.imagePopupYardPhoto);
		mTextPopupYardTitle = rootView.findViewById(R.id.textPopupYardTitle);
		mTextPopupYardDescription = rootView.findViewById(R.id.textPopupYardDescription);
		View buttonPopupYardClose = rootView.findViewById(R.id.buttonPopupYardClose);
		buttonPopupYardClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedItem(null);
			}
		});

		// This instance's map fragment is put under the "mapFragment" tag, replacing one retained
		// from an earlier instance. commitNow adds it synchronously, so it is attached before this
		// view is returned.
		if(getChildFragmentManager().findFragmentByTag("mapFragment") != mMapFragment) {
			mMapFragment.setRetainInstance(true);
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			fragmentTransaction.replace(R.id.mapContainer, mMapFragment, "mapFragment");
			fragmentTransaction.commitNow();
		}

		// Runs once after the first layout: if the root has a size, it tries to frame the user's
		// houses, then removes itself either way.
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (rootView.getWidth() > 0 && rootView.getHeight() > 0) {
					moveToSelfHouses();
				}
				rootView.removeOnLayoutChangeListener(this);
			}
		});

		return rootView;
	}

	/**
	 * Stays true until a framing succeeds, so later calls from map ready, layout or location
	 * changes stop moving the camera; the center-map menu item ignores it.
	 */
	private boolean mNeedMoveToSelfHouses = true;

	/**
	 * Loads all houses, adds the point of each one marked self to a bounds builder, and fits the
	 * camera to those bounds with mapPadding. It moves only with more than one self house and a
	 * laid-out map view; for example 3 self houses are framed, while 1 leaves the camera alone.
	 */
	private void moveToSelfHouses() {
		if(mNeedMoveToSelfHouses) {
			Database.getInstance().getHousesAsync(null, null, null, new Database.Consumer<List<ItemHouse>>() {
				@Override
				public void consume(List<ItemHouse> element) {
					int countSelf = 0;
					LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
					for (ItemHouse item : element) {
						if (item.isSelf()) {
							boundsBuilder.include(item.getPoint());
							countSelf++;
						}
					}
					if (countSelf > 1) {
						View mapView = mMapFragment.getView();
						if (mapView != null && mapView.getWidth() != 0 && mapView.getHeight() != 0) {
							// On any failure the flag stays true, so the next trigger tries again.
							try {
								LatLngBounds bounds = boundsBuilder.build();
								CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
										bounds,
										mapView.getWidth(),
										mapView.getHeight(),
										getResources().getDimensionPixelSize(R.dimen.mapPadding)
								);
								mMapFragment.moveCamera(cameraUpdate, true);
								mNeedMoveToSelfHouses = false;
							} catch (Exception ignore) {

							}
						}
					}
				}
			});
		}
	}

	/**
	 * Backs the center-map menu item and runs whatever the flag says. With houses it frames self
	 * houses as moveToSelfHouses does; with none it frames the first point of up to the first 10
	 * yards.
	 */
	private void moveToSelfHousesAsync() {
		Log.i("ousesFragment", "getousesAsync -> start");
		Database.getInstance().getHousesAsync(null, null, null, new Database.Consumer<List<ItemHouse>>() {
			@Override
			public void consume(List<ItemHouse> element) {
				if(element == null || element.isEmpty()) {
					Log.i("ousesFragment", "getYardsAsync -> start");
					Database.getInstance().getYardsAsync(null, null, new Database.Consumer<List<ItemYard>>() {
						@Override
						public void consume(List<ItemYard> element) {
							Log.i("ousesFragment", "getYardsAsync -> " + element.size());
							if (element != null && !element.isEmpty()) {
								LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
								int countIncluded = 0;
								// Only the first 10 yards are tried; a yard whose area or points
								// can't be read throws and is skipped, so with 12 yards of which 2
								// of the first 10 fail, 8 points are included.
								for (int i = 0; i < 10 && i < element.size(); i++) {
									try{
										boundsBuilder.include(element.get(i).getArea().getPoints().get(0));
										countIncluded++;
									} catch (Throwable throwable) {throwable.printStackTrace();}
								}
								View mapView = mMapFragment.getView();
								if (countIncluded > 0 && mapView != null && mapView.getWidth() != 0 && mapView.getHeight() != 0) {
									// build runs only when at least one yard point was included
									// above, so the builder is never empty here.
									LatLngBounds bounds = boundsBuilder.build();
									CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
											bounds,
											mapView.getWidth(),
											mapView.getHeight(),
											getResources().getDimensionPixelSize(R.dimen.mapPadding)
									);
									mMapFragment.moveCamera(cameraUpdate, true);
									mNeedMoveToSelfHouses = false;
								}
							}
						}
					});
				} else {
					int countSelf = 0;
					LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
					for (ItemHouse item : element) {
						if (item.isSelf()) {
							boundsBuilder.include(item.getPoint());
							countSelf++;
						}
					}
					Log.i("ousesFragment", "getousesAsync -> " + element.size());
					// More than one self house is needed here too; with exactly one the camera
					// stays put.
					if (countSelf > 1) {
						View mapView = mMapFragment.getView();
						if (mapView != null && mapView.getWidth() != 0 && mapView.getHeight() != 0) {
							LatLngBounds bounds = boundsBuilder.build();
							CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
									bounds,
									mapView.getWidth(),
									mapView.getHeight(),
									getResources().getDimensionPixelSize(R.dimen.mapPadding)
							);
							mMapFragment.moveCamera(cameraUpdate, true);
							mNeedMoveToSelfHouses = false;
						}
					}
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Found on attach and cleared on detach; most actions check it for null before pushing a
		// screen.
		mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
	}

	@Override
	public void onDetach() {
		mTabsNavigationInterface = null;
		super.onDetach();
	}

	/**
	 * The receiver is live only between onResume and onPause. After registering, the in-work state
	 * and views are refreshed without a toast, since changes made while paused were missed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvivia.yards.SETTINGS_IN_WORK_CHANGED");
		intentFilter.addAction("com.jalvivia.yards.MAIN_LAST_LOCATION_CHANGED");
		intentFilter.addAction("com.jalvivia.yards.MAIN_PATH_CHANGED");
		intentFilter.addAction("com.jalvivia.yards.MAIN_SENDED_PATH_CHANGED");
		intentFilter.addAction("com.jalvivia.yards.DATABASE_HOUSE_CHANGED");
		intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_CHANGED");
		Main.registerLocalReceiver(mLocalBroadcastReceiver, intentFilter);
		updateInWork(false);
		updateUI();
	}

	@Override
	public void onPause() {
		// Unregistered here to pair with the registration in onResume.
		Main.unregisterLocalReceiver(mLocalBroadcastReceiver);
		super.onPause();
	}

	/**
	 * Does nothing when the same object is passed again. A yard is forwarded to the map as its
	 * selected yard, while a house or null clears the map's yard selection; the popups then follow
	 * through updateUI.
	 */
	private void setSelectedItem(Object data) {
		if(mSelectedHouseOrYard != data) {
			mSelectedHouseOrYard = data;
			if(mSelectedHouseOrYard != null && mSelectedHouseOrYard instanceof ItemYard) {
				mMapFragment.setSelectedYard((ItemYard) mSelectedHouseOrYard);
			} else {
				mMapFragment.setSelectedYard(null);
			}
			updateUI();
		}
	}

	/**
	 * Targets the selected house's point, or otherwise the current camera target; a non-null zoom
	 * overrides the current zoom. For example, getCameraUpdate(17) with a house selected gives
	 * that house's point at zoom 17. Without a camera position it falls back to
	 * Main.getDefaultCameraUpdate.
	 */
	private CameraUpdate getCameraUpdate(Integer zoom) {
		CameraPosition cameraPosition = mMapFragment.getCameraPosition();
		if (cameraPosition != null) {
			if (mSelectedHouseOrYard != null && mSelectedHouseOrYard instanceof ItemHouse) {
				return CameraUpdateFactory.newLatLngZoom(((ItemHouse) mSelectedHouseOrYard).getPoint(), zoom != null ? zoom : cameraPosition.zoom);
			} else {
				return CameraUpdateFactory.newLatLngZoom(cameraPosition.target, zoom != null ? zoom : cameraPosition.zoom);
			}
		} else {
			return Main.getDefaultCameraUpdate();
		}
	}

	/**
	 * Refused with a toast unless in work. With a house, it opens yard selection for it at the
	 * current camera. With null, it loads the data scheme and then the territory scheme and opens
	 * a new territory editor, doing nothing if no territory classifiers exist.
	 */
	private void actionAddYard(ItemHouse house) {
		if(!Settings.getInstance().getInWork()) {
			Toast.makeText(getContext(), R.string.dialog_no_work, Toast.LENGTH_LONG).show();
			return;
		}

		if(house != null) {
			SelectYardFragment selectYardFragment = new SelectYardFragment();
			selectYardFragment.setHouse(house);
			selectYardFragment.setCameraUpdate(getCameraUpdate(null));
			if(mTabsNavigationInterface != null) {
				mTabsNavigationInterface.onPushFragment(selectYardFragment, true);
			}
		} else {
			Database.getInstance().getDataSchemeAsync(new Database.Consumer<DataScheme>() {
				@Override
				public void consume(final DataScheme objectClassifiers) {
					Database.getInstance().getTerritorySchemeAsync(new Database.Consumer<List<TerritoryClassifier>>() {
						@Override
						public void consume(final List<TerritoryClassifier> territoryClassifiers) {
							if(territoryClassifiers == null || territoryClassifiers.isEmpty()) return;
							TerritoryClassifier territoryClassifier = territoryClassifiers.get(0);

							TerritoryEditFragment fragment = new TerritoryEditFragment();
							// The editor gets the current camera and visible bounds so it opens on
							// the same area.
							fragment.setData(null, territoryClassifiers, objectClassifiers, null, null, null);
							fragment.setCameraUpdate(getCameraUpdate(null), mMapFragment.getVisibleBounds());
							if(mTabsNavigationInterface != null) {
								mTabsNavigationInterface.onPushFragment(fragment, true);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * The details screen is given only the house id.
	 */
	private void actionHouseDetails(ItemHouse item) {
		HouseDetailsFragment fragment = new HouseDetailsFragment();
		fragment.setHouseId(item.getId());
		if(mTabsNavigationInterface != null) {
			mTabsNavigationInterface.onPushFragment(fragment, true);
		}
	}

	private void actionHouseRoute(ItemHouse item) {
		Main.actionShowRouteToPoint(getActivity(), item.getPoint());
	}

	/**
	 * Chains three asynchronous loads: the data scheme, a fresh copy of the yard by id, and that
	 * yard's objects. The inner yard parameter shadows the outer one, so the screen gets the
	 * freshly loaded copy, centered at zoom 17 on the selected house or camera target.
	 */
	private void actionYardDetails(final ItemYard yard) {
		Database.getInstance().getDataSchemeAsync(new Database.Consumer<DataScheme>() {
			@Override
			public void consume(final DataScheme dataScheme) {
				Database.getInstance().getYardAsync(yard.getId(), new Database.Consumer<ItemYard>() {
					@Override
					public void consume(final ItemYard yard) {
						Database.getInstance().getYardObjectsAsync(yard.getId(), new Database.Consumer<List<ItemYardObject>>() {
							@Override
							public void consume(List<ItemYardObject> itemYardObjects) {
								YardDetailsFragment fragment = new YardDetailsFragment();
								fragment.setCameraUpdate(getCameraUpdate(17), mMapFragment.getVisibleBounds());
								fragment.setYardObjectsSplit(yard, new YardObjectSplit<ItemYardObject>(dataScheme), itemYardObjects);
								if(mTabsNavigationInterface != null) {
									mTabsNavigationInterface.onPushFragment(fragment, true);
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Ignores repeats, so updateUI runs only on a real change.
	 */
	private void setListShowed(boolean showed) {
		if(mListShowed != showed) {
			mListShowed = showed;
			updateUI();
		}
	}

	/**
	 * Both polylines are dropped and redrawn on every call, so the path's color switches to
	 * match the current in-work state. The path is drawn last, so the self marker stays on its
	 * newest point. byUser controls only the toast. This returns without doing anything until the
	 * toolbar menu has been inflated.
	 */
	private void updateInWork(boolean byUser) {
		if(mMenuItemInWork != null) {
			if(Settings.getInstance().getInWork()) {
				mMenuItemInWork.setIcon(R.drawable.title_button_stop);
				mMenuItemInWork.setTitle(R.string.houses_toolbar_in_work_stop);
				if(byUser) Toast.makeText(getContext(), R.string.houses_toast_in_work_on, Toast.LENGTH_SHORT).show();

				if (mPolyline != null) {
					mPolyline.remove();
					mPolyline = null;
				}
				if (mSendedPolyline != null) {
					mSendedPolyline.remove();
					mSendedPolyline = null;
				}
				updateSendedPath();
				updatePath();
			} else {
				mMenuItemInWork.setIcon(R.drawable.title_button_start);
				mMenuItemInWork.setTitle(R.string.houses_toolbar_in_work_start);
				if(byUser) Toast.makeText(getContext(), R.string.houses_toast_in_work_off, Toast.LENGTH_SHORT).show();

				if (mPolyline != null) {
					mPolyline.remove();
					mPolyline = null;
				}
				if (mSendedPolyline != null) {
					mSendedPolyline.remove();
					mSendedPolyline = null;
				}
				updateSendedPath();
				updatePath();
			}
		}
	}

	/**
	 * Returns early unless resumed, so the views and mMenuItemPage set in onCreateView exist. It
	 * applies the page toggle, the house count label and the popup for the current selection.
	 */
	private void updateUI() {
		if(isResumed()) {
			if(mListShowed) {
				mMenuItemPage.setIcon(R.drawable.title_button_map);
				mMenuItemPage.setTitle(R.string.houses_toolbar_page_map);
				mViewMap.setVisibility(View.INVISIBLE);
				mRecyclerHouses.setVisibility(View.VISIBLE);
			} else {
				mMenuItemPage.setIcon(R.drawable.title_button_list);
				mMenuItemPage.setTitle(R.string.houses_toolbar_page_list);
				mViewMap.setVisibility(View.VISIBLE);
				mRecyclerHouses.setVisibility(View.INVISIBLE);
			}

			// The count label shows only on the map page with at least one visible house.
			if(mHouses != null && mHouses.size() > 0 && !mListShowed) {
				mTextHouses.setVisibility(View.VISIBLE);
				mTextHouses.setText(getString(R.string.houses_houses_count, mHouses.size()));
			} else {
				mTextHouses.setVisibility(View.INVISIBLE);
			}

			// Both popups are hidden while nothing is selected or the list page is shown.
			if(mSelectedHouseOrYard == null || mListShowed) {
				mPopupHouse.setVisibility(View.INVISIBLE);
				mPopupYard.setVisibility(View.INVISIBLE);
			} else {
				if(mSelectedHouseOrYard instanceof ItemHouse) {
					mPopupHouse.setVisibility(View.VISIBLE);
					mPopupYard.setVisibility(View.INVISIBLE);
					HouseUtils.fillTitle(((ItemHouse) mSelectedHouseOrYard), mTextPopupHouseTitle);
					HouseUtils.fillDescription(((ItemHouse) mSelectedHouseOrYard), mTextPopupHouseDescription);
					HouseUtils.fillStatus(((ItemHouse) mSelectedHouseOrYard), mTextPopupHouseStatus);

					// With yards, the yards button shows the count and the add-yard label is
					// cleared; with 0 the yards button is removed from the layout and the add-yard
					// label is shown. For example, 3 yards show the yards button with 3.
					int countYards = ((ItemHouse) mSelectedHouseOrYard).getYardsIds().size();
					if(countYards > 0) {
						mButtonPopupHouseYards.setVisibility(View.VISIBLE);
						mButtonPopupHouseYards.setText(getResources().getString(R.string.button_house_full_yards, countYards));
						mButtonPopupHouseAddYard.setText("");
					} else {
						mButtonPopupHouseYards.setVisibility(View.GONE);
						mButtonPopupHouseAddYard.setText(R.string.button_house_full_add_yard);
					}
				}
				if(mSelectedHouseOrYard instanceof ItemYard) {
					mPopupHouse.setVisibility(View.INVISIBLE);
					mPopupYard.setVisibility(View.VISIBLE);
					// The returned photo task is kept and passed into the next fillPhoto call for
					// this image view.
					mImagePopupYardPhotoGetTask = YardUtils.fillPhoto(((ItemYard) mSelectedHouseOrYard), mImagePopupYardPhotoGetTask, mImagePopupYardPhoto);
					YardUtils.fillTitle(((ItemYard) mSelectedHouseOrYard), mTextPopupYardTitle);
					YardUtils.fillDescription(((ItemYard) mSelectedHouseOrYard), mTextPopupYardDescription);
					YardUtils.fillStatus(((ItemYard) mSelectedHouseOrYard), mTextPopupYardStatus);
					YardUtils.fillObjectCount(((ItemYard) mSelectedHouseOrYard), mTextPopupYardCount);
				}
			}
		}
	}

	@Override
	public void onHouseDetails(ItemHouse item) {
		actionHouseDetails(item);
	}

	@Override
	public void onHouseRoute(ItemHouse item) {
		actionHouseRoute(item);
	}

	@Override
	public void onHouseYards(ItemHouse item) {
		actionHouseDetails(item);
	}

	@Override
	public void onHouseAddYard(ItemHouse item) {
		actionAddYard(item);
	}

	/**
	 * Replaces the house list, then looks the selected house up by id in the new list. The
	 * matching new instance becomes the selection; if it isn't visible any more, the selection is
	 * cleared. The field is set directly, so the map's selected yard is not touched. The adapter
	 * is then notified because it reads mHouses.
	 */
	@Override
	public void onVisibleHousesChanged(List<ItemHouse> visibleHouses) {
		mHouses = visibleHouses;
		if(mSelectedHouseOrYard != null && mSelectedHouseOrYard instanceof ItemHouse) {
			boolean housePresent = false;
			if(mHouses != null) {
				for(ItemHouse house : mHouses) {
					if(house.getId().equals(((ItemHouse) mSelectedHouseOrYard).getId())) {
						housePresent = true;
						mSelectedHouseOrYard = house;
						break;
					}
				}
			}
			if(!housePresent) {
				mSelectedHouseOrYard = null;
			}
		}
		mRecyclerHousesAdapter.notifyDataSetChanged();
		updateUI();
	}

	@Override
	public void onHouseClick(ItemHouse item) {
		setSelectedItem(item);
	}

	/**
	 * Same id lookup for a selected yard; no adapter notify, since the list shows only houses.
	 */
	@Override
	public void onVisibleYardsChanged(List<ItemYard> visibleYards) {
		mYards = visibleYards;
		if(mSelectedHouseOrYard != null && mSelectedHouseOrYard instanceof ItemYard) {
			boolean yardPresent = false;
			if(mYards != null) {
				for (ItemYard yard : mYards) {
					if (yard.getId().equals(((ItemYard) mSelectedHouseOrYard).getId())) {
						yardPresent = true;
						mSelectedHouseOrYard = yard;
						break;
					}
				}
			}
			if(!yardPresent) {
				mSelectedHouseOrYard = null;
			}
		}
		updateUI();
	}

	@Override
	public void onYardClick(ItemYard item) {
		setSelectedItem(item);
	}

	/**
	 * Reads mHouses directly and reports 0 items while it is null, so it must be notified whenever
	 * mHouses is replaced.
	 */
	private class RecyclerHousesAdapter extends RecyclerView.Adapter<ListitemHouseFullViewHolder> {

		@Override
		public ListitemHouseFullViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return ListitemHouseFullViewHolder.createInstance(parent, HousesFragment.this);
		}

		@Override
		public void onBindViewHolder(ListitemHouseFullViewHolder holder, int position) {
			if(mHouses != null)
				holder.setItem(mHouses.get(position));
			else
				holder.setItem(null);
		}

		@Override
		public int getItemCount() {
			return mHouses != null ? mHouses.size() : 0;
		}
	}

	/**
	 * Alpha each polyline was last built with, starting at 255; the path methods compare these
	 * with the current transparency level to decide on a rebuild.
	 */
	private int oldPolylineRedTransparency = 255;
	private int oldPolylineBlueTransparency = 255;

	/**
	 * Both path actions go through updateInWork(false), so every path change removes and redraws
	 * both polylines without a toast. Database changes refresh the views and reapply the current
	 * filter to the map.
	 */
	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.jalvivia.yards.SETTINGS_IN_WORK_CHANGED".equals(action)) {
				updateInWork(true);
			} else if("com.jalvivia.yards.MAIN_LAST_LOCATION_CHANGED".equals(action)) {
				// A location change tries to frame the user's houses, which stops doing anything
				// once mNeedMoveToSelfHouses is false.
				moveToSelfHouses();
			} else if("com.jalvivia.yards.MAIN_PATH_CHANGED".equals(action)) {
				updateInWork(false);
			} else if("com.jalvivia.yards.MAIN_SENDED_PATH_CHANGED".equals(action)) {
				updateInWork(false);
			} else if("com.jalvivia.yards.DATABASE_HOUSE_CHANGED".equals(action)) {
				updateUI();
				mMapFragment.setHouseFilter(mHouseFilter);
			} else if("com.jalvivia.yards.DATABASE_YARD_CHANGED".equals(action)) {
				updateUI();
				mMapFragment.setHouseFilter(mHouseFilter);
			}
		}
	};

	/**
	 * Only logs; map and path cleanup isn't done here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("HousesFragment", "onDestroy");
	}

}
