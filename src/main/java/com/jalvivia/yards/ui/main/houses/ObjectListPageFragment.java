/*
 * Shows one category's yard objects in a list, with a subtitle giving their count and a checkbox
 * for marking the category as having no yard objects. The host pushes data in through setItems,
 * and later edits through addItem, replaceItem and removeItem. The fragment keeps mDatas, a list
 * of DataYardObject wrappers aligned by index with mItems, and the adapter renders only that list.
 * A local broadcast about changed yard objects asks the matching wrappers to refresh their status,
 * which getCount then reads. Row actions and checkbox changes go to the Listener tagged with
 * mCategoryId.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.MutableYardObject;
import com.jalvivia.yards.data.YardObjectSplit;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.data.database.ObjectId;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ObjectListPageFragment extends Fragment implements ListitemYardObjectShort2ViewHolder.Listener {

    /**
     * Wrappers at the same index as their item in mItems. updateHolders rebuilds this list, and
     * the item edit methods update it in step with mItems, so the adapter's positions match
     * mItems.
     */
    private List<DataYardObject> mDatas = new ArrayList<>();
    /**
     * Held by reference, not copied: addItem, replaceItem and removeItem change the list the
     * caller passed to setItems.
     */
    private List<ItemYardObject> mItems;
    private YardObjectSplit.Category<ItemYardObject> mCategory;
    private Listener mListener;
    /**
     * Sent with every Listener callback so the host can tell which category page raised it.
     */
    private long mCategoryId;
    private ItemYard mYard;
    private TextView mTextSubtitle;
    private RecyclerView mRecyclerView;
    private RecyclerObjectsAdapter mRecyclerAdapter;
    private AppCompatCheckBox mCheckBoxNoYardObjects;
    /**
     * Mirrors the checkbox and is stored here so updateUI can restore it on a recreated view.
     */
    private boolean mCompleted;

    public interface Listener {

        void onYardObjectDetails(long categoryId, ItemYardObject areaObject);
        void onYardObjectDelete(long categoryId, ItemYardObject areaObject);
        void onCompletedChanged(long categoryId, boolean completed);
        void onStatusChanged(long categoryId, ItemYardObject areaObject);

    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps updating wrappers while
     * the view is torn down and rebuilt. The ids arrive as a string list extra; if parsing gives
     * null the broadcast is ignored, and wrappers with no id are skipped.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED".equals(intent.getAction())) {
                Set<ObjectId> ids = ObjectId.fromStringList(ObjectId.Type.YardObject, intent.getStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS"));
                if (ids == null) {
                    return;
                }
                for (DataYardObject dataYardObject : mDatas) {
                    if (dataYardObject == null || dataYardObject.getId() == null) {
                        continue;
                    }
                    if (ids.contains(dataYardObject.getId())) {
                        dataYardObject.updateStatus();
                    }
                }
            }
        }

    };

    @Override
    public void onDestroy() {
        Main.unregisterLocalReceiver(mBroadcastReceiver);
        super.onDestroy();
        Log.d("ObjectListPageFragment", "onDestroy");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED");
        Main.registerLocalReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_object_list_page, container, false);
        mTextSubtitle = (TextView)rootView.findViewById(R.id.textSubtitle);
        // The fragment outlives its views, so one adapter is kept and attached to each newly
        // inflated RecyclerView.
        if (mRecyclerAdapter == null) {
            mRecyclerAdapter = new RecyclerObjectsAdapter();
        }
        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(mRecyclerAdapter);
        }

        mCheckBoxNoYardObjects = (AppCompatCheckBox)rootView.findViewById(R.id.checkBoxNoYardObjects);
        // Because the listener is attached here, the setChecked call in updateUI also triggers it
        // whenever mCompleted differs from the box's current state, reporting that value to the
        // host.
        mCheckBoxNoYardObjects.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mCompleted = b;
                if (mListener != null) {
                    mListener.onCompletedChanged(mCategoryId, b);
                }
            }

        });
        // setItems may have run before any view existed, when updateHolders returned early, so the
        // wrappers are built here once mRecyclerView is set.
        updateHolders();
        return rootView;
    }

    @Override
    public void onYardObjectDetails(ItemYardObject areaObject) {
        if (mListener != null) {
            mListener.onYardObjectDetails(mCategoryId, areaObject);
        }
    }

    @Override
    public void onYardObjectDelete(ItemYardObject areaObject) {
        if (mListener != null) {
            mListener.onYardObjectDelete(mCategoryId, areaObject);
        }
    }

    @Override
    public void onYardObjectStatusChanged(ItemYardObject areaObject) {
        if (mListener != null) {
            mListener.onStatusChanged(mCategoryId, areaObject);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Every view is null-checked so this can run from setItems before onCreateView. The checkbox
     * label is the category title in upper case, or an empty string when the title is null.
     */
    private void updateUI() {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.notifyDataSetChanged();
        }
        if (mTextSubtitle != null && mItems != null) {
            mTextSubtitle.setText(getString(R.string.yard_edit_objects_subtitle, mItems.size()));
        }
        if (mCheckBoxNoYardObjects != null) {
            mCheckBoxNoYardObjects.setChecked(mCompleted);
            if (mCategory != null) {
                mCheckBoxNoYardObjects.setText(String.format(getString(R.string.object_list_no_yard_objects_pattern), mCategory.getTitle() != null? mCategory.getTitle().toUpperCase(): ""));
            }
        }
    }

    /**
     * Stores the new data, rebuilds the wrappers so existing ones are reused by id, then refreshes
     * the whole list and the labels.
     */
    public void setItems(YardObjectSplit.Category<ItemYardObject> category, long id, ItemYard yard, List<ItemYardObject> items, boolean completed) {
        mCategory = category;
        mCategoryId = id;
        mYard = yard;
        mItems = items;
        mCompleted = completed;
        updateHolders();
        updateUI();
    }

    /**
     * Indexes mItems, so setItems must have been called first.
     */
    public ItemYardObject getItem(int i) {
        return mItems.get(i);
    }

    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Both lists change at the same index to keep them aligned. A new wrapper is created rather
     * than keeping the old one.
     */
    public void replaceItem(int i, MutableYardObject areaObject) {
        mItems.remove(i);
        mDatas.remove(i);
        mItems.add(i, areaObject);
        mDatas.add(i, new DataYardObject(areaObject));
        mRecyclerAdapter.notifyItemChanged(i);
    }

    /**
     * Uses the adapter and subtitle without null checks, so call it only after onCreateView.
     */
    public void addItem(int i, MutableYardObject areaObject) {
        mItems.add(i, areaObject);
        mDatas.add(i, new DataYardObject(areaObject));
        mRecyclerAdapter.notifyItemInserted(i);
        mTextSubtitle.setText(getString(R.string.yard_edit_objects_subtitle, mItems.size()));
    }

    public void removeItem(int i) {
        mItems.remove(i);
        mDatas.remove(i);
        mRecyclerAdapter.notifyItemRemoved(i);
        mTextSubtitle.setText(getString(R.string.yard_edit_objects_subtitle, mItems.size()));
    }

    /**
     * Returns (total, saved), where saved counts wrappers whose status is Completed or None. For
     * example, statuses Completed, None and a third status give (3, 2).
     */
    public Pair<Integer, Integer> getCount() {
        int countAll = mDatas.size();
        int countSaved = 0;
        for (DataYardObject dataYardObject : mDatas) {
            Database.SendStatus status = dataYardObject.getStatus();
            if (status == Database.SendStatus.Completed || status == Database.SendStatus.None) {
                countSaved++;
            }
        }
        return new Pair<>(countAll, countSaved);
    }

    /**
     * For each item, a linear search of the current wrappers looks for a matching id. A match is
     * reused so its state survives, otherwise a new wrapper is made, and wrappers for items no
     * longer present are dropped. For example, old wrappers A, B and items B, C give [B reused, C
     * new]. Item ids must be non-null, since equals is called on them.
     */
    private void updateHolders() {
        if (mRecyclerView == null || mItems == null) {
            return;
        }

        List<DataYardObject> newDatas = new ArrayList<>();
        for (ItemYardObject itemYardObject : mItems) {
            boolean newObject = true;
            for (DataYardObject dataYardObject : mDatas) {
                if (itemYardObject.getId().equals(dataYardObject.getYardObject().getId())) {
                    newDatas.add(dataYardObject);
                    newObject = false;
                    break;
                }
            }

            if (newObject) {
                DataYardObject dataYardObject = new DataYardObject(itemYardObject);
                newDatas.add(dataYardObject);
            }
        }
        mDatas = newDatas;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Rows come from mDatas, and each holder gets the fragment as its listener, so row events
     * reach the three callbacks above.
     */
    private class RecyclerObjectsAdapter extends RecyclerView.Adapter<ListitemYardObjectShort2ViewHolder> {

        @Override
        public ListitemYardObjectShort2ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return ListitemYardObjectShort2ViewHolder.createInstance(parent, ObjectListPageFragment.this);
        }

        @Override
        public void onBindViewHolder(ListitemYardObjectShort2ViewHolder holder, int position) {
            holder.setItem(mYard, mDatas.get(position));
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

    }

}
