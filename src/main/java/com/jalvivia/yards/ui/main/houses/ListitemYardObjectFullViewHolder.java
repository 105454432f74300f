/*
 * Renders one editable yard object as a card with a title, an info button, an attribute list, a
 * save button and a send-status icon. setItem stores the yard and the MutableYardObject, then
 * updateUI redraws from them; click handlers, the inner adapter and the editor wrapper all read
 * these fields at the moment they are used. Edits in attribute rows come back through
 * onValueChanged, which writes into the object, notifies the Listener and refreshes the save
 * button. The send status is fetched asynchronously from Database and cached in mStatus; the
 * status-icon tap uses it to raise database priority for the yard and then for the object.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.MutableYardObject;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;

import java.util.Map;

@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal"})
class ListitemYardObjectFullViewHolder extends RecyclerView.ViewHolder implements ListitemAttributeViewHolder.Listener {

    // mEditor and mListener are set here before any view can be clicked. The attribute adapter
    // already exists from its field initializer, so it can be attached below.
    public static ListitemYardObjectFullViewHolder createInstance(ViewGroup parent,
                                                                  final Listener listener,
                                                                  final ListitemAttributeEditor editor) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.listitem_yard_object_full, parent, false);
        ListitemYardObjectFullViewHolder yardObjectViewHolder = new ListitemYardObjectFullViewHolder(view);

        yardObjectViewHolder.mViewFrame = view.findViewById(R.id.viewFrame);

        yardObjectViewHolder.mEditor = editor;
        yardObjectViewHolder.mListener = listener;

        yardObjectViewHolder.mButtonMenu = (ImageView) view.findViewById(R.id.buttonMenu);

        // Each holder creates its popup menu once, and every tap on the menu button shows that
        // same instance.
        final PopupMenu popupMenu = new PopupMenu(context, yardObjectViewHolder.mButtonMenu);
        popupMenu.inflate(R.menu.menu_listitem_yard_object_full);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the delete item is handled; returning false for any other item leaves the
                // event unconsumed.
                switch (item.getItemId()) {
                    case R.id.listitem_yard_object_full_menu_delete:
                        listener.onYardObjectDelete(yardObjectViewHolder.mYardObject);
                        return true;
                }
                return false;
            }
        });
        yardObjectViewHolder.mButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        yardObjectViewHolder.mButtonInfo = (ImageView) view.findViewById(R.id.buttonInfo);
        yardObjectViewHolder.mButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onYardObjectInfo(yardObjectViewHolder.mYardObject);
            }
        });

        yardObjectViewHolder.mTextTitle = (TextView) view.findViewById(R.id.textTitle);

        yardObjectViewHolder.mButtonSave = view.findViewById(R.id.buttonSave);
        yardObjectViewHolder.mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filled state is recomputed before updateUI, so the error frame and the
                // per-row errors reflect the object as it is being saved. The Listener is called
                // even when no object is bound.
                if (yardObjectViewHolder.mYardObject != null) {
                    yardObjectViewHolder.mYardObject.updateIsFilled();
                    yardObjectViewHolder.updateUI();
                }
                listener.onYardObjectSave(yardObjectViewHolder.mYardObject);
            }
        });

        yardObjectViewHolder.mImageStatus = (ImageView) view.findViewById(R.id.imageStatus);
        yardObjectViewHolder.mImageStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mStatus is set only by the async callback in updateStatus, so taps do nothing
                // until a status has arrived.
                if (yardObjectViewHolder.mYardObject != null && yardObjectViewHolder.mStatus != null) {
                    // Only Saved and InProcess objects raise priority; taps on None or Completed
                    // are ignored.
                    if (yardObjectViewHolder.mStatus == Database.SendStatus.Saved
                            || yardObjectViewHolder.mStatus == Database.SendStatus.InProcess) {
                        // Поднимаем приоритет участка, а затем и самого объекта в базе данных
                        Database.getInstance()
                                .highPriorityAsync(yardObjectViewHolder.mYard,
                                        new Database.Consumer<Boolean>() {
                                            @Override
                                            public void consume(Boolean element) {
                                                // The object's priority is raised only after the
                                                // yard's call reports back; the Boolean results are
                                                // not used.
                                                Database.getInstance()
                                                        .highPriorityAsync(yardObjectViewHolder.mYardObject,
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

        yardObjectViewHolder.mRecyclerAttributes = (RecyclerView) view.findViewById(R.id.recyclerAttributes);
        yardObjectViewHolder.mRecyclerAttributes.setAdapter(yardObjectViewHolder.mRecyclerAttributesAdapter);
        yardObjectViewHolder.mRecyclerAttributes.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false));

        return yardObjectViewHolder;
    }

    // Each holder registers a local receiver for yard-object database changes while its view is
    // attached, so its status and save button refresh without a rebind.
    private ListitemYardObjectFullViewHolder(View itemView) {
        super(itemView);

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver redraws only status and save-button visibility, not the title or
                // attributes.
                if (intent.getAction().equals("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED")) {
                    updateStatus();
                    updateSaveButton();
                }
            }
        };
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Registering on attach and refreshing at once brings a reattached card up to date
                // with changes it missed while detached.
                Main.registerLocalReceiver(mBroadcastReceiver,
                        new IntentFilter("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED"));
                updateStatus();
                updateSaveButton();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Main.unregisterLocalReceiver(mBroadcastReceiver);
            }
        });
    }

    // The receiver is unregistered when the view detaches, and again here when the garbage
    // collector reclaims this holder.
    @Override
    protected void finalize() throws Throwable {
        Main.unregisterLocalReceiver(mBroadcastReceiver);
        super.finalize();
    }

    // Binds the yard and object and redraws the whole card; it does the same work as the
    // two-argument overload.
    public void setItem(int position, ItemYard yard, MutableYardObject yardObject) {
        mYard = yard;
        mYardObject = yardObject;
        updateUI();
    }

    public void setItem(ItemYard yard, MutableYardObject yardObject) {
        mYard = yard;
        mYardObject = yardObject;
        updateUI();
    }

    // With no object bound, the title, info button and attribute rows keep whatever the previous
    // bind drew; the save button is hidden and the status is not requested.
    private void updateUI() {
        if (mYardObject != null) {
            mTextTitle.setText(mYardObject.getName());

            // The info button appears only when the object has an instruction.
            mButtonInfo.setVisibility(mYardObject.getInstruction() == null ? View.GONE : View.VISIBLE);

            mRecyclerAttributesAdapter.notifyDataSetChanged();
            // The frame turns red while the object is not filled; setShowError also makes every
            // row re-evaluate its own error.
            setShowError(!mYardObject.isFilled());
        }

        updateSaveButton();

        updateStatus();
    }

    // When setValue throws ClassCastException, the Listener is not called and the save button is
    // not refreshed, so the object's state and the card stay as they were.
    @Override
    public void onValueChanged(AttributeType attribute, Object value) {
        try {
            attribute.setValue(mYardObject, value);
            if (mListener != null) {
                mListener.onYardObjectValueChanged(mYardObject, attribute, value);
            }
            updateSaveButton();
        } catch (ClassCastException ignore) {
            // Значение не подходит к типу атрибута — игнорируем
        }
    }

    // Supplies one row per editable attribute of the bound object. Each row uses this holder as
    // its value Listener and gets an editor wrapper that adds mYardObject to every request.
    private class RecyclerAttributesAdapter extends RecyclerView.Adapter<ListitemAttributeViewHolder> {
        @Override
        public ListitemAttributeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The wrapper reads mYardObject when an editor is opened, so the request goes out for
            // whichever object is bound at that moment, not the one bound when the row was
            // created.
            return ListitemAttributeViewHolder.createInstance(parent,
                    ListitemYardObjectFullViewHolder.this,
                    new ListitemAttributeEditor.Simple() {
                        @Override
                        public void editorGetPhoto(Attribute.Photo attribute,
                                                   ListitemAttributeEditor.GetPhotoCallback callback) {
                            Log.d("ListitemYardObjectFull", "From " + attribute.getFieldName() + "; outer");
                            mEditor.editorGetPhoto(mYardObject, attribute, callback);
                        }

                        @Override
                        public void editorSelectValue(Attribute.ValueList attribute,
                                                      AttributeType.ValueItem currentValue,
                                                      ListitemAttributeEditor.SelectValueCallback callback) {
                            mEditor.editorSelectValue(mYardObject, attribute, currentValue, callback);
                        }

                        @Override
                        public void editorSelectText(Attribute.Text attribute,
                                                     String currentValue,
                                                     ListitemAttributeEditor.SelectTextCallback callback) {
                            mEditor.editorSelectText(mYardObject, attribute, currentValue, callback);
                        }

                        @Override
                        public void editorEditDate(Attribute.Date attribute,
                                                   Long currentValue,
                                                   ListitemAttributeEditor.EditDateCallback callback) {
                            mEditor.editorEditDate(mYardObject, attribute, currentValue, callback);
                        }

                        @Override
                        public void editorEditPoint(Attribute.Point attribute,
                                                    Geometry currentValue,
                                                    ListitemAttributeEditor.EditPointCallback callback) {
                            mEditor.editorEditPoint(mYardObject, attribute, currentValue, callback);
                        }

                        @Override
                        public void editorEditPolygon(Attribute.Polygon attribute,
                                                      Geometry currentValue,
                                                      ListitemAttributeEditor.EditPolygonCallback callback) {
                            mEditor.editorEditPolygon(mYardObject, attribute, currentValue, callback);
                        }

                        @Override
                        public void editorEditPolyline(Attribute.Polyline attribute,
                                                       Geometry currentValue,
                                                       ListitemAttributeEditor.EditPolylineCallback callback) {
                            mEditor.editorEditPolyline(mYardObject, attribute, currentValue, callback);
                        }

                        @Override
                        public void editorEditFile(Attribute.FileT attribute,
                                                   String currentValue,
                                                   ListitemAttributeEditor.EditFileCallback callback) {
                            mEditor.editorEditFile(mYardObject, attribute, currentValue, callback);
                        }

                        @Override
                        public void editorEditAddress(Attribute.AddressFieldT attribute,
                                                      String currentValue,
                                                      String currentFias) {
                            mEditor.editorEditAddress(mYardObject, attribute, currentValue, currentFias);
                        }

                        @Override
                        public void editorEditRightholders(Attribute.RightholderAttributeT attribute,
                                                           Map<Integer, RightholderDTO> currentValue,
                                                           ListitemAttributeEditor.EditRightholderCallback callback) {
                            mEditor.editorEditRightholder(mYardObject, attribute, currentValue, callback);
                        }
                    });
        }

        /**
         * The position indexes getEditableAttributes(), the same list getItemCount measures, so
         * the two must come from one list.
         */
        @Override
        public void onBindViewHolder(ListitemAttributeViewHolder holder, int position) {
            if (mYardObject != null) {
                AttributeType attributeType = mYardObject.getEditableAttributes().get(position);
                holder.setItem(attributeType, attributeType.getValue(mYardObject));

                // A filled object shows no row errors; otherwise only rows whose own attribute is
                // unfilled are marked. For example, with three attributes and one empty, one row
                // turns red.
                if (mYardObject.isFilled()) {
                    holder.setShowError(false);
                } else {
                    boolean isAttributeFilled = mYardObject.isAttributeFilled(attributeType);
                    holder.setShowError(!isAttributeFilled);
                }
            }
        }

        @Override
        public int getItemCount() {
            // No rows while no object is bound.
            return (mYardObject != null ? mYardObject.getEditableAttributes().size() : 0);
        }
    }

    // The save button is refreshed at once, while the status icon changes only when the database
    // callback arrives. That callback also stores the result in mStatus for the status-tap
    // handler.
    private void updateStatus() {
        if (mYardObject != null) {
            updateSaveButton();

            Database database = Database.getInstance();
            database.getSendStatusAsync(mYardObject.getId(), new Database.Consumer<Database.SendStatus>() {
                @Override
                public void consume(Database.SendStatus element) {
                    mStatus = element;
                    // None hides the icon; each other status shows its own drawable.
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

    // The save button is visible only while an object is bound and reports itself as modified.
    private void updateSaveButton() {
        boolean isModified = mYardObject != null && mYardObject.isModified();
        mButtonSave.setVisibility(isModified ? View.VISIBLE : View.GONE);
    }

    // The flag is stored and applied right away; updateShowError reads only the stored flag.
    private void setShowError(boolean showError) {
        mShowError = showError;
        updateShowError();
    }

    private void updateShowError() {
        if (mShowError) {
            mViewFrame.setBackgroundResource(R.drawable.bg_error_error);
        } else {
            mViewFrame.setBackgroundResource(R.drawable.bg_error_default);
        }
        // Rows are rebound so that each one re-evaluates its own error marker against the object's
        // filled state.
        mRecyclerAttributesAdapter.notifyDataSetChanged();
    }

    // Last value passed to setShowError; true while the bound object is not filled.
    private boolean mShowError;

    private View mViewFrame;

    private ListitemAttributeEditor mEditor;

    private ImageView mImageStatus;

    private BroadcastReceiver mBroadcastReceiver;

    // Last send status delivered by the database, or null before the first callback.
    private Database.SendStatus mStatus;

    private ImageView mButtonInfo;

    private ImageView mButtonMenu;

    // Yard of the bound object; used only when raising priority from the status icon.
    private ItemYard mYard;

    private MutableYardObject mYardObject;

    private TextView mTextTitle;

    private View mButtonSave;

    private RecyclerView mRecyclerAttributes;
    // Created with the holder, so it is non-null when createInstance attaches it to the recycler.
    private RecyclerAttributesAdapter mRecyclerAttributesAdapter = new RecyclerAttributesAdapter();

    private Listener mListener;

    // Receives user actions from the card. Delete, save and info pass the current mYardObject,
    // which can be null if the card is not yet bound.
    public interface Listener {
        void onYardObjectInfo(MutableYardObject yardObject);

        void onYardObjectDelete(MutableYardObject yardObject);

        void onYardObjectSave(MutableYardObject yardObject);

        void onYardObjectValueChanged(MutableYardObject yardObject, AttributeType attribute, Object value);
    }
}
