/*
 * Shows one yard: header text and photo, a small non-interactive map with the yard's area and one
 * shape per object, and a tabbed pager with one object list per category of a YardObjectSplit.
 * setYardObjectsSplit must run before the view is created, because onCreateView and onResume read
 * mSplit, mYardObjects and mYardId without null checks. Each onResume reloads the yard from
 * Database, applies the edits queued in mModifications and mRemovals, and builds the per-category
 * adapters only once. Database and DataExchange answer through consumers, which refresh the header
 * through updateUI or patch updated objects into the lists. Navigation goes through the
 * TabsNavigationInterface found in onAttach.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.ModYardObject;
import com.jalvivia.yards.data.YardObjectSplit;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.MapFragment;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.fonts.CustomFontTextView;
import com.jalvivia.yards.ui.fonts.FontMapping;
import com.jalvivia.yards.ui.pager.ViewPagerAdapter;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.jalvivia.yards.ui.utils.YardUtils;
import com.jalvivia.yards.view.map.ObjectsMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementing the row listener routes each list row's actions (details, delete, copy, info, PDF)
 * back to this fragment.
 */
public class YardDetailsFragment extends Fragment implements ListitemYardObjectShortViewHolder.Listener {
	/**
	 * When this is null, reloadData clears the yard and object list instead of querying the
	 * database.
	 */
	private ObjectId mYardId;
	private ItemYard mItemYard;
	private List<ItemYardObject> mYardObjects;
	/**
	 * Category index i here is also tab i, pager page i and mAdapters entry i, so these four must
	 * stay in the same order.
	 */
	private YardObjectSplit<ItemYardObject> mSplit;

	/**
	 * Created once per fragment instance; pages are added to it only while mAdapters is empty, so
	 * it outlives view recreation.
	 */
	private ViewPagerAdapter mPagerAdapter = new ViewPagerAdapter();

	private ImageView mImagePhoto;
	private TextView mTextTitle;
	private TextView mTextDescription;
	private TextView mTextStatus;
	private TextView mTextHouseCount;
	private TextView mTextObjectCount;
	private TextView mTextFillDate;
	private ViewPager mPager;
	private TabLayout mTabLayout;

	private TabsNavigationInterface mTabsNavigationInterface;

	/**
	 * Pending photo load; it is handed back to fillPhoto each time, and the task fillPhoto returns
	 * replaces it.
	 */
	private ImageManager.GetImageTask mImagePopupPhotoGetTask;

	/**
	 * Remembered so that onResume can put the pager back on the last selected page.
	 */
	private int mCurrentTab = 0;

	/**
	 * Only stored and forwarded to TerritoryEditFragment; this fragment's own map sets its camera
	 * from the yard.
	 */
	private CameraUpdate mCameraUpdate;
	private LatLngBounds mVisibleBounds;

	/**
	 * One pair per category, in mSplit order. Each adapter holds the list that
	 * category.getObjects() returned, and indexes found in category.getObjects() are used as
	 * adapter positions, so both must keep the same order.
	 */
	private List<Pair<RecyclerView, RecyclerObjectsAdapterV2>> mAdapters;
	/**
	 * Pairs of category index and object. The same list objects are handed to
	 * TerritoryEditFragment, and whatever they hold on resume is applied to the lists, then
	 * cleared.
	 */
	private List<Pair<Integer, ItemYardObject>> mModifications = new ArrayList<>();
	private List<Pair<Integer, ItemYardObject>> mRemovals = new ArrayList<>();

	/**
	 * Built in the constructor, so a single MapFragment instance is reused each time the view is
	 * recreated.
	 */
	private MapFragment mMapFragment;
	/**
	 * Kept so updateMap can remove the previous area outline before drawing a new one.
	 */
	private Polygon mPolygon;

	public YardDetailsFragment() {
		mMapFragment = new MapFragment();
	}

	/**
	 * Stored only to be passed to TerritoryEditFragment when the edit action is chosen.
	 */
	public void setCameraUpdate(CameraUpdate cameraUpdate, LatLngBounds visibleBounds) {
		mCameraUpdate = cameraUpdate;
		mVisibleBounds = visibleBounds;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_yard_details, container, false);

		mImagePhoto = (ImageView) view.findViewById(R.id.imagePhoto);
		mTextStatus = (TextView) view.findViewById(R.id.textStatus);
		mTextTitle = (TextView) view.findViewById(R.id.textTitle);
		mTextDescription = (TextView) view.findViewById(R.id.textDescription);
		mTextHouseCount = (TextView) view.findViewById(R.id.textHouseCount);
		mTextObjectCount = (TextView) view.findViewById(R.id.textObjectCount);
		mTextFillDate = (TextView) view.findViewById(R.id.textFillDate);
		mPager = (ViewPager) view.findViewById(R.id.pagerYardObjects);
		mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
		final AppBarLayout appbar = (AppBarLayout) view.findViewById(R.id.appbar);
		final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsingToolbar);

		final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.toolbar_yard_details);
		toolbar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.title_button_more, null));
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					// Deleting needs Settings' in-work flag; without it a toast is shown and the
					// click still counts as handled. A confirmed delete queues ModYard.delete and
					// goes back only after the database consumer runs.
					case R.id.yard_details_toolbar_delete: {
						if (!Settings.getInstance().getInWork()) {
							Toast.makeText(getContext(), R.string.dialog_no_work, Toast.LENGTH_LONG).show();
							return true;
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
						builder.setTitle(R.string.dialog_delete_yard_title);
						builder.setMessage(R.string.dialog_delete_yard_message);
						builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mItemYard != null) {
									Database.getInstance()._addModYardAsync(ModYard.delete(mItemYard), new Database.Consumer<Boolean>() {
										@Override
										public void consume(Boolean element) {
											if (mTabsNavigationInterface != null) {
												mTabsNavigationInterface.onBack(true);
											}
										}
									});
								}
							}
						});
						builder.setNegativeButton(R.string.dialog_button_cancel, null);
						builder.show();

						return true;
					}
					// Three async loads are chained: the stored yard, then the territory scheme,
					// then the data scheme, nested so each result is in scope for the next. With
					// no territory classifiers, nothing opens.
					case R.id.yard_details_toolbar_edit: {
						if (mItemYard != null) {
							if (!Settings.getInstance().getInWork()) {
								Toast.makeText(getContext(), R.string.dialog_no_work, Toast.LENGTH_LONG).show();
								return true;
							}

							Database.getInstance().getYardAsync(mItemYard.getId(), new Database.Consumer<ItemYard>() {
								@Override
								public void consume(ItemYard element) {
									// Replaces the in-memory yard with the stored copy, so the
									// editor starts from the last saved state.
									mItemYard = element;
									Database.getInstance().getTerritorySchemeAsync(new Database.Consumer<List<TerritoryClassifier>>() {
										@Override
										public void consume(final List<TerritoryClassifier> territoryClassifiers) {
											Database.getInstance().getDataSchemeAsync(new Database.Consumer<DataScheme>() {
												@Override
												public void consume(DataScheme objectClassifiers) {
													if (territoryClassifiers == null || territoryClassifiers.isEmpty()) {
														return;
													}

													Log.d("YardDetailsFragmet", "to TerritoryEditFragment\n" + mItemYard);
													TerritoryEditFragment fragment = new TerritoryEditFragment();
													// The editor gets the live mModifications,
													// mYardObjects and mRemovals list objects, not
													// copies.
													fragment.setData(mItemYard, territoryClassifiers, objectClassifiers, mModifications, mYardObjects, mRemovals);
													fragment.setCameraUpdate(mCameraUpdate, mVisibleBounds);
													if (mTabsNavigationInterface != null) {
														mTabsNavigationInterface.onPushFragment(fragment, true);
													}
												}
											});
										}
									});
								}
							});
						}
						return true;
					}
					// The created time is always shown; a modified line is added only when a
					// modified time exists.
					case R.id.yard_details_toolbar_info: {
						if (mItemYard != null) {
							StringBuilder messageBuilder = new StringBuilder(getString(R.string.dialog_info_created, UiUtils.getDatetimeAsString(mItemYard.getCreated())));
							if (mItemYard.getModified() != null) {
								messageBuilder.append("\n");
								messageBuilder.append(getString(R.string.dialog_info_modified, UiUtils.getDatetimeAsString(mItemYard.getModified())));
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
							builder.setTitle(R.string.dialog_info_title);
							builder.setMessage(messageBuilder.toString());
							builder.setNegativeButton(R.string.dialog_button_close, null);
							builder.show();
						}
						return true;
					}
					default: {
						// Returning false leaves unknown menu items to other handlers.
						return false;
					}
				}
			}
		});
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTabsNavigationInterface != null) {
					mTabsNavigationInterface.onBack(true);
				}
			}
		});

		// Icons turn accent-coloured once the visible height of the collapsing toolbar drops below
		// twice its minimum height, and white otherwise. Example: height 300, minimum 56: an
		// offset of -200 leaves 100, under 112, so accent; an offset of -100 leaves 200, so white.
		appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				Resources resources = getResources();
				if (resources != null) {
					if (collapsingToolbar.getHeight() + verticalOffset < (2 * ViewCompat.getMinimumHeight(collapsingToolbar))) {
						UiUtils.setToolbarTintColor(resources, toolbar, R.color.colorAccent);
					} else {
						UiUtils.setToolbarTintColor(resources, toolbar, android.R.color.white);
					}
				}
			}
		});

		// The lookup by tag stops a second map fragment being added when the view is recreated;
		// one restored for an earlier instance is replaced. commitNow attaches it at once, so it
		// is in place by the time onActivityCreated asks for the map.
		if (getChildFragmentManager().findFragmentByTag("mapFragment") != mMapFragment) {
			// Retaining the instance keeps the map fragment through configuration changes.
			mMapFragment.setRetainInstance(true);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.replace(R.id.mapContainer, mMapFragment, "mapFragment");
			transaction.commitNow();
		}

		// Asks DataExchange to refresh the yard's images; only IMAGE_UPDATED_SUCCESS triggers a
		// reload, and every other status is ignored.
		DataExchange.getInstance().updateYardWithImages(mYardId, new DataExchange.Consumer<DataExchange.UpdateImageStatus>() {
			@Override
			public void consume(DataExchange.UpdateImageStatus element) {
				if (element == DataExchange.UpdateImageStatus.IMAGE_UPDATED_SUCCESS) {
					reloadData(true);
				}
			}
		});
		// Receives the objects whose images were refreshed; a null or empty list changes nothing.
		DataExchange.getInstance().updateYardObjectsWithImages(mYardId, new DataExchange.Consumer<List<ItemYardObject>>() {
			@Override
			public void consume(List<ItemYardObject> element) {
				if (element == null || element.size() == 0) {
					return;
				}

				// Each row whose id matches a refreshed object is replaced through that category's
				// adapter, so the row rebinds; the inner break stops at the first matching object.
				for (int i = 0; i < mSplit.getCategories().size(); i++) {
					YardObjectSplit.Category<ItemYardObject> category = mSplit.getCategories().get(i);
					for (int j = 0; j < category.getObjects().size(); j++) {
						ItemYardObject oldObject = category.getObjects().get(j);
						for (int k = 0; k < element.size(); k++) {
							ItemYardObject newObject = element.get(k);
							if (oldObject.getId().equals(newObject.getId())) {
								mAdapters.get(i).second.replace(j, newObject);
								break;
							}
						}
					}
				}

				// mYardObjects is patched in place with the same id match, so the map screen and
				// details navigation get the refreshed objects.
				for (int i = 0; i < mYardObjects.size(); i++) {
					ItemYardObject oldObject = mYardObjects.get(i);
					for (int k = 0; k < element.size(); k++) {
						ItemYardObject newObject = element.get(k);
						if (oldObject.getId().equals(newObject.getId())) {
							mYardObjects.remove(i);
							mYardObjects.add(i, newObject);
							break;
						}
					}
				}

				// One local broadcast per refreshed object, carrying its id string, so other
				// screens showing that object can refresh it.
				for (ItemYardObject updatedObject : element) {
					Log.d("ObjectListFragment", "sending object changed event: " + updatedObject.getId().getId());
					Intent intent = new Intent("com.jalvivia.yards.ui.main.houses.OBJECT_CHANGED");
					intent.putExtra("com.jalvivia.yards.ui.main.houses.OBJECT_ID", updatedObject.getId().getId());
					Main.sendLocalBroadcast(intent);
				}
			}
		});

		// The first fill uses the yard passed to setYardObjectsSplit; updateUI fills these views
		// again after each reload.
		mImagePopupPhotoGetTask = YardUtils.fillPhoto(mItemYard, mImagePopupPhotoGetTask, mImagePhoto);
		YardUtils.fillTitle(mItemYard, mTextTitle);
		YardUtils.fillDescription(mItemYard, mTextDescription);
		YardUtils.fillStatus(mItemYard, mTextStatus);
		YardUtils.fillHouseCount(mItemYard, mTextHouseCount);
		YardUtils.fillObjectCount(mItemYard, mTextObjectCount);
		YardUtils.fillStatusAndDate(mItemYard, mTextFillDate);

		return view;
	}

	/**
	 * The root supplies layout params only; the list is not attached here, because the pager
	 * adapter owns the pages.
	 */
	private RecyclerView inflateList(ViewGroup root) {
		return (RecyclerView) LayoutInflater.from(root.getContext()).inflate(R.layout.layout_recycler_view_wrap, root, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mGoogleMap is a field that outlives the view, so the map is set up once per fragment
		// instance.
		if (mGoogleMap == null) {
			mMapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(final GoogleMap googleMap) {
					mGoogleMap = googleMap;

					// Gestures are off on this preview, so any tap opens ObjectsMapFragment with
					// the yard and all its objects.
					googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
						@Override
						public void onMapClick(LatLng latLng) {
							TabsNavigationInterface tabsNavigationInterface = mTabsNavigationInterface;
							if (tabsNavigationInterface != null) {
								ObjectsMapFragment objectsMapFragment = new ObjectsMapFragment();
								objectsMapFragment.setItems(mItemYard, mYardObjects);
								tabsNavigationInterface.onPushFragment(objectsMapFragment, true);
							}
						}
					});

					mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
					mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
					// The yard area is drawn first; the objects' shapes are added after it.
					updateMap();

					// For each object the first attribute that yields a shape wins, so an object
					// gets at most one shape.
					for (ItemYardObject item : mYardObjects) {
						for (final AttributeType attr : item.getAttributes()) {
							if (addGeoJson(item, attr, googleMap)) {
								break;
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Returns true only when the attribute is a point, polygon or polyline and its shape was
	 * added; any other attribute type, or any Throwable while reading or drawing, returns false so
	 * the caller tries the next attribute. Every added shape is recorded three ways: shape to
	 * object, shape to options, and object to shape.
	 */
	private boolean addGeoJson(ItemYardObject item, AttributeType attr, GoogleMap googleMap) {
		try {
			if (attr instanceof Attribute.Point) {
				Geometry geo = (Geometry) attr.getValue(item);
				String name = FontMapping.apply(item.getObjectType().getIconSlug());
				// A point geometry is drawn as a marker at its first point only.
				MarkerOptions marker = generateMarkerIcon(geo.getPoints().get(0), item.getObjectType().getFill(), name);
				Marker itemMarker = googleMap.addMarker(marker);
				mMarkersDirect.put(itemMarker, item);
				mMarkerBuilders.put(itemMarker, marker);
				mMarkersInverse.put(item, itemMarker);
				return true;
			} else if (attr instanceof Attribute.Polygon) {
				Geometry geo = (Geometry) attr.getValue(item);
				PolygonOptions polygonOptions = new PolygonOptions();
				polygonOptions.strokeWidth(getContext().getResources().getDimension(R.dimen.widthPolygon));
				// Uses the same zIndex as the yard area polygon in updateMap.
				polygonOptions.zIndex(20);

				for (int i = 0; i < geo.getPoints().size(); i++) {
					polygonOptions.add(geo.getPoints().get(i));
				}

				polygonOptions.strokeColor(ResourcesCompat.getColor(getContext().getResources(), R.color.colorPolygonLine, null));
				polygonOptions.fillColor(ResourcesCompat.getColor(getContext().getResources(), R.color.colorPolygonFillSelected, null));
				Polygon itemPolygon = googleMap.addPolygon(polygonOptions);
				mPolygonsDirect.put(itemPolygon, item);
				mPolygonBuilders.put(itemPolygon, polygonOptions);
				mPolygonsInverse.put(item, itemPolygon);
				return true;
			} else if (attr instanceof Attribute.Polyline){
				Geometry geo = (Geometry) attr.getValue(item);
				PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.width(getContext().getResources().getDimension(R.dimen.widthPolyline));
				polylineOptions.zIndex(20);

				for (int i = 0; i < geo.getPoints().size(); i++) {
					polylineOptions.add(geo.getPoints().get(i));
				}

				polylineOptions.color(ResourcesCompat.getColor(getContext().getResources(), R.color.colorPolylineLine, null));
				Polyline itemPolyline = googleMap.addPolyline(polylineOptions);
				mPolylinesDirect.put(itemPolyline, item);
				mPolylineBuilders.put(itemPolyline, polylineOptions);
				mPolylinesInverse.put(item, itemPolyline);
				return true;
			}
		} catch (Throwable tt) {
			return false;
		}
		return false;
	}

	/**
	 * Null until onMapReady runs; until then updateMap returns without drawing.
	 */
	private GoogleMap mGoogleMap;

	/**
	 * Paired maps let a marker be resolved to its object and its options, and an object back to
	 * its marker; the polygon and polyline groups below work the same way.
	 */
	private final Map<Marker, ItemYardObject> mMarkersDirect = new HashMap<>();
	private final Map<Marker, MarkerOptions> mMarkerBuilders = new HashMap<>();
	private final Map<ItemYardObject, Marker> mMarkersInverse = new HashMap<>();

	private final Map<Polygon, ItemYardObject> mPolygonsDirect = new HashMap<>();
	private final Map<Polygon, PolygonOptions> mPolygonBuilders = new HashMap<>();
	private final Map<ItemYardObject, Polygon> mPolygonsInverse = new HashMap<>();

	private final Map<Polyline, ItemYardObject> mPolylinesDirect = new HashMap<>();
	private final Map<Polyline, PolylineOptions> mPolylineBuilders = new HashMap<>();
	private final Map<ItemYardObject, Polyline> mPolylinesInverse = new HashMap<>();

	/**
	 * Builds a centred, non-draggable marker. The fill string is parsed with Color.parseColor, and
	 * black is used when it is null or cannot be parsed. A bitmap icon is set only when a symbol
	 * is given; otherwise the marker keeps the default icon.
	 */
	private MarkerOptions generateMarkerIcon(LatLng point, String fill, String iconFontSymbol) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(point);
		markerOptions.draggable(false);
		markerOptions.anchor((float) 0.5, (float) 0.5);
		markerOptions.zIndex(10);

		IconGenerator iconGenerator = new IconGenerator(getContext());

		int color = Color.BLACK;
		if (fill != null) {
			try {
				color = Color.parseColor(fill);
			} catch (Exception ignored) {}
		}

		if (iconFontSymbol != null) {
			iconGenerator.setContentView(inflateMarkerIcon(iconFontSymbol, color));
			iconGenerator.setTextAppearance(R.style.iconGenText);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
		}

		return markerOptions;
	}

	private View inflateMarkerIcon(String iconFontSymbol, int color) {
		// Inflated without a parent, because IconGenerator renders it into a bitmap.
		CustomFontTextView textView = (CustomFontTextView) LayoutInflater.from(getContext()).inflate(R.layout.layout_icon_test, null);
		textView.setBackgroundColor(color);
		textView.setText(iconFontSymbol);
		return textView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Can be null; every use in this class checks for null first.
		mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
	}

	@Override
	public void onDetach() {
		// Cleared so async callbacks that finish after detach do not navigate.
		mTabsNavigationInterface = null;
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
		// Registered here and unregistered in onPause, so yard-change broadcasts are handled only
		// while this screen is resumed.
		Main.registerLocalReceiver(mBroadcastReceiver, new IntentFilter("com.jalvivia.yards.DATABASE_YARD_CHANGED"));
		// The receiver is off while another screen is on top, so the yard is reloaded on return.
		reloadData(false);

		// modification.first is the category index. An object with the same id is replaced;
		// otherwise the object is inserted at the top. Example: the category holds [A, B]; (1, B')
		// replaces position 1, and then (1, C) gives [C, A, B'].
		for (int i = 0; i < mModifications.size(); i++) {
			Pair<Integer, ItemYardObject> modification = mModifications.get(i);
			YardObjectSplit.Category<ItemYardObject> modifiedCategory = mSplit.getCategories().get(modification.first);

			int replaceIndex = -1;
			for (int j = 0; j < modifiedCategory.getObjects().size(); j++) {
				ItemYardObject testingObject = modifiedCategory.getObjects().get(j);
				if (testingObject.getId().equals(modification.second.getId())) {
					replaceIndex = j;
					break;
				}
			}

			if (replaceIndex != -1) {
				mAdapters.get(modification.first).second.replace(replaceIndex, modification.second);
			} else {
				mAdapters.get(modification.first).second.add(0, modification.second);
			}
		}
		// A queued removal whose id is not found in its category is ignored.
		for (int i = 0; i < mRemovals.size(); i++) {
			Pair<Integer, ItemYardObject> removal = mRemovals.get(i);
			YardObjectSplit.Category<ItemYardObject> removedCategory = mSplit.getCategories().get(removal.first);

			int removalIndex = -1;
			for (int j = 0; j < removedCategory.getObjects().size(); j++) {
				ItemYardObject testingObject = removedCategory.getObjects().get(j);
				if (testingObject.getId().equals(removal.second.getId())) {
					removalIndex = j;
					break;
				}
			}

			if (removalIndex != -1) {
				mAdapters.get(removal.first).second.remove(removalIndex);
			}
		}
		// Cleared so the same edits are not applied again on the next resume.
		mModifications.clear();
		mRemovals.clear();

		// Pages and adapters are built only on the first resume; later resumes reuse them.
		if (mAdapters == null || mAdapters.size() == 0) {
			mAdapters = new ArrayList<>();
			for (YardObjectSplit.Category<ItemYardObject> category : mSplit.getCategories()) {
				RecyclerView list = inflateList(mPager);
				list.setLayoutManager(new LinearLayoutManager(mPager.getContext()));
				RecyclerObjectsAdapterV2 adapter = new RecyclerObjectsAdapterV2(category.getObjects());
				list.setAdapter(adapter);
				mPagerAdapter.addView(list);
				mPagerAdapter.addTitle(category.getTitle());
				mAdapters.add(new Pair<RecyclerView, RecyclerObjectsAdapterV2>(list, adapter));
			}
		}

		// Keeps every category page alive, so lists are not recreated while swiping.
		mPager.setOffscreenPageLimit(mSplit.getCategories().size());
		mPager.setAdapter(mPagerAdapter);

		// A swipe selects the matching tab; any exception from that is swallowed.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				try {
					onTabSelected(position);
					if (mTabLayout != null && mTabLayout.getTabCount() > position) {
						mTabLayout.getTabAt(position).select();
					}
				} catch (Exception ignored) {
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Tabs are created from the pager adapter's titles and refreshed when the adapter changes;
		// the remembered page is selected afterwards.
		mTabLayout.setupWithViewPager(mPager, true);
		mPager.setCurrentItem(mCurrentTab);
		updateMap();
	}

	@Override
	public void onPause() {
		super.onPause();
		Main.unregisterLocalReceiver(mBroadcastReceiver);
	}

	/**
	 * Does nothing until the activity, the map and the yard all exist. The old outline is removed
	 * first, so repeated calls leave at most one. An area with two or fewer points is not drawn;
	 * for example, with 2 points the old outline is gone and nothing replaces it.
	 */
	private void updateMap() {
		if (getActivity() == null || mGoogleMap == null || mItemYard == null) {

			return;
		}

		if (mPolygon != null) {
			mPolygon.remove();
			mPolygon = null;
		}

		Geometry geometry = mItemYard.getArea();
		if (geometry == null || geometry.getPoints().size() <= 2) {

			return;
		}

		final PolygonOptions polygonOptions = new PolygonOptions();
		Resources resources = getResources();
		polygonOptions.strokeWidth(resources.getDimension(R.dimen.widthPolygon));
		polygonOptions.strokeColor(ResourcesCompat.getColor(resources, R.color.colorPolygonLine, null));
		polygonOptions.fillColor(ResourcesCompat.getColor(resources, R.color.colorPolygonFillSelected, null));
		polygonOptions.addAll(geometry.getPoints());
		polygonOptions.zIndex(20);
		mPolygon = mGoogleMap.addPolygon(polygonOptions);

		// When the map view exists, its measured size is used to fit the camera; otherwise a
		// size-free camera update is used. Any exception from moving the camera is ignored.
		if (mMapFragment.getView() != null) {
			int width = mMapFragment.getView().getMeasuredWidth();
			int heigth = mMapFragment.getView().getMeasuredHeight();
			int zoomPadding = (int)(0.12 * width);
			try {
				mGoogleMap.moveCamera(UiUtils.createCameraUpdate(mItemYard, width, heigth, 0));
			} catch (Exception ignored) {}
		} else {
			try {
				mGoogleMap.moveCamera(UiUtils.createCameraUpdate(mItemYard));
			} catch (Exception ignored) {}
		}
	}

	@Override
	public void onYardObjectDetails(final ItemYardObject yardObject) {
		Integer index = null;
		for (int i = 0; i < mYardObjects.size(); i++) {
			if (mYardObjects.get(i).getId().equals(yardObject.getId())) {
				index = i;
				break;
			}
		}

		if (mYardId == null || index == null) {
			return;
		}

		final Integer indexWrapper = index;
		Database.getInstance().getYardObjectsAsync(mYardId, new Database.Consumer<List<ItemYardObject>>() {
			@Override
			public void consume(List<ItemYardObject> elements) {
				YardObjectDetailsWrapFragment fragment = new YardObjectDetailsWrapFragment();
				fragment.setYardObjects(elements, indexWrapper);
				if (mTabsNavigationInterface != null) {
					mTabsNavigationInterface.onPushFragment(fragment, true);
				}
			}
		});
	}

	@Override
	public void onYardObjectDelete(final ItemYardObject yardObject) {
		if (!Settings.getInstance().getInWork()) {
			Toast.makeText(getContext(), R.string.dialog_no_work, Toast.LENGTH_LONG).show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(R.string.dialog_delete_yard_object_title);
		builder.setMessage(R.string.dialog_delete_yard_object_message);
		builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mItemYard != null && yardObject != null) {
					ModYardObject modYardObject = ModYardObject.delete(yardObject, mItemYard);
					Database.getInstance().addModYardObjectAsync(modYardObject, new Database.Consumer<Boolean>() {
						@Override
						public void consume(Boolean element) {
						}
					});
					if (mTabsNavigationInterface != null) {
						mTabsNavigationInterface.onBack(true);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_button_cancel, null);
		builder.show();
	}

	@Override
	public void onYardObjectCopy(final ItemYardObject yardObject) {

	}

	@Override
	public void onYardObjectInfo(ItemYardObject yardObject) {
		StringBuilder messageBuilder = new StringBuilder(getString(R.string.dialog_info_created, UiUtils.getDatetimeAsString(yardObject.getCreated())));
		if (yardObject.getModified() != null) {
			messageBuilder.append("\n");
			messageBuilder.append(getString(R.string.dialog_info_modified, UiUtils.getDatetimeAsString(yardObject.getModified())));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(R.string.dialog_info_title);
		builder.setMessage(messageBuilder.toString());
		builder.setNegativeButton(R.string.dialog_button_close, null);
		builder.show();
	}

	@Override
	public void onYardObjectPdf(ItemYardObject yardObject) {
		// Creating the PDF is left to Main.
		Main.actionCreatePdf(yardObject);
	}

	/**
	 * The intent carries the changed ids as strings; they are turned into yard ObjectIds, and the
	 * yard is reloaded only when this yard is among them.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.jalvivia.yards.DATABASE_YARD_CHANGED") && mYardId != null) {
				ArrayList<String> rawItemIds = intent.getStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS");
				Set<ObjectId> itemsIds = ObjectId.fromStringList(ObjectId.Type.Yard, rawItemIds);
				if (itemsIds.contains(mYardId)) {
					reloadData(false);
				}
			}
		}
	};

	/**
	 * Only tabs with an Integer tag, which updateUI adds, move the pager; any other tab is ignored
	 * here.
	 */
	private TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			Object tag = tab.getTag();
			if (tag instanceof Integer) {
				YardDetailsFragment.this.onTabSelected((Integer)tag);
			}
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}
	};

	/**
	 * When there is no yard, or the fragment is not resumed, only the map is redrawn. Otherwise
	 * the header is refilled, the selected category is remembered, the objects are split again,
	 * and the tabs are rebuilt with their index as tag.
	 */
	private void updateUI() {
		if (mItemYard == null || !isResumed()) {
			updateMap();
			return;
		}
		mImagePopupPhotoGetTask = YardUtils.fillPhoto(mItemYard, mImagePopupPhotoGetTask, mImagePhoto);
		YardUtils.fillTitle(mItemYard, mTextTitle);
		YardUtils.fillDescription(mItemYard, mTextDescription);
		YardUtils.fillStatus(mItemYard, mTextStatus);
		YardUtils.fillHouseCount(mItemYard, mTextHouseCount);
		YardUtils.fillObjectCount(mItemYard, mTextObjectCount);
		YardUtils.fillStatusAndDate(mItemYard, mTextFillDate);

		DataScheme.Category selectedCategory = null;
		if (mTabLayout != null) {
			int selected = mTabLayout.getSelectedTabPosition();
			// Example: with tab 2 selected among 3 categories, that category is remembered; if
			// regrouping moves its id to index 1, tab 1 is selected.
			if (selected != -1 && selected < mSplit.getCategories().size()) {
				selectedCategory = mSplit.getCategories().get(selected);
			}
		}

		if (mYardObjects != null) {
			// Regrouping can change the category list, which is why the selection is matched by
			// category id rather than by index.
			mSplit.setObjects(mYardObjects);
		}

		if (mTabLayout != null) {
			mTabLayout.removeAllTabs();
			int selection = 0;
			for (int i = 0; i < mSplit.getCategories().size(); i++) {
				YardObjectSplit.Category<ItemYardObject> category = mSplit.getCategories().get(i);
				TabLayout.Tab tab = mTabLayout.newTab();
				tab.setTag(i);
				tab.setText(category.getTitle());

				if (selectedCategory != null && category.getId() == selectedCategory.getId()) {
					selection = i;
				}

				mTabLayout.addTab(tab);
			}
			onTabSelected(selection);
		}
		updateMap();
	}

	/**
	 * Records the page for onResume and moves the pager to it; a tab-strip listener calls this,
	 * and so do swipes and updateUI.
	 */
	private void onTabSelected(int i) {
		mCurrentTab = i;
		mPager.setCurrentItem(i);
	}

	/**
	 * Must be called before the view is created, with a non-null yard, because its id is read at
	 * once.
	 */
	public void setYardObjectsSplit(ItemYard yard, YardObjectSplit<ItemYardObject> split, List<ItemYardObject> yardObjects) {
		mYardId = yard.getId();
		mSplit = split;
		mItemYard = yard;
		mYardObjects = yardObjects;
		mSplit.setObjects(mYardObjects);
	}

	@Override
	public void onDestroy() {
		Log.d("YardDetailsFragment", "onDestroy");
		super.onDestroy();
	}

	/**
	 * The yard is fetched asynchronously, and the consumer replaces mItemYard before refreshing.
	 * If the database returns null, updateUI only reaches updateMap, which then draws nothing.
	 */
	private void reloadData(boolean firstTime) {
		if (mYardId != null) {
			final AtomicBoolean set = new AtomicBoolean(false);
			Database.getInstance().getYardAsync(mYardId, new Database.Consumer<ItemYard>() {
				@Override
				public void consume(ItemYard yard) {
					mItemYard = yard;
					updateUI();
				}
			});
		} else {
			// Without a yard id, the yard and its objects are cleared before the refresh.
			mItemYard = null;
			mYardObjects = null;
			updateUI();
		}
	}

	/**
	 * Each category's list is edited only through add, remove and replace, so every change to it
	 * is followed by the matching notify call.
	 */
	private class RecyclerObjectsAdapterV2 extends RecyclerView.Adapter<ListitemYardObjectShortViewHolder> {
		private final List<ItemYardObject> mDataSet;

		RecyclerObjectsAdapterV2(List<ItemYardObject> dataSet) {
			mDataSet = dataSet;
		}

		@Override
		public ListitemYardObjectShortViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return ListitemYardObjectShortViewHolder.createInstance(viewGroup, YardDetailsFragment.this);
		}

		@Override
		public void onBindViewHolder(ListitemYardObjectShortViewHolder viewHolder, final int position) {
			viewHolder.setItem(mDataSet.get(position));
		}

		@Override
		public int getItemCount() {
			if (mDataSet != null) {
				return mDataSet.size();
			}
			return 0;
		}

		public void add(int position, ItemYardObject yardObject) {
			mDataSet.add(position, yardObject);
			notifyItemInserted(position);
		}

		public void remove(int position) {
			mDataSet.remove(position);
			notifyItemRemoved(position);
		}

		/**
		 * Removes and inserts at the same index, then notifyItemChanged rebinds only that row.
		 */
		public void replace(int position, ItemYardObject yardObject) {
			mDataSet.remove(position);
			mDataSet.add(position, yardObject);
			notifyItemChanged(position);
		}

		/**
		 * Finds the row by equals via indexOf; if the object is absent, nothing changes.
		 */
		public void replace(ItemYardObject oldYardObject, ItemYardObject newYardObject) {
			int index = mDataSet.indexOf(oldYardObject);
			if (index != -1) {
				mDataSet.remove(index);
				mDataSet.add(index, newYardObject);
				notifyItemChanged(index);
			}
		}
	}

}
