/*
 * Shows an editing screen for one yard: a territory type, its attribute values and the houses
 * linked to it. The caller first passes in data through setData or setMutableYardData, and can add
 * camera hints through setCameraUpdate. Both setters must run before onViewCreated, because
 * building the spinner reads the classifier list they store. All edits go into a MutableYard
 * working copy held in mMutableYard, which the two recycler adapters read each time they bind.
 * Attribute editors either open dialogs or push map and list fragments through
 * TabsNavigationInterface, and send results back through callbacks. Photos come back later through
 * onResume. The two "next" listeners copy the territory, square and photo values into the yard,
 * check it, save a ModYard asynchronously, and then either open the object list or go back.
 */
package com.jalvivia.yards.ui.main.houses;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.TextView;

import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.R;
import com.jalvivia.yards.adapter.TerritoryTypesAdapter;
import com.jalvivia.yards.data.ActionType;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.DataException;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.MutableGeometry;
import com.jalvivia.yards.data.MutableYard;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.dto.attributes.AddressAttribute;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.common.TakePhotoInterface;
import com.jalvivia.yards.ui.common.YardObjectsMap;
import com.jalvivia.yards.ui.main.MainActivity;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.jalvivia.yards.view.rightholder.RightholderListFragment_2;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class TerritoryEditFragment extends Fragment
		implements
		ListitemAttributeViewHolder.Listener,
		ListitemHouseShortViewHolder.Listener {

	/**
	 * Found on the parent chain in onAttach and cleared in onDetach. Every use checks for null
	 * first, so a callback that arrives after detach does no navigation.
	 */
	private TabsNavigationInterface mTabsNavigationInterface;

	/**
	 * Has the same lifecycle as mTabsNavigationInterface. It is used to launch the camera and the
	 * file picker, and both launches are skipped while it is null.
	 */
	private TakePhotoInterface mTakePhotoInterface;

	/**
	 * Created eagerly and reads mMutableYard only when it counts or binds, so it can exist before
	 * any data has been set.
	 */
	private RecyclerHousesAdapter mHousesAdapter = new RecyclerHousesAdapter();

	/**
	 * Its item count is 0 while mMutableYard is null. Rows map one to one onto
	 * mMutableYard.getEditableAttributes().
	 */
	private RecyclerAttributesAdapter mRecyclerAttributesAdapter = new RecyclerAttributesAdapter();

	/**
	 * The stored yard being edited. It is null when a new yard is being created or when
	 * setMutableYardData was used. After a successful save it is replaced by the saved working
	 * copy.
	 */
	private ItemYard mYard;

	/**
	 * The working copy that every attribute editor, house action and save step reads and writes.
	 * The spinner listener and the save callbacks swap in a new instance, so code must read the
	 * field again rather than keep a reference to it.
	 */
	private MutableYard mMutableYard;

	/**
	 * Not read on this screen. It only selects which ObjectListFragment.setYard overload gets
	 * used, and is passed on to that fragment.
	 */
	private List<ItemYardObject> mItemYardObjects;

	private DataScheme mObjectClassifiers;

	private List<TerritoryClassifier> mTerritoryClassifiersRaw;

	/**
	 * Metadata for the chosen territory type. It stays at its previous value if the conversion
	 * throws. While it is null, both next buttons do nothing and updateButtons leaves the button
	 * visibility unchanged.
	 */
	private TerritoryClassifier.Metadata mTerritoryClassifierSelected;

	private CameraUpdate mCameraUpdate;

	/**
	 * The photo attribute that started the camera. handleCapturedPhoto uses it on resume to decide
	 * which photo list the new picture joins, and then clears it.
	 */
	private Attribute.Photo mPendingPhotoAttr;

	/**
	 * Handed unchanged to ObjectListFragment after "next".
	 */
	private List<Pair<Integer, ItemYardObject>> mItemYardObjectsModifications;

	private List<Pair<Integer, ItemYardObject>> mItemYardObjectsRemovals;

	/**
	 * Passed to map editors as cluster bounds. editorEditPolygon also uses its center to load
	 * nearby yards.
	 */
	private LatLngBounds mVisibleBounds;


	private Toolbar mToolbar;

	private RecyclerView mAttributesList;

	private RecyclerView mHousesList;

	private TerritoryTypesAdapter mTypesAdapter;

	private AppCompatSpinner mTypesSpinner;

	private TextView mButtonNext;

	private TextView mButtonNextNoYO;

	private CardView mButtonHouseAdd;

	/**
	 * Adopts an existing MutableYard as it is, with no stored base yard (mYard becomes null). A
	 * later type change therefore rebuilds the yard from the classifier list alone. When item is
	 * null, a new yard is started with the first classifier as its type. Any failure to convert
	 * that classifier to metadata is swallowed.
	 */
	public void setMutableYardData(MutableYard item, List<TerritoryClassifier> territoryClassifiers, DataScheme objectClassifiers,
					List<Pair<Integer, ItemYardObject>> itemYardObjectModifications,
					List<ItemYardObject> itemYardObjectList,
					List<Pair<Integer, ItemYardObject>> itemYardObjectsRemovals) {

		if (item != null) {
			mYard = null;
			mMutableYard = item;
			try {
				mTerritoryClassifierSelected = TerritoryClassifier.Contract.toMetadata(mMutableYard.getClassifier());
			} catch (Throwable t) {
			}
		} else {
			// An empty classifier list makes get(0) throw IndexOutOfBoundsException, so callers
			// must supply at least one classifier when they pass no item.
			TerritoryClassifier defaultClassifier = territoryClassifiers.get(0);
			mYard = null;
			mMutableYard = new MutableYard(territoryClassifiers, objectClassifiers, defaultClassifier.getId());
			try {
				mTerritoryClassifierSelected = TerritoryClassifier.Contract.toMetadata(defaultClassifier);
			} catch (Throwable t) {
			}
		}

		mTerritoryClassifiersRaw = territoryClassifiers;
		mObjectClassifiers = objectClassifiers;
		mItemYardObjectsModifications = itemYardObjectModifications;
		mItemYardObjectsRemovals = itemYardObjectsRemovals;

		mItemYardObjects = itemYardObjectList;
	}

	/**
	 * Wraps the stored yard in a new MutableYard and keeps the original in mYard. A later type
	 * change can then rebuild the copy from it, and saving can update it. A conversion failure is
	 * printed and leaves the selected metadata as it was.
	 */
	public void setData(ItemYard item, List<TerritoryClassifier> territoryClassifiers, DataScheme objectClassifiers,
					List<Pair<Integer, ItemYardObject>> itemYardObjectModifications,
					List<ItemYardObject> itemYardObjectList,
					List<Pair<Integer, ItemYardObject>> itemYardObjectsRemovals) {

		if (item != null) {
			mYard = item;
			mMutableYard = new MutableYard(item);
			try {
				mTerritoryClassifierSelected = TerritoryClassifier.Contract.toMetadata(mYard.getClassifier());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			TerritoryClassifier defaultClassifier = territoryClassifiers.get(0);
			mYard = null;
			mMutableYard = new MutableYard(territoryClassifiers, objectClassifiers, defaultClassifier.getId());
			try {
				mTerritoryClassifierSelected = TerritoryClassifier.Contract.toMetadata(defaultClassifier);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		mTerritoryClassifiersRaw = territoryClassifiers;
		mObjectClassifiers = objectClassifiers;
		mItemYardObjectsModifications = itemYardObjectModifications;
		mItemYardObjectsRemovals = itemYardObjectsRemovals;

		mItemYardObjects = itemYardObjectList;
	}

	/**
	 * Stores a fallback camera position for map editors and the house picker, plus the bounds that
	 * were visible on the caller's map.
	 */
	public void setCameraUpdate(CameraUpdate cameraUpdate, LatLngBounds visibleBounds) {
		mCameraUpdate = cameraUpdate;
		mVisibleBounds = visibleBounds;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_territory_edit, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing true asks the navigator to go back. The save paths pass false before
				// pushing a replacement, which suggests the flag controls some extra behavior of
				// the pop.
				if (mTabsNavigationInterface != null) mTabsNavigationInterface.onBack(true);
			}
		});
		UiUtils.setToolbarTintColor(getResources(), mToolbar, R.color.colorAccent);


		// The adapter lists mTerritoryClassifiersRaw in order, so spinner positions equal indexes
		// in that list. The loop below and the selection listener both rely on that.
		mTypesAdapter = new TerritoryTypesAdapter(view.getContext(), mTerritoryClassifiersRaw);

		mTypesSpinner = (AppCompatSpinner) view.findViewById(R.id.spinnerType);
		mTypesSpinner.setAdapter(mTypesAdapter);

		// Finds the index whose id matches the selected metadata. Example: ids [5, 7, 9] with 7
		// selected breaks on the second element, so selection is 1. If nothing matches, selection
		// ends up equal to the list size.
		int selection = 0;
		if (mTerritoryClassifierSelected != null) {
			for (TerritoryClassifier c : mTerritoryClassifiersRaw) {
				if (c.getId() == mTerritoryClassifierSelected.getId()) break;
				selection++;
			}
		}
		mTypesSpinner.setSelection(selection);

		mTypesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Indexes mTerritoryClassifiersRaw directly, so the check keeps a stray position
				// from throwing.
				if (position < mTerritoryClassifiersRaw.size()) {
					try {
						TerritoryClassifier.Metadata newClassifier = TerritoryClassifier.Contract.toMetadata(mTerritoryClassifiersRaw.get(position));

						// The spinner also reports its initial selection. Rebuilding only when the
						// id actually differs keeps that first callback from discarding the yard
						// built in setData/setMutableYardData.
						if (mTerritoryClassifierSelected == null
										|| (newClassifier != null
										&& mTerritoryClassifierSelected.getId() != newClassifier.getId())) {
							mTerritoryClassifierSelected = newClassifier;
							// With no stored yard, a fresh MutableYard is built from the
							// classifiers and the new id. Only the houses are copied over from the
							// previous working copy.
							if (mYard == null) {
								List<ItemHouse> oldHouses = mMutableYard.getHouses();
								mMutableYard = new MutableYard(mTerritoryClassifiersRaw, mTerritoryClassifierSelected.getId());
								for (ItemHouse itemHouse : oldHouses) {
									mMutableYard.addHouse(itemHouse);
								}
							} else {
								// With a stored yard, the copy is rebuilt from mYard under the new
								// classifier id, and then the houses from the previous working
								// copy are re-added. Houses added or removed since opening
								// therefore survive the change.
								List<ItemHouse> oldHouses = mMutableYard.getHouses();
								mMutableYard = new MutableYard(mYard, mTerritoryClassifiersRaw, mObjectClassifiers, mTerritoryClassifierSelected.getId());
								for (ItemHouse itemHouse : oldHouses) {
									mMutableYard.addHouse(itemHouse);
								}
							}

							// Refreshes both lists for the new attribute set, switches which next
							// button is shown, and resets the toolbar title.
							updateUI();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (DataException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		mButtonHouseAdd = (CardView) view.findViewById(R.id.buttonAddHouse);
		mButtonHouseAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The house picker is centered on the yard's area when it has points, with 64 px
				// padding inside the bounds. Otherwise it uses the caller's camera update. With
				// neither, no camera is set.
				SelectHouseFragment fragment = new SelectHouseFragment();
				if (mMutableYard.getArea() != null && !mMutableYard.getArea().getPoints().isEmpty()) {
					LatLngBounds.Builder builder = LatLngBounds.builder();
					for (LatLng latLng : mMutableYard.getArea().getPoints()) builder.include(latLng);

					fragment.setCameraUpdate(CameraUpdateFactory.newLatLngBounds(builder.build(), 64));
				} else if (mCameraUpdate != null) fragment.setCameraUpdate(mCameraUpdate);

				// The current houses are passed in so the picker can mark them. Without an area,
				// an empty point list is passed instead of null.
				fragment.setSelectedHouses(mMutableYard.getHouses());
				if (mMutableYard.getArea() != null) fragment.setAreaPoints(mMutableYard.getArea().getPoints());
				else fragment.setAreaPoints(new ArrayList<LatLng>());
				fragment.setSelectHouseListener(new SelectHouseFragment.SelectHouseListener() {

					@Override
					public void onSelectHouse(ItemHouse house) {
						if (mMutableYard != null) {
							for(ItemHouse oldHouse: mMutableYard.getHouses()) {
								if(house.getId().equals(oldHouse.getId())) return;
							}
							mMutableYard.addHouse(house);
							mHousesAdapter.notifyDataSetChanged();
						}
					}
				});

				if (mTabsNavigationInterface != null) mTabsNavigationInterface.onPushFragment(fragment, true);
			}
		});

		mHousesList = (RecyclerView) view.findViewById(R.id.recyclerHouses);
		mHousesList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
		mHousesList.setAdapter(mHousesAdapter);

		mAttributesList = (RecyclerView) view.findViewById(R.id.recyclerAttributes);
		mAttributesList.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false));
		mAttributesList.setAdapter(mRecyclerAttributesAdapter);


		mButtonNext = (TextView) view.findViewById(R.id.buttonNextYO);
		mButtonNext.setOnClickListener(mNextListener);

		mButtonNextNoYO = (TextView) view.findViewById(R.id.buttonNextNoYO);
		mButtonNextNoYO.setOnClickListener(mNextNoYOListener);

		// Runs after every view field is assigned, because updateUI and updateButtons touch
		// mToolbar and both buttons.
		updateUI();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Searches the fragment hierarchy for the implementers. Either one may come back null,
		// which every caller allows for.
		mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
		mTakePhotoInterface = FragmentUtils.searchInterface(this, TakePhotoInterface.class);
	}

	@Override
	public void onDetach() {
		mTabsNavigationInterface = null;
		mTakePhotoInterface = null;
		super.onDetach();
	}

	/**
	 * Only safe after onViewCreated, since it uses mToolbar and the buttons without null checks.
	 * It is called from there, from onResume and from the spinner.
	 */
	private void updateUI() {

		mRecyclerAttributesAdapter.notifyDataSetChanged();
		mHousesAdapter.notifyDataSetChanged();

		updateButtons();

		if (mMutableYard != null) {
			// ActionType.Add gives the "new" title. Every other action type gives the "edit"
			// title.
			if (mMutableYard.getActionType() == ActionType.Add) mToolbar.setTitle(R.string.yard_edit_new_title);
			else mToolbar.setTitle(R.string.yard_edit_edit_title);
		}
	}


	/**
	 * Shows exactly one of the two next buttons. When objects are not allowed, the button that
	 * saves and goes back is shown. Otherwise the one that opens the object list is shown.
	 */
	private void updateButtons() {
		if (mTerritoryClassifierSelected != null) {
			if (mTerritoryClassifierSelected.isObjectsNotAllowed()) {
				mButtonNext.setVisibility(View.GONE);
				mButtonNextNoYO.setVisibility(View.VISIBLE);
			} else {
				mButtonNext.setVisibility(View.VISIBLE);
				mButtonNextNoYO.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called by attribute rows and by handleCapturedPhoto. The value is written through the
	 * attribute's own setter into mMutableYard. A value of the wrong type raises
	 * ClassCastException, which is printed, and the value is not stored.
	 */
	@Override
	public void onValueChanged(AttributeType attribute, Object value) {
		try {
			attribute.setValue(mMutableYard, value);
			updateButtons();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a camera capture into a file from ImageManager. The picture is not returned through
	 * the callback. It reaches the yard only when this fragment resumes and
	 * MainActivity.capturedImagePath names the file, which handleCapturedPhoto then reads.
	 */
	public void editorGetPhoto(
		final ItemYard yardObject,
		final Attribute.Photo attribute, final ListitemAttributeEditor.GetPhotoCallback callback) {
		ImageManager.getInstance().createImage(new ImageManager.CreateImageCompletion() {
			@Override
			public void onImageFile(File imageFile) {
				if (imageFile != null && mTakePhotoInterface != null) {
					// Records the file name in Settings before launching, so the name outlives the
					// activity switch to the camera.
					Settings.getInstance().pushLastCapturedImage(imageFile.getName());
					try {
						// Set before takePhoto so the pending attribute is already in place when
						// the fragment resumes after the capture.
						mPendingPhotoAttr = attribute;
						mTakePhotoInterface.takePhoto(imageFile, null);
					} catch (Exception e) {
						FileLog.eProd(e);
					}
				}
			}
		});

	}

	/**
	 * Builds the dialog rows from the item texts in list order, so row index `which` points back
	 * to the same ValueItem. Example: tapping the second row returns values.get(1).
	 */
	public void editorSelectValue(
		final ItemYard yardObject,
		final Attribute.ValueList attribute,
		AttributeType.ValueItem currentValue,
		final ListitemAttributeEditor.SelectValueCallback callback) {

		final List<AttributeType.ValueItem> values = attribute.getItems();

		List<String> strings = new ArrayList<>();
		for (AttributeType.ValueItem item : values) strings.add(item.getText());

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setAdapter(new ArrayAdapter(getContext(), R.layout.singleline_item, strings), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onResult(values.get(which));
			}
		});
		builder.setNegativeButton(R.string.dialog_button_close, null);
		builder.show();
	}

	/**
	 * Uses the same row-to-index mapping as editorSelectValue, but returns only the chosen item's
	 * text, so the attribute receives a plain String.
	 */
	public void editorSelectText(
		final ItemYard yardObject,
		final Attribute.Text attribute,
		String currentValue,
		final ListitemAttributeEditor.SelectTextCallback callback) {

		final List<AttributeType.ValueItem> values = attribute.getItems();

		List<String> strings = new ArrayList<>();
		for (AttributeType.ValueItem item : values) strings.add(item.getText());

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setAdapter(new ArrayAdapter(getContext(), R.layout.singleline_item, strings), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onResult(values.get(which).getText());
			}
		});
		builder.setNegativeButton(R.string.dialog_button_close, null);
		builder.show();
	}

	/**
	 * Seeds the picker from the current value, or from now when there is none. Only year, month
	 * and day are replaced, so the time of day from the seed is kept. Example: a value at 14:30
	 * moved to another date still returns 14:30 on that date. Both DatePicker and Calendar count
	 * months from 0, so month is passed straight through.
	 */
	public void editorEditDate(final ItemYard yardObject, Attribute.Date attribute, Long currentValue, final ListitemAttributeEditor.EditDateCallback callback) {
		final Calendar calendar = Calendar.getInstance();
		if (currentValue != null) calendar.setTimeInMillis(currentValue);
		else calendar.setTimeInMillis(System.currentTimeMillis());

		DatePickerDialog dpd = new DatePickerDialog(getContext(),new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				callback.onResult(calendar.getTimeInMillis());
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dpd.show();
	}

	public void editorEditPoint(final ItemYard yardObject, final Attribute.Point attribute, final Geometry currentValue, final ListitemAttributeEditor.EditPointCallback callback) {
		final EditMultipointFragment fragment = new EditMultipointFragment();

		// A copy of the current geometry is edited, or an empty Points geometry when there is
		// none. The original is untouched until the editor confirms and the callback fires.
		final MutableGeometry mutableGeometry = (currentValue != null) ? new MutableGeometry(currentValue) : new MutableGeometry(Geometry.Type.Points);

		// This camera is only provisional. The consume callback below replaces it once the object
		// map is ready.
		fragment.setCameraUpdate(UiUtils.createCameraUpdate(mYard));
		fragment.setClusterBounds(mVisibleBounds);
		fragment.setTitle(getString(R.string.yard_edit_object_location_title));

		YardObjectsMapUtils.createYardMap(yardObject, attribute, new Database.Consumer<YardObjectsMap>() {

			@Override
			public void consume(YardObjectsMap element) {
				fragment.setItem(mutableGeometry, element);

				Attribute.Polygon territory = null;
				// The last non-null attribute named "territory" wins, and it is cast to Polygon.
				// An attribute with that name but another type would throw ClassCastException
				// here.
				for (AttributeType attr : yardObject.getEditableAttributes()) {
					if (attr != null) {
						if ("territory".equals(attr.getFieldName())) {
							territory = (Attribute.Polygon) attr;
						}
					}
				}

				// Centers on the middle of the territory's bounding box at zoom 16. Example:
				// points (10, 20) and (12, 24) give center (11, 22).
				CameraUpdate cameraUpdate = null;
				if (territory != null) {
					Geometry geometryEdit = territory.getValue(yardObject);
					if (geometryEdit != null && !geometryEdit.getPoints().isEmpty()) {
						LatLngBounds.Builder builder = LatLngBounds.builder();
						if (!geometryEdit.getPoints().isEmpty()) for (LatLng latLng: geometryEdit.getPoints()) builder.include(latLng);
						LatLngBounds bounds = builder.build();
						cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16f);
					}
				}

				// Without a usable territory, the caller's camera update is used. That may also be
				// null.
				if (cameraUpdate == null) cameraUpdate = mCameraUpdate;
				fragment.setCameraUpdate(cameraUpdate);

				fragment.setEditGeometryListener(new EditGeometryListener() {

					@Override
					public void onConfirmEditGeometry(Geometry geometry) {
						callback.onResult(geometry);
					}
				});

				// The editor is pushed only after the yard map has been built, so it never opens
				// without its map data.
				if (mTabsNavigationInterface != null) mTabsNavigationInterface.onPushFragment(fragment, true);
			}
		});
	}

	/**
	 * When visible bounds are known, yards are first loaded around their center with 500 passed to
	 * createBounds. That list goes to createYardMap, and a null result becomes an empty list.
	 * Without visible bounds, the overload without a yard list is used. After that, each branch
	 * places the camera and pushes the editor the same way editorEditPoint does.
	 */
	public void editorEditPolygon(final ItemYard yardObject, final Attribute.Polygon attribute, final Geometry currentValue, final ListitemAttributeEditor.EditPolygonCallback callback) {
		final EditLineFragment fragment = new EditLineFragment();

		// An absent value starts as an empty Polygon geometry.
		final MutableGeometry mutableGeometry = (currentValue != null) ? new MutableGeometry(currentValue) : new MutableGeometry(Geometry.Type.Polygon);

		fragment.setCameraUpdate(UiUtils.createCameraUpdate(mYard));
		fragment.setClusterBounds(mVisibleBounds);
		fragment.setTitle(getString(R.string.yard_edit_object_polygon_title));

		if (mVisibleBounds != null) {
			Database.getInstance().getYardsAsync(null, UiUtils.createBounds(mVisibleBounds.getCenter(), 500), new Database.Consumer<List<ItemYard>>() {

				@Override
				public void consume(List<ItemYard> element) {
					if (element == null) {
						YardObjectsMapUtils.createYardMap(yardObject, attribute, new Database.Consumer<YardObjectsMap>() {

							@Override
							public void consume(YardObjectsMap element) {
								fragment.setItem(mutableGeometry, element);

								Attribute.Polygon territory = null;
								for (AttributeType attr : yardObject.getEditableAttributes()) {
									if (attr != null) {
										if ("territory".equals(attr.getFieldName())) {
											territory = (Attribute.Polygon) attr;
										}
									}
								}

								CameraUpdate cameraUpdate = null;
								if (territory != null) {
									Geometry geometryEdit = territory.getValue(yardObject);
									if (geometryEdit != null && !geometryEdit.getPoints().isEmpty()) {
										LatLngBounds.Builder builder = LatLngBounds.builder();
										if (!geometryEdit.getPoints().isEmpty()) for (LatLng latLng: geometryEdit.getPoints()) builder.include(latLng);
										LatLngBounds bounds = builder.build();
										cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16f);
									}
								}

								if (cameraUpdate == null) cameraUpdate = mCameraUpdate;
								fragment.setCameraUpdate(cameraUpdate);

								fragment.setEditGeometryListener(new EditGeometryListener() {

									@Override
									public void onConfirmEditGeometry(Geometry geometry) {
										callback.onResult(geometry);
									}
								});

								if (mTabsNavigationInterface != null) mTabsNavigationInterface.onPushFragment(fragment, true);
							}
						}, new ArrayList<ItemYard>());
					} else {
						YardObjectsMapUtils.createYardMap(yardObject, attribute, new Database.Consumer<YardObjectsMap>() {

							@Override
							public void consume(YardObjectsMap element) {
								fragment.setItem(mutableGeometry, element);

								Attribute.Polygon territory = null;
								for (AttributeType attr : yardObject.getEditableAttributes()) {
									if (attr != null) {
										if ("territory".equals(attr.getFieldName())) {
											territory = (Attribute.Polygon) attr;
										}
									}
								}

								CameraUpdate cameraUpdate = null;
								if (territory != null) {
									Geometry geometryEdit = territory.getValue(yardObject);
									if (geometryEdit != null && !geometryEdit.getPoints().isEmpty()) {
										LatLngBounds.Builder builder = LatLngBounds.builder();
										if (!geometryEdit.getPoints().isEmpty()) for (LatLng latLng: geometryEdit.getPoints()) builder.include(latLng);
										LatLngBounds bounds = builder.build();
										cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16f);
									}
								}

								if (cameraUpdate == null) cameraUpdate = mCameraUpdate;
								fragment.setCameraUpdate(cameraUpdate);

								fragment.setEditGeometryListener(new EditGeometryListener() {

									@Override
									public void onConfirmEditGeometry(Geometry geometry) {
										callback.onResult(geometry);
									}
								});

								if (mTabsNavigationInterface != null) mTabsNavigationInterface.onPushFragment(fragment, true);
							}
						}, element);
					}
				}
			});
		} else {
			YardObjectsMapUtils.createYardMap(yardObject, attribute, new Database.Consumer<YardObjectsMap>() {

				@Override
				public void consume(YardObjectsMap element) {
					fragment.setItem(mutableGeometry, element);

					Attribute.Polygon territory = null;
					for (AttributeType attr : yardObject.getEditableAttributes()) {
						if (attr != null) {
							if ("territory".equals(attr.getFieldName())) {
								territory = (Attribute.Polygon) attr;
							}
						}
					}

					CameraUpdate cameraUpdate = null;
					if (territory != null) {
						Geometry geometryEdit = territory.getValue(yardObject);
						if (geometryEdit != null && !geometryEdit.getPoints().isEmpty()) {
							LatLngBounds.Builder builder = LatLngBounds.builder();
							if (!geometryEdit.getPoints().isEmpty()) for (LatLng latLng: geometryEdit.getPoints()) builder.include(latLng);
							LatLngBounds bounds = builder.build();
							cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16f);
						}
					}

					if (cameraUpdate == null) cameraUpdate = mCameraUpdate;
					fragment.setCameraUpdate(cameraUpdate);

					fragment.setEditGeometryListener(new EditGeometryListener() {

						@Override
						public void onConfirmEditGeometry(Geometry geometry) {
							callback.onResult(geometry);
						}
					});

					if (mTabsNavigationInterface != null) mTabsNavigationInterface.onPushFragment(fragment, true);
				}
			});
		}
	}


	public void editorEditPolyline(final ItemYard yardObject, final Attribute.Polyline attribute, final Geometry currentValue, final ListitemAttributeEditor.EditPolylineCallback callback) {
		final EditLineFragment fragment = new EditLineFragment();

		// An absent value starts as an empty Line geometry. The camera and push steps then match
		// editorEditPoint.
		final MutableGeometry mutableGeometry = (currentValue != null) ? new MutableGeometry(currentValue) : new MutableGeometry(Geometry.Type.Line);

		fragment.setCameraUpdate(UiUtils.createCameraUpdate(mYard));
		fragment.setClusterBounds(mVisibleBounds);
		fragment.setTitle(getString(R.string.yard_edit_object_polyline_title));

		YardObjectsMapUtils.createYardMap(yardObject, attribute, new Database.Consumer<YardObjectsMap>() {

			@Override
			public void consume(YardObjectsMap element) {
				fragment.setItem(mutableGeometry, element);

				Attribute.Polygon territory = null;
				for (AttributeType attr : yardObject.getEditableAttributes()) {
					if (attr != null) {
						if ("territory".equals(attr.getFieldName())) {
							territory = (Attribute.Polygon) attr;
						}
					}
				}

				CameraUpdate cameraUpdate = null;
				if (territory != null) {
					Geometry geometryEdit = territory.getValue(yardObject);
					if (geometryEdit != null && !geometryEdit.getPoints().isEmpty()) {
						LatLngBounds.Builder builder = LatLngBounds.builder();
						if (!geometryEdit.getPoints().isEmpty()) for (LatLng latLng: geometryEdit.getPoints()) builder.include(latLng);
						LatLngBounds bounds = builder.build();
						cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16f);
					}
				}

				if (cameraUpdate == null) cameraUpdate = mCameraUpdate;
				fragment.setCameraUpdate(cameraUpdate);

				fragment.setEditGeometryListener(new EditGeometryListener() {

					@Override
					public void onConfirmEditGeometry(Geometry geometry) {
						callback.onResult(geometry);
					}
				});

				if (mTabsNavigationInterface != null) mTabsNavigationInterface.onPushFragment(fragment, true);
			}
		});
	}


	/**
	 * Does nothing when the photo interface is missing. A null Uri from the picker is dropped, and
	 * the callback receives the Uri as a string.
	 */
	public void editorEditFile(final ItemYard yardObject, Attribute.FileT attribute, String currentValue, final ListitemAttributeEditor.EditFileCallback callback) {
		if (mTakePhotoInterface != null) {
			mTakePhotoInterface.takeFile(new TakePhotoInterface.TakeFileListener() {

				@Override
				public void onFile(Uri uri) {
					if (uri != null) callback.onResult(uri.toString());
				}
			});
		}
	}

	/**
	 * Writes the address straight into the yard without a callback. The cast requires a
	 * MutableYard, which the attribute adapter always passes.
	 */
	public void editorEditAddress(final ItemYard yardObject, final Attribute.AddressFieldT attribute, final String currentValue, final String currentFias) {
		attribute.setValue((MutableYard) yardObject, new AddressAttribute(currentValue, currentFias));
	}

	/**
	 * Opens the rightholder list seeded with the current map. Whatever map it hands back is
	 * forwarded as the new value. Without a navigator, nothing opens.
	 */
	public void editorEditRightholders(
		final ItemYard yardObject,
		final Attribute.RightholderAttributeT attribute,
		final Map<Integer, RightholderDTO> currentValue,
		final ListitemAttributeEditor.EditRightholderCallback callback) {
		if (mTabsNavigationInterface != null) {
			final RightholderListFragment_2 fragment = new RightholderListFragment_2();
			fragment.setOrigin(currentValue);
			fragment.setCallback(new Database.Consumer<Map<Integer, RightholderDTO>>() {
				@Override
				public void consume(Map<Integer, RightholderDTO> element) {

					callback.onResult(element);
				}
			});
			mTabsNavigationInterface.onPushFragment(fragment, true);
		}
	}

	@Override
	public void onHouseDetails(final ItemHouse house) {

	}

	/**
	 * Removes the house only after the user confirms. The removal applies to whichever working
	 * copy is current when the button is pressed.
	 */
	@Override
	public void onHouseDelete(final ItemHouse house) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(R.string.dialog_delete_house_title);
		builder.setMessage(R.string.dialog_delete_house_message);
		builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mMutableYard != null) {
					mMutableYard.removeHouse(house);
					mHousesAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_button_cancel, null);
		builder.show();
	}

	/**
	 * Binds each editable attribute to a row. Its editor forwards every request to the fragment's
	 * editor methods, with the current mMutableYard as the yard.
	 */
	private class RecyclerAttributesAdapter extends RecyclerView.Adapter<ListitemAttributeViewHolder> {

		@Override
		public ListitemAttributeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			ListitemAttributeViewHolder holder = ListitemAttributeViewHolder.createInstance(
				viewGroup,
				TerritoryEditFragment.this,
				new ListitemAttributeEditor.Simple() {

					@Override
					public void editorGetPhoto(Attribute.Photo attribute, ListitemAttributeEditor.GetPhotoCallback callback) {
						TerritoryEditFragment.this.editorGetPhoto(mMutableYard, attribute, callback);
					}

					@Override
					public void editorSelectValue(Attribute.ValueList attribute, AttributeType.ValueItem currentValue, ListitemAttributeEditor.SelectValueCallback callback) {
						TerritoryEditFragment.this.editorSelectValue(mMutableYard, attribute, currentValue, callback);
					}

					@Override
					public void editorSelectText(Attribute.Text attribute, String currentValue, ListitemAttributeEditor.SelectTextCallback callback) {
						TerritoryEditFragment.this.editorSelectText(mMutableYard, attribute, currentValue, callback);
					}

					@Override
					public void editorEditDate(Attribute.Date attribute, Long currentValue, ListitemAttributeEditor.EditDateCallback callback) {
						TerritoryEditFragment.this.editorEditDate(mMutableYard, attribute, currentValue, callback);
					}

					@Override
					public void editorEditPoint(Attribute.Point attribute, Geometry currentValue, final ListitemAttributeEditor.EditPointCallback callback) {
						// Wraps the callback so that a confirmed point set also updates the
						// Quantity attribute whose field is "quantity". Example: three confirmed
						// points set quantity to 3 before the original callback receives the
						// geometry. A null result leaves quantity unchanged.
						TerritoryEditFragment.this.editorEditPoint(mMutableYard, attribute, currentValue, new ListitemAttributeEditor.EditPointCallback() {

							@Override
							public void onResult(Geometry newValue) {
								if (newValue != null) {
									for (AttributeType attributeType : mMutableYard.getAttributes()) {
										if (attributeType instanceof Attribute.Quantity) {
											if ("quantity".equals(attributeType.getFieldName())) {
												((Attribute.Quantity) attributeType).setValue(mMutableYard, newValue.getPoints().size());
												mRecyclerAttributesAdapter.notifyDataSetChanged();
											}
										}
									}
								}
								callback.onResult(newValue);
							}
						});
					}

					@Override
					public void editorEditPolygon(Attribute.Polygon attribute, Geometry currentValue, ListitemAttributeEditor.EditPolygonCallback callback) {
						TerritoryEditFragment.this.editorEditPolygon(mMutableYard, attribute, currentValue, callback);
					}

					@Override
					public void editorEditPolyline(Attribute.Polyline attribute, Geometry currentValue, ListitemAttributeEditor.EditPolylineCallback callback) {
						TerritoryEditFragment.this.editorEditPolyline(mMutableYard, attribute, currentValue, callback);
					}

					@Override
					public void editorEditFile(Attribute.FileT attribute, String currentValue, ListitemAttributeEditor.EditFileCallback callback) {
						TerritoryEditFragment.this.editorEditFile(mMutableYard, attribute, currentValue, callback);
					}

					@Override
					public void editorEditAddress(Attribute.AddressFieldT attribute, String currentValue, String currentFias) {
						TerritoryEditFragment.this.editorEditAddress(
							mMutableYard,
							attribute,
							currentValue,
							currentFias);
					}

					@Override
					public void editorEditRightholders(Attribute.RightholderAttributeT attribute, Map<Integer, RightholderDTO> currentValue, ListitemAttributeEditor.EditRightholderCallback callback) {
						TerritoryEditFragment.this.editorEditRightholders(mMutableYard, attribute, currentValue, callback);
					}
				});
			return holder;
		}

		@Override
		public void onBindViewHolder(ListitemAttributeViewHolder holder, int i) {
			// Rows are marked with an error only while the yard as a whole is not filled. Once
			// isFilled is true, every row is shown without an error.
			if (mMutableYard != null) {
				AttributeType attribute = mMutableYard.getEditableAttributes().get(i);
				holder.setItem(
					attribute,
					attribute.getValue(mMutableYard));
				if (!mMutableYard.isFilled()) {
					boolean isAttributeFilled = mMutableYard.isAttributeFilled(attribute);
					holder.setShowError(!isAttributeFilled);
				} else {
					holder.setShowError(false);
				}
			}
		}

		@Override
		public int getItemCount() {
			return mMutableYard != null ? mMutableYard.getEditableAttributes().size() : 0;
		}
	}

	/**
	 * Copies the value of the "territory" polygon into the area, the "square" decimal into the
	 * square (0 if that attribute is absent), and the "photo" list into the pictures. The yard
	 * then has to pass three checks in order: it has an area, it has at least one picture, and all
	 * attributes are filled. Only then is it saved, if modified, and this screen replaced by the
	 * object list.
	 */
	private View.OnClickListener mNextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mTerritoryClassifierSelected == null) return;

			Geometry area = null;
			// The first non-null "territory" attribute is used. If there is none, area becomes
			// null and the no-area dialog is shown below.
			for (AttributeType attr : mMutableYard.getAttributes()) {
				if (attr != null) {
					if ("territory".equals(attr.getFieldName())) {
						area = ((Attribute.Polygon) attr).getValue(mMutableYard);
						break;
					}
				}
			}

			mMutableYard.setArea(area);

			Attribute.Decimal square = null;
			for (AttributeType attr : mMutableYard.getAttributes()) {
				if (attr != null) {
					if ("square".equals(attr.getFieldName())) {
						square = (Attribute.Decimal) attr;
						break;
					}
				}
			}
			if (square != null) {
				// The square is read from the attribute's current value as a float.
				mMutableYard.setSquare(square.getValue(mMutableYard).floatValue());
			} else mMutableYard.setSquare(0f);

			List<ItemPicture> pictures = null;
			for (AttributeType attr : mMutableYard.getAttributes()) {
				if (attr != null) {
					if ("photo".equals(attr.getFieldName())) {
						pictures = ((Attribute.Photo) attr).getValue(mMutableYard);
						break;
					}
				}
			}
			mMutableYard.setPictures(pictures);

			if (mMutableYard.getArea() != null) {

				// The picture check comes before the filled check, so a yard with an area but no
				// photos gets the photo message even if other attributes are also missing.
				if (mMutableYard.getPictures().size() < 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
					builder.setTitle(R.string.dialog_error_title);
					builder.setMessage(R.string.yard_edit_dialog_message_no_pictures);
					builder.setNegativeButton(R.string.dialog_button_close, null);
					builder.show();
					return;
				}

				if (mMutableYard.areAttributesFilled()) {
					final ModYard modYard = new ModYard(mMutableYard);
					// Logs the class id of the yard about to be saved.
					Log.i("TerritoryEditFragment", "save$$1 modYard :: classId -> " + modYard.getClassId());
					if (mMutableYard.isModified()) {
						// Saves asynchronously. Any result other than TRUE, including null, stops
						// here and leaves the screen and its state as they were.
						Database.getInstance()._addModYardAsync(modYard, new Database.Consumer<Boolean>() {

							@Override
							public void consume(Boolean element) {
								if (!Boolean.TRUE.equals(element)) {
									return;
								}
								// The stored yard receives the modified area and the square. The
								// saved working copy then becomes the base, and a fresh copy is
								// made from it so later edits start from the saved state.
								if (mYard != null) {
									mYard.setArea(mMutableYard.getAreaMod());
									mYard.setSquare(mMutableYard.getSquare());
								}
								mYard = mMutableYard;
								mMutableYard = new MutableYard(mYard);
								if (mTabsNavigationInterface != null) {

									ObjectListFragment fragment = new ObjectListFragment();

									if (mItemYardObjects == null) {
										fragment.setYard(mMutableYard, mItemYardObjectsModifications);
									} else {
										fragment.setYard(mMutableYard, mItemYardObjectsModifications, mItemYardObjects, mItemYardObjectsRemovals);
									}

									// Pops this screen without the back flag and pushes the object
									// list, which replaces the editor instead of stacking on it.
									mTabsNavigationInterface.onBack(false);
									mTabsNavigationInterface.onPushFragment(fragment, true);
								}
							}
						});
					} else if (mTabsNavigationInterface != null) {
						// Nothing was modified, so nothing is saved. The object list is opened for
						// the stored yard if there is one, otherwise for the working copy.
						ObjectListFragment fragment = new ObjectListFragment();

						if (mItemYardObjects == null) {
							fragment.setYard(mYard != null ? mYard : mMutableYard, mItemYardObjectsModifications);
						} else {
							fragment.setYard(mYard != null ? mYard : mMutableYard, mItemYardObjectsModifications, mItemYardObjects, mItemYardObjectsRemovals);
						}

						mTabsNavigationInterface.onBack(false);
						mTabsNavigationInterface.onPushFragment(fragment, true);
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
					builder.setTitle(R.string.dialog_error_title);
					builder.setMessage(R.string.yard_edit_object_dialog_message_no_filled);
					builder.setNegativeButton(R.string.dialog_button_close, null);
					builder.show();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
				builder.setTitle(R.string.dialog_error_title);
				builder.setMessage(R.string.yard_edit_dialog_message_no_area);
				builder.setNegativeButton(R.string.dialog_button_close, null);
				builder.show();
			}
		}
	};

	/**
	 * Used when the type does not allow objects. It copies and checks the same values as
	 * mNextListener, but reads the photo list from the editable attributes. After a save, or when
	 * nothing changed, it goes back instead of opening the object list.
	 */
	private View.OnClickListener mNextNoYOListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mTerritoryClassifierSelected == null) return;

			Geometry area = null;
			for (AttributeType attr : mMutableYard.getAttributes()) {
				if (attr != null) {
					if ("territory".equals(attr.getFieldName())) {
						area = ((Attribute.Polygon) attr).getValue(mMutableYard);
						break;
					}
				}
			}

			mMutableYard.setArea(area);

			Attribute.Decimal square = null;
			for (AttributeType attr : mMutableYard.getAttributes()) {
				if (attr != null) {
					if ("square".equals(attr.getFieldName())) {
						square = (Attribute.Decimal) attr;
						break;
					}
				}
			}
			if (square != null) {
				mMutableYard.setSquare(square.getValue(mMutableYard).floatValue());
			} else mMutableYard.setSquare(0f);

			List<ItemPicture> pictures = null;
			for (AttributeType attr : mMutableYard.getEditableAttributes()) {
				if (attr != null) {
					if ("photo".equals(attr.getFieldName())) {
						pictures = ((Attribute.Photo) attr).getValue(mMutableYard);
						break;
					}
				}
			}
			mMutableYard.setPictures(pictures);

			if (mMutableYard.getArea() != null) {

				if (mMutableYard.getPictures().isEmpty()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
					builder.setTitle(R.string.dialog_error_title);
					builder.setMessage(R.string.yard_edit_dialog_message_no_pictures);
					builder.setNegativeButton(R.string.dialog_button_close, null);
					builder.show();
					return;
				}

				if (mMutableYard.areAttributesFilled()) {
					final ModYard modYard = new ModYard(mMutableYard);
					Log.i("TerritoryEditFragment", "save$$2 modYard :: classId -> " + modYard.getClassId());
					if (mMutableYard.isModified()) {
						Database.getInstance()._addModYardAsync(modYard, new Database.Consumer<Boolean>() {

							@Override
							public void consume(Boolean element) {
								if (!Boolean.TRUE.equals(element)) {
									return;
								}
								// Unlike mNextListener, this also copies the pictures onto the
								// stored yard before the working copy becomes the base.
								if (mYard != null) {
									mYard.setArea(mMutableYard.getAreaMod());
									mYard.setSquare(mMutableYard.getSquare());
									mYard.setPictures(mMutableYard.getPictures());
								}
								mYard = mMutableYard;
								mMutableYard = new MutableYard(mYard);
								// Going back with true ends the flow here. No object list follows
								// for this type.
								if (mTabsNavigationInterface != null) mTabsNavigationInterface.onBack(true);
							}
						});
					} else if (mTabsNavigationInterface != null) mTabsNavigationInterface.onBack(true);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
					builder.setTitle(R.string.dialog_error_title);
					builder.setMessage(R.string.yard_edit_object_dialog_message_no_filled);
					builder.setNegativeButton(R.string.dialog_button_close, null);
					builder.show();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
				builder.setTitle(R.string.dialog_error_title);
				builder.setMessage(R.string.yard_edit_dialog_message_no_area);
				builder.setNegativeButton(R.string.dialog_button_close, null);
				builder.show();
			}
		}
	};

	/**
	 * Refreshes views that may have changed while another screen was on top. It then consumes the
	 * path MainActivity stored after a capture and clears it, so the same photo is added only
	 * once.
	 */
	@Override
	public void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED");

		updateUI();
		handleCapturedPhoto(MainActivity.capturedImagePath);
		MainActivity.capturedImagePath = null;
	}

	/**
	 * Resolves the name inside the app's external Pictures directory. A null name or a missing
	 * file returns early and leaves mPendingPhotoAttr set.
	 */
	private void handleCapturedPhoto(String capturedImagePath) {
		if (capturedImagePath == null) {
			return;
		}

		final File capturedImage = new File(
			getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
			capturedImagePath
		);
		if (!capturedImage.exists()) {
			return;
		}

		// position counts editable attributes until the target is found, so that only that row is
		// refreshed.
		int position = 0;
		for (AttributeType attr : mMutableYard.getEditableAttributes()) {

			if (attr instanceof Attribute.Photo) {
				// The target is the Photo attribute whose field name matches the pending one, or
				// the first Photo attribute if none is pending. Example: for [Text, Photo "photo",
				// Photo "photo2"] with "photo2" pending, position 2 is refreshed.
				if (mPendingPhotoAttr != null && attr.getFieldName().equals(mPendingPhotoAttr.getFieldName())) {
					try {
						final List<ItemPicture> pictures = ((Attribute.Photo) attr).getValue(mMutableYard);

						ItemPicture picture = new ItemPicture(capturedImage);
						// Appends to the list returned by getValue. onValueChanged then writes the
						// list back so the yard stores it through the attribute setter.
						pictures.add(picture);
						mRecyclerAttributesAdapter.notifyItemChanged(position);
						onValueChanged(attr, pictures);
					} catch (ClassCastException e) {
					}
					// Stops at the first match, so only one attribute ever receives the captured
					// picture.
					break;
				} else if (mPendingPhotoAttr == null) {
					try {
						final List<ItemPicture> pictures = ((Attribute.Photo) attr).getValue(mMutableYard);

						ItemPicture picture = new ItemPicture(capturedImage);
						pictures.add(picture);
						mRecyclerAttributesAdapter.notifyItemChanged(position);
						onValueChanged(attr, pictures);
					} catch (ClassCastException e) {
					}
					break;
				}
			}

			position++;
		}
		// Cleared once the loop has run, whether or not a matching attribute was found, so the
		// next capture starts without a target.
		mPendingPhotoAttr = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Lists the working copy's houses in their stored order. getItemCount returns 0 while there is
	 * no working copy. Binding reads mMutableYard without a null check and relies on that zero
	 * count.
	 */
	private class RecyclerHousesAdapter extends RecyclerView.Adapter<ListitemHouseShortViewHolder> {

		@Override
		public ListitemHouseShortViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			ListitemHouseShortViewHolder holder = ListitemHouseShortViewHolder.createInstance(viewGroup, TerritoryEditFragment.this);
			return holder;
		}

		@Override
		public void onBindViewHolder(ListitemHouseShortViewHolder holder, int i) {
			final ItemHouse house = mMutableYard.getHouses().get(i);
			// Each row gets the house with fixed flags, and the fragment is its listener for
			// delete taps.
			holder.setItem(house, true, false);
		}

		@Override
		public int getItemCount() {
			if (mMutableYard != null) {
				// Logs the current house list each time the count is asked for.
				Log.i("TerritoryEditFragment", "getItemCount -> mMutableYard != null -> " + mMutableYard.getHouses());
				return mMutableYard.getHouses().size();

			} else {
				Log.i("TerritoryEditFragment", "getItemCount -> mMutableYard == null -> 0");
				return 0;
			}
		}
	}
}
