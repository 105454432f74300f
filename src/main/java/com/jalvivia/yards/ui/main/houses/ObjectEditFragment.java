/*
 * Lets the user edit the attributes of one yard object, either a working copy of an existing
 * object or a new one built from an object type. A caller first hands over the yard, every object
 * in it and up to three list positions through one of the setItem overloads. Each view change
 * waits until the fragment is resumed, and onResume applies it again. Each attribute row sends its
 * edit requests through the inner adapter's Simple editor to the editor methods here, which open
 * dialogs, a date picker, the camera, a file chooser, map editors or the rightholder list, and
 * return the chosen value through a callback. Save checks that the object is filled, writes it to
 * Database if it was modified, tells EditYardObjectCallback whether it was created or modified,
 * and navigates back. While the fragment is resumed, the send-status icon follows Database and a
 * local broadcast.
 */
package com.jalvivia.yards.ui.main.houses;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.ModYardObject;
import com.jalvivia.yards.data.MutableGeometry;
import com.jalvivia.yards.data.MutableYardObject;
import com.jalvivia.yards.data.ObjectType;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.dto.attributes.AddressAttribute;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.common.TakePhotoInterface;
import com.jalvivia.yards.ui.common.YardObjectsMap;
import com.jalvivia.yards.ui.main.MainActivity;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.jalvivia.yards.view.rightholder.RightholderListFragment_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Serves as the editor that attribute rows call for complex values, and as the row listener that
 * receives plain value changes through onValueChanged.
 */
public class ObjectEditFragment
        extends Fragment
        implements
        ListitemAttributeEditor,
        ListitemAttributeViewHolder.Listener {
    
    /**
     * Receives the edited object after save. It is notified only after the asynchronous database
     * write when the object was modified, and in every case just before navigating back.
     */
    public interface EditYardObjectCallback {
        
        /**
         * Used when only a category position was given, which is the add case in practice.
         */
        void onYardObjectCreated(
                MutableYardObject yardObject,
                Integer categoryPosition);
        
        /**
         * Used when the data set, category and object positions were all given to setItem.
         */
        void onYardObjectModified(
                MutableYardObject yardObject,
                Integer dataSetPosition,
                Integer categoryPosition,
                Integer yardObjectPosition);
    }
    
    /**
     * Looked up again on every attach and cleared on detach, so it may be null. Each use checks it
     * first.
     */
    private TabsNavigationInterface mTabsNavigationInterface;
    /**
     * Used by editorGetPhoto for the camera and by editorEditFile for the file chooser. It follows
     * the same attach/detach lifetime.
     */
    private TakePhotoInterface mTakePhotoInterface;
    
    private EditYardObjectCallback mEditCallback;
    
    private ImageView mButtonInfo;
    private TextView mTextTitle;
    private ImageView mImageStatus;
    private AppCompatCheckBox mDraftCheckbox;
    
    private Toolbar mToolbar;
    private TextView mButtonSave;
    
    /**
     * Passed to ModYardObject on save, to the status priority request and to the map editors for
     * camera placement.
     */
    private ItemYard mYard;
    /**
     * Passed to the map editors so they can draw the yard's other objects around the one being
     * edited.
     */
    private List<ItemYardObject> mAllYardObjects;
    
    /**
     * Last answer from getSendStatusAsync. It stays null until the first answer arrives, and the
     * status icon ignores taps until then.
     */
    private Database.SendStatus mStatus;
    
    /**
     * Working copy that every handler reads and writes. It is null until setItem runs, and most
     * handlers do nothing while it is null.
     */
    private MutableYardObject mYardObject;
    /**
     * True when the object was created from an ObjectType. It selects the save-button text and the
     * toolbar title.
     */
    private boolean mIsAdd;
    
    /**
     * Created with the fragment rather than with the view, so setItem can call updateUI before
     * onCreateView without needing the adapter to exist yet.
     */
    private RecyclerAttributesAdapter mRecyclerAttributesAdapter = new RecyclerAttributesAdapter();
    
    /**
     * A null position means the caller passed -1. Which positions are non-null decides the save
     * callback.
     */
    private Integer mYardObjectPosition = null;
    private Integer mCategoryPosition = null;
    private Integer mDataSetPosition = null;
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both lookups can return null when no enclosing component offers the interface.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
        mTakePhotoInterface = FragmentUtils.searchInterface(this, TakePhotoInterface.class);
    }
    
    public void setEditCallback(EditYardObjectCallback editCallback) {
        this.mEditCallback = editCallback;
    }
    
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_object_edit, container, false);
        
        mToolbar = rootView.findViewById(R.id.toolbar);
        // The navigation arrow leaves with onBack(true) without storing anything. Edits that were
        // never saved are dropped with the working copy.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        
        mButtonInfo = rootView.findViewById(R.id.buttonInfo);
        mButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateUI hides this button when the object has no instruction, so the dialog
                // normally has text to show.
                if (mYardObject != null) {
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getContext(),
                            R.style.Theme_AppCompat_Light_Dialog_Alert);
                    builder.setTitle(R.string.dialog_info_title);
                    builder.setMessage(mYardObject.getInstruction());
                    builder.setNegativeButton(R.string.dialog_button_close, null);
                    builder.show();
                }
            }
        });
        
        mTextTitle = rootView.findViewById(R.id.textTitle);
        mButtonSave = rootView.findViewById(R.id.buttonSave);
        
        mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no object is set, so a tap before setItem cannot store
                // anything.
                if (mYardObject != null) {
                    // Filled state is recomputed before the check. updateUI rebinds the rows so
                    // that each unfilled attribute shows its error while the dialog is up.
                    mYardObject.updateIsFilled();
                    updateUI();
                    // Drafts may be saved incomplete. An unfilled non-draft stops here with an
                    // error dialog, and the user stays on this screen.
                    if (!mYardObject.isFilled() && mYardObject.isNotDraft()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                getContext(),
                                R.style.Theme_AppCompat_Light_Dialog_Alert);
                        builder.setTitle(R.string.dialog_error_title);
                        builder.setMessage(R.string.yard_edit_object_dialog_message_no_filled);
                        builder.setNegativeButton(R.string.dialog_button_close, null);
                        builder.show();
                        return;
                    }
                    // Only modified objects are written. The callback and the back navigation run
                    // inside the completion, so the receiver sees the object after the write
                    // finishes, whatever Boolean it returns.
                    if (mYardObject.isModified()) {
                        Database.getInstance().addModYardObjectAsync(
                                new ModYardObject(mYardObject, mYard),
                                new Database.Consumer<Boolean>() {
                                    @Override
                                    public void consume(Boolean element) {
                                        Log.d("ObjectEditFragment", "mEditCallback: " + mEditCallback);
                                        if (mEditCallback != null) {
                                            // Example: positions (0, 2, 5) from setItem report a
                                            // modification at those indices. (-1, 2, -1) reports a
                                            // creation in category 2. With no category, no
                                            // callback runs, but navigation back still happens.
                                            if (mCategoryPosition != null && mDataSetPosition != null && mYardObjectPosition != null) {
                                                mEditCallback.onYardObjectModified(
                                                        mYardObject,
                                                        mDataSetPosition,
                                                        mCategoryPosition,
                                                        mYardObjectPosition);
                                            } else if (mCategoryPosition != null) {
                                                mEditCallback.onYardObjectCreated(mYardObject, mCategoryPosition);
                                            }
                                        }
                                        
                                        if (mTabsNavigationInterface != null) {
                                            mTabsNavigationInterface.onBack(true);
                                        }
                                    }
                                });
                        
                    } else {
                        // With nothing modified there is no database write, but the caller is
                        // still notified the same way and the screen closes.
                        if (mEditCallback != null) {
                            if (mCategoryPosition != null && mDataSetPosition != null && mYardObjectPosition != null) {
                                mEditCallback.onYardObjectModified(
                                        mYardObject,
                                        mDataSetPosition,
                                        mCategoryPosition,
                                        mYardObjectPosition);
                            } else if (mCategoryPosition != null) {
                                mEditCallback.onYardObjectCreated(mYardObject, mCategoryPosition);
                            }
                        }
                        if (mTabsNavigationInterface != null) {
                            mTabsNavigationInterface.onBack(true);
                        }
                    }
                    
                }
            }
        });
        
        mImageStatus = rootView.findViewById(R.id.imageStatus);
        mImageStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raises priority only while the object is waiting or being sent. Taps on None and
                // Completed are ignored.
                if (mYardObject != null && mStatus != null) {
                    if (mStatus == Database.SendStatus.Saved || mStatus == Database.SendStatus.InProcess) {
                        // The yard is raised first and the object only in that request's
                        // completion, so the yard is queued ahead of its object.
                        Database.getInstance().highPriorityAsync(
                                mYard,
                                new Database.Consumer<Boolean>() {
                                    @Override
                                    public void consume(Boolean element) {
                                        Database.getInstance().highPriorityAsync(
                                                mYardObject,
                                                new Database.Consumer<Boolean>() {
                                                    @Override
                                                    public void consume(Boolean element) {
                                                    
                                                    }
                                                });
                                    }
                                });
                    }
                }
            }
        });
        
        mDraftCheckbox = rootView.findViewById(R.id.checkboxDraft);
        mDraftCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes straight into the working copy. Setting the box from code in updateUI
                // also fires this, writing back the value just read.
                if (mYardObject != null) {
                    mYardObject.setIsDraft(isChecked);
                }
            }
        });
        // Covers setItem having run before the view existed, when updateUI could not reach the
        // checkbox.
        if (mYardObject != null) {
            mDraftCheckbox.setChecked(mYardObject.isDraft());
        }
        
        // One row per editable attribute, stacked vertically.
        RecyclerView recyclerAttributes = rootView.findViewById(R.id.recyclerAttributes);
        recyclerAttributes.setAdapter(mRecyclerAttributesAdapter);
        recyclerAttributes.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        
        UiUtils.setToolbarTintColor(getResources(), mToolbar, R.color.colorAccent);
        
        return rootView;
    }
    
    @Override
    public void onDetach() {
        // Cleared so that async completions arriving after detach cannot navigate or start the
        // camera through a stale host.
        mTabsNavigationInterface = null;
        mTakePhotoInterface = null;
        super.onDetach();
    }
    
    private void updateStatus() {
        // Skipped until an object is set and the fragment is resumed. The save button is refreshed
        // at once, while the icon waits for the asynchronous lookup by object id.
        if (mYardObject != null && isResumed()) {
            updateSaveButton();
            Database
                    .getInstance()
                    .getSendStatusAsync(mYardObject.getId(),
                            new Database.Consumer<Database.SendStatus>() {
                                @Override
                                public void consume(Database.SendStatus element) {
                                    // Stored for the icon's tap handler. None hides the icon, and
                                    // each other state shows its own drawable.
                                    mStatus = element;
                                    switch (mStatus) {
                                        case None:
                                            mImageStatus.setVisibility(View.GONE);
                                            break;
                                        case Saved:
                                            mImageStatus.setVisibility(View.VISIBLE);
                                            mImageStatus.setImageResource(R.drawable.status_wait);
                                            break;
                                        case InProcess:
                                            mImageStatus.setVisibility(View.VISIBLE);
                                            mImageStatus.setImageResource(R.drawable.status_in_process);
                                            break;
                                        case Completed:
                                            mImageStatus.setVisibility(View.VISIBLE);
                                            mImageStatus.setImageResource(R.drawable.status_sended);
                                            break;
                                    }
                                }
                            });
        }
    }
    
    /**
     * Edits an existing object through a MutableYardObject built from it. Each -1 position becomes
     * null. The view is only refreshed if already resumed, otherwise onResume does it.
     */
    public void setItem(
            ItemYard yard,
            List<ItemYardObject> allYardObjects,
            ItemYardObject item,
            int dataSetPosition, int categoryPosition, int yardObjectPosition) {
        mYard = yard;
        mAllYardObjects = allYardObjects;
        mYardObject = new MutableYardObject(item);
        mDataSetPosition = dataSetPosition == -1 ? null : dataSetPosition;
        mCategoryPosition = categoryPosition == -1 ? null : categoryPosition;
        mYardObjectPosition = yardObjectPosition == -1 ? null : yardObjectPosition;
        mIsAdd = false;
        updateUI();
    }
    
    /**
     * Starts a new object built from the type. Callers usually pass -1 for the data set and object
     * positions, which leads save to onYardObjectCreated.
     */
    public void setItem(
            ItemYard yard,
            List<ItemYardObject> allYardObjects,
            ObjectType item,
            int dataSetPosition, int categoryPosition, int yardObjectPosition) {
        mYard = yard;
        mAllYardObjects = allYardObjects;
        mYardObject = new MutableYardObject(item);
        mDataSetPosition = dataSetPosition == -1 ? null : dataSetPosition;
        mCategoryPosition = categoryPosition == -1 ? null : categoryPosition;
        mYardObjectPosition = yardObjectPosition == -1 ? null : yardObjectPosition;
        mIsAdd = true;
        updateUI();
    }
    
    /**
     * View fields are touched only while resumed, since before onCreateView they are null. The two
     * calls at the end carry their own guards.
     */
    private void updateUI() {
        if (isResumed() && mYardObject != null) {
            mTextTitle.setText(mYardObject.getName());
            mButtonInfo.setVisibility(mYardObject.getInstruction() != null ? View.VISIBLE : View.GONE);
            // Rebinds every row so values and error markers match the current object.
            mRecyclerAttributesAdapter.notifyDataSetChanged();
            if (mIsAdd) {
                mButtonSave.setText(R.string.object_edit_button_save_add);
                mToolbar.setTitle(R.string.object_edit_add_title);
            } else {
                mButtonSave.setText(R.string.object_edit_button_save_edit);
                mToolbar.setTitle(R.string.object_edit_edit_title);
            }
            if (mYardObject != null) {
                mDraftCheckbox.setChecked(mYardObject.isDraft());
            }
        }
        updateSaveButton();
        updateStatus();
    }
    
    @Override
    public void onValueChanged(AttributeType attribute, Object value) {
        try {
            attribute.setValue(mYardObject, value);
            updateSaveButton();
        } catch (ClassCastException e) { }
    }
    
    /**
     * The save button shows only for a modified object. While not resumed, the view is left alone.
     */
    private void updateSaveButton() {
        if (isResumed()) {
            if (mYardObject != null && mYardObject.isModified()) {
                mButtonSave.setVisibility(View.VISIBLE);
            } else {
                mButtonSave.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Refreshes the send status when Database announces that yard objects changed. It is only
     * registered between onResume and onPause.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED".equals(intent.getAction())) {
                if (isResumed()) {
                    updateStatus();
                }
            }
        }
    };
    
    @Override
    public void onResume() {
        super.onResume();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED");
        // Registered here and unregistered in onPause, so no broadcast is handled while the
        // fragment is in the background.
        Main.registerLocalReceiver(mBroadcastReceiver, filter);
        
        // Applies any setItem that arrived while the fragment was not resumed.
        updateUI();
        
        // The camera result comes back through a static path on MainActivity. Clearing it after
        // use keeps the same image from being added again on a later resume.
        handleCapturedPhoto(MainActivity.capturedImagePath);
        MainActivity.capturedImagePath = null;
    }
    
    // Adds the captured image to the photo attribute that requested it, or to the first photo attribute
    private void handleCapturedPhoto(String capturedImagePath) {
        if (capturedImagePath == null) {
            return;
        }
        // The stored value is a bare file name, resolved under the app's external Pictures
        // directory.
        File capturedImage = new File(
                getActivity().getApplicationContext().getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES),
                capturedImagePath);
        // A missing file returns before the pending attribute is reset, so a later capture still
        // targets it.
        if (!capturedImage.exists()) {
            return;
        }
        
        // Counts every editable attribute, not just photo ones, so the index matches the adapter
        // row. Example: [Text, Date, Photo] puts the photo row at position 2.
        int position = 0;
        for (AttributeType attr : mYardObject.getEditableAttributes()) {
            if (attr instanceof Attribute.Photo) {
                // Matched by field name. A photo attribute with another name is skipped, and if
                // none matches, the image is not attached anywhere.
                if (mPendingPhotoAttr != null && attr.getFieldName().equals(mPendingPhotoAttr.getFieldName())) {
                    try {
                        // The list is changed in place, then passed through onValueChanged so the
                        // value is set back and the save button refreshed.
                        List<ItemPicture> pictures = (List<ItemPicture>) attr.getValue(mYardObject);
                        pictures.add(new ItemPicture(capturedImage));
                        mRecyclerAttributesAdapter.notifyItemChanged(position);
                        onValueChanged(attr, pictures);
                    } catch (ClassCastException e) { }
                    break;
                } else if (mPendingPhotoAttr == null) {
                    try {
                        List<ItemPicture> pictures = (List<ItemPicture>) attr.getValue(mYardObject);
                        pictures.add(new ItemPicture(capturedImage));
                        mRecyclerAttributesAdapter.notifyItemChanged(position);
                        onValueChanged(attr, pictures);
                    } catch (ClassCastException e) { }
                    break;
                }
                
            }
            ++position;
        }
        // Reset once an existing file has been handled, matched or not, so the next capture starts
        // fresh.
        mPendingPhotoAttr = null;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        Main.unregisterLocalReceiver(mBroadcastReceiver);
    }
    
    @Override
    public void editorGetPhoto(
            ItemYardObject yardObject,
            final Attribute.Photo attribute,
            final GetPhotoCallback callback) {
        
        // ImageManager supplies the target file asynchronously. A null file or a missing camera
        // interface ends the request quietly.
        ImageManager.getInstance().createImage(
                new ImageManager.CreateImageCompletion() {
                    @Override
                    public void onImageFile(File file) {
                        if (file != null && mTakePhotoInterface != null) {
                            // Records the file name as the last capture before the camera starts,
                            // under the same bare name that handleCapturedPhoto later resolves.
                            Settings.getInstance().pushLastCapturedImage(file.getName());
                            Log.d("ObjectEditFragment", "image: " + file.getName());
                            try {
                                // Set before the camera starts, so when the fragment resumes
                                // handleCapturedPhoto knows which photo attribute asked. The
                                // picture reaches the row that way, not through the callback.
                                mPendingPhotoAttr = attribute;
                                mTakePhotoInterface.takePhoto(file, null);
                            } catch (Exception e) {
                                // A failure to start the camera is only logged, and the pending
                                // attribute stays set.
                                FileLog.eProd(e);
                            }
                        }
                    }
                });
    }
    
    @Override
    public void editorSelectValue(
            ItemYardObject yardObject,
            Attribute.ValueList attribute,
            AttributeType.ValueItem currentValue,
            final SelectValueCallback callback) {
        
        // Dialog rows are built in the order of getItems(), so the tapped index maps straight back
        // to the same ValueItem.
        final List<AttributeType.ValueItem> values = attribute.getItems();
        List<String> strings = new ArrayList<>();
        for (AttributeType.ValueItem item : values) {
            strings.add(item.getText());
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext(),
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setAdapter(new ArrayAdapter<>(getContext(), R.layout.singleline_item, strings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The whole ValueItem is returned, not just its text.
                        callback.onResult(values.get(which));
                    }
                });
        builder.setNegativeButton(R.string.dialog_button_close, null);
        builder.show();
    }
    
    @Override
    public void editorSelectText(
            ItemYardObject yardObject,
            Attribute.Text attribute,
            String currentValue,
            final SelectTextCallback callback) {
        
        // Offers the Text attribute's preset items and returns only the chosen item's text. Free
        // typing is not handled here.
        final List<AttributeType.ValueItem> values = attribute.getItems();
        List<String> strings = new ArrayList<>();
        for (AttributeType.ValueItem item : values) {
            strings.add(item.getText());
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext(),
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setAdapter(new ArrayAdapter<>(getContext(), R.layout.singleline_item, strings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(values.get(which).getText());
                    }
                });
        builder.setNegativeButton(R.string.dialog_button_close, null);
        builder.show();
    }
    
    @Override
    public void editorEditDate(
            ItemYardObject yardObject,
            Attribute.Date attribute,
            Long currentValue,
            final EditDateCallback callback) {
        
        // Starts from the current value, or from now when there is none. Only year, month and day
        // are replaced later.
        final Calendar calendar = Calendar.getInstance();
        if (currentValue != null) {
            calendar.setTimeInMillis(currentValue);
        } else {
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The time of day is kept. Example: a value at 14:30 on the 3rd, with the 10th
                // picked, gives the 10th at 14:30. The month is zero-based in both DatePicker and
                // Calendar, so it is passed through unchanged.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                
                callback.onResult(calendar.getTimeInMillis());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
    
    @Override
    public void editorEditPoint(
            ItemYardObject yardObject,
            Attribute.Point attribute,
            Geometry currentValue,
            final EditPointCallback callback) {
        
        // Point values are edited in EditMultipointFragment, and the result's point count also
        // drives the quantity attribute in the adapter.
        final EditMultipointFragment fragment = new EditMultipointFragment();
        
        final MutableGeometry geometry;
        if (currentValue != null) {
            // Editing works on a copy, so the current value is left untouched until the user
            // confirms.
            geometry = new MutableGeometry(currentValue);
        } else {
            geometry = new MutableGeometry(Geometry.Type.Points);
        }
        
        // Centres the map on the yard being edited.
        fragment.setCameraUpdate(UiUtils.createCameraUpdate(mYard));
        
        fragment.setTitle(getString(R.string.yard_edit_object_location_title));
        
        // The fragment is set up and pushed only once the map of neighbouring objects has been
        // built. Without a navigation interface, nothing is shown.
        YardObjectsMapUtils.createYardObjectsMap(
                mYard,
                mAllYardObjects,
                yardObject,
                attribute,
                new Database.Consumer<YardObjectsMap>() {
                    @Override
                    public void consume(YardObjectsMap element) {
                        fragment.setItem(geometry, element);
                        
                        fragment.setEditGeometryListener(
                                new EditGeometryListener() {
                                    @Override
                                    public void onConfirmEditGeometry(Geometry geometry) {
                                        // The confirmed geometry goes straight to the row's
                                        // callback. Cancelling never calls it.
                                        callback.onResult(geometry);
                                    }
                                });
                        
                        if (mTabsNavigationInterface != null) {
                            mTabsNavigationInterface.onPushFragment(fragment, true);
                        }
                    }
                }
        );
    }
    
    @Override
    public void editorEditPolygon(
            ItemYardObject yardObject,
            Attribute.Polygon attribute,
            Geometry currentValue,
            final EditPolygonCallback callback) {
        
        // Same flow as editorEditPoint, but with EditLineFragment and a new Polygon geometry when
        // there is no value.
        final EditLineFragment fragment = new EditLineFragment();
        
        final MutableGeometry geometry;
        if (currentValue != null) {
            geometry = new MutableGeometry(currentValue);
        } else {
            geometry = new MutableGeometry(Geometry.Type.Polygon);
        }
        
        fragment.setCameraUpdate(UiUtils.createCameraUpdate(mYard));
        
        fragment.setTitle(getString(R.string.yard_edit_object_polygon_title));
        
        YardObjectsMapUtils.createYardObjectsMap(
                mYard,
                mAllYardObjects,
                yardObject,
                attribute,
                new Database.Consumer<YardObjectsMap>() {
                    @Override
                    public void consume(YardObjectsMap element) {
                        fragment.setItem(geometry, element);
                        
                        fragment.setEditGeometryListener(
                                new EditGeometryListener() {
                                    @Override
                                    public void onConfirmEditGeometry(Geometry geometry) {
                                        callback.onResult(geometry);
                                    }
                                });
                        
                        if (mTabsNavigationInterface != null) {
                            mTabsNavigationInterface.onPushFragment(fragment, true);
                        }
                    }
                }
        );
    }
    
    @Override
    public void editorEditPolyline(
            ItemYardObject yardObject,
            Attribute.Polyline attribute,
            Geometry currentValue,
            final EditPolylineCallback callback) {
        
        // Same flow as editorEditPolygon, but with a Line geometry as the empty starting value.
        final EditLineFragment fragment = new EditLineFragment();
        
        final MutableGeometry geometry;
        if (currentValue != null) {
            geometry = new MutableGeometry(currentValue);
        } else {
            geometry = new MutableGeometry(Geometry.Type.Line);
        }
        
        fragment.setCameraUpdate(UiUtils.createCameraUpdate(mYard));
        
        fragment.setTitle(getString(R.string.yard_edit_object_polyline_title));
        
        YardObjectsMapUtils.createYardObjectsMap(
                mYard,
                mAllYardObjects,
                yardObject,
                attribute,
                new Database.Consumer<YardObjectsMap>() {
                    @Override
                    public void consume(YardObjectsMap element) {
                        fragment.setItem(geometry, element);
                        
                        fragment.setEditGeometryListener(
                                new EditGeometryListener() {
                                    @Override
                                    public void onConfirmEditGeometry(Geometry geometry) {
                                        callback.onResult(geometry);
                                    }
                                });
                        
                        if (mTabsNavigationInterface != null) {
                            mTabsNavigationInterface.onPushFragment(fragment, true);
                        }
                    }
                }
        );
    }
    
    @Override
    public void editorEditFile(
            ItemYardObject yardObject,
            Attribute.FileT attribute,
            String currentValue,
            final EditFileCallback callback) {
        
        // Without the interface, the request ends quietly. A null Uri from the chooser means no
        // result, and the callback is not called.
        if (mTakePhotoInterface != null) {
            mTakePhotoInterface.takeFile(new TakePhotoInterface.TakeFileListener() {
                @Override
                public void onFile(Uri uri) {
                    if (uri != null) {
                        // The file is stored as its Uri string, not as a path.
                        callback.onResult(uri.toString());
                    }
                }
            });
        }
    }
    
    @Override
    public void editorEditAddress(
            ItemYardObject yardObject,
            Attribute.AddressFieldT attribute,
            String currentValue,
            String currentFias
    ) {
        // Runs with no dialog, because the row already supplies both strings.
        Log.d("ObjectEditFragment", "editorEditAddress called for {value:" + currentValue + ", fias:" + currentFias + "}");
        // The address is written to the object directly, and the cast assumes
        // every caller passes a MutableYardObject.
        attribute.setValue(
                (MutableYardObject) yardObject,
                new AddressAttribute(currentValue, currentFias)
        );
        // The value was set directly, not through onValueChanged, so the save button must be
        // refreshed here.
        updateSaveButton();
        // Reads the value back right after setting it and logs its text.
        Log.d("ObjectEditFragment", attribute.getValue(yardObject).getText());
    }
    
    @Override
    public void editorEditRightholder(
            ItemYardObject yardObject,
            Attribute.RightholderAttributeT attribute,
            Map<Integer, RightholderDTO> currentValue,
            final ListitemAttributeEditor.EditRightholderCallback callback
    ) {
        // Only a MutableYardObject can take the result. Any other object type is logged and
        // ignored.
        if (yardObject instanceof MutableYardObject) {
            if (mTabsNavigationInterface != null) {
                // The list fragment is seeded with the current map, and whatever map it returns is
                // forwarded unchanged to the row's callback.
                RightholderListFragment_2 listFragment = new RightholderListFragment_2();
                listFragment.setOrigin(currentValue);
                listFragment.setCallback(
                        new Database.Consumer<Map<Integer, RightholderDTO>>() {
                            @Override
                            public void consume(Map<Integer, RightholderDTO> element) {
                                callback.onResult(element);
                            }
                        }
                );
                
                mTabsNavigationInterface.onPushFragment(listFragment, true);
            }
        } else {
            Log.w("YardEditObjectFragment", "cast failure: ItemYardObject cannot be cast to MutableYardObject");
        }
    }
    
    /**
     * Set by editorGetPhoto and read and cleared by handleCapturedPhoto. Null there means the
     * first photo attribute receives the image.
     */
    private Attribute.Photo mPendingPhotoAttr;
    
    /**
     * Shows one row per editable attribute of the working copy. The row's Simple editor adds
     * mYardObject to each request and forwards it to the fragment's editor methods.
     */
    private class RecyclerAttributesAdapter extends RecyclerView.Adapter<ListitemAttributeViewHolder> {
        
        @Override
        public ListitemAttributeViewHolder onCreateViewHolder(
                ViewGroup viewGroup,
                int i) {
            
            // The fragment is passed as the Listener for plain value changes, next to the editor
            // used for complex values.
            return ListitemAttributeViewHolder.createInstance(
                    viewGroup, ObjectEditFragment.this,
                    new ListitemAttributeEditor.Simple() {
                        @Override
                        public void editorGetPhoto(
                                Attribute.Photo attribute, GetPhotoCallback callback) {
                            ObjectEditFragment.this.editorGetPhoto(
                                    mYardObject, attribute, callback);
                        }
                        
                        @Override
                        public void editorSelectValue(
                                Attribute.ValueList attribute, AttributeType.ValueItem currentValue,
                                SelectValueCallback callback) {
                            ObjectEditFragment.this.editorSelectValue(
                                    mYardObject, attribute, currentValue, callback);
                        }
                        
                        @Override
                        public void editorSelectText(
                                Attribute.Text attribute, String currentValue,
                                SelectTextCallback callback) {
                            ObjectEditFragment.this.editorSelectText(
                                    mYardObject, attribute, currentValue, callback);
                        }
                        
                        @Override
                        public void editorEditDate(
                                Attribute.Date attribute, Long currentValue,
                                EditDateCallback callback) {
                            ObjectEditFragment.this.editorEditDate(
                                    mYardObject, attribute, currentValue, callback);
                        }
                        
                        @Override
                        public void editorEditPoint(
                                Attribute.Point attribute, Geometry currentValue,
                                final EditPointCallback callback) {
                            // Wraps the row's callback so the point count can be copied into the
                            // quantity attribute before the row gets the geometry.
                            ObjectEditFragment.this.editorEditPoint(
                                    mYardObject,
                                    attribute,
                                    currentValue,
                                    new EditPointCallback() {
                                        @Override
                                        public void onResult(Geometry newValue) {
                                            if (newValue != null) {
                                                // Keep the "quantity" attribute in sync with the number of points
                                                for (AttributeType attributeType : mYardObject.getAttributes()) {
                                                    if (attributeType instanceof Attribute.Quantity) {
                                                        // Only a Quantity attribute with the field name
                                                        // "quantity" is updated. It is searched in
                                                        // getAttributes, so it changes even if it is not
                                                        // editable. Example: 4 confirmed points set quantity
                                                        // to 4.
                                                        if ("quantity".equals(
                                                                attributeType.getFieldName())) {
                                                            ((Attribute.Quantity)attributeType).setValue(
                                                                    mYardObject, newValue.getPoints().size());
                                                            // Rebinds every row, because the quantity row may be
                                                            // anywhere in the list.
                                                            mRecyclerAttributesAdapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                }
                                            }
                                            // The row still receives the value, including null,
                                            // after the quantity has been updated.
                                            callback.onResult(newValue);
                                        }
                                    }
                            );
                        }
                        
                        @Override
                        public void editorEditPolygon(
                                Attribute.Polygon attribute,
                                Geometry currentValue,
                                EditPolygonCallback callback) {
                            ObjectEditFragment.this.editorEditPolygon(
                                    mYardObject, attribute, currentValue, callback);
                        }
                        
                        @Override
                        public void editorEditPolyline(
                                Attribute.Polyline attribute,
                                Geometry currentValue,
                                EditPolylineCallback callback) {
                            ObjectEditFragment.this.editorEditPolyline(
                                    mYardObject, attribute, currentValue, callback);
                        }
                        
                        @Override
                        public void editorEditFile(
                                Attribute.FileT attribute,
                                String currentValue,
                                EditFileCallback callback) {
                            ObjectEditFragment.this.editorEditFile(
                                    mYardObject, attribute, currentValue, callback);
                        }
                        
                        @Override
                        public void editorEditAddress(
                                Attribute.AddressFieldT attribute,
                                String currentValue,
                                String currentFias
                        ) {
                            ObjectEditFragment.this.editorEditAddress(
                                    mYardObject,
                                    attribute,
                                    currentValue,
                                    currentFias
                            );
                        }
    
                        @Override
                        public void editorEditRightholders(
                                Attribute.RightholderAttributeT attribute,
                                Map<Integer, RightholderDTO> currentValue,
                                EditRightholderCallback callback) {
    
                            ObjectEditFragment.this.editorEditRightholder(
                                    mYardObject,
                                    attribute,
                                    currentValue,
                                    callback
                            );
                        }
                    });
        }
        
        @Override
        public void onBindViewHolder(ListitemAttributeViewHolder viewHolder, int i) {
            if (mYardObject != null) {
                // Indexes the same editable list that getItemCount measures, so positions stay in
                // step.
                AttributeType attribute = mYardObject.getEditableAttributes().get(i);
                viewHolder.setItem(attribute, attribute.getValue(mYardObject));
                
                // isFilled is recomputed only when save is pressed. After an attempt on an
                // incomplete object, each row that lacks a value shows an error until a later save
                // finds the object filled.
                if (mYardObject.isFilled()) {
                    viewHolder.setShowError(false);
                } else {
                    boolean isAttributeFilled = mYardObject.isAttributeFilled(attribute);
                    viewHolder.setShowError(!isAttributeFilled);
                }
            }
        }
        
        @Override
        public int getItemCount() {
            if (mYardObject != null) {
                // Zero rows until setItem provides an object.
                return mYardObject.getEditableAttributes().size();
            }
            return 0;
        }
    }
    
}
