/*
 * Shows the attributes of one yard object as a vertical list. setYardObject stores the object and
 * asks for a refresh. The inner adapter reads the attribute count and each attribute's value
 * straight from that object at bind time. updateUI notifies the adapter only while the fragment is
 * resumed, and onResume refreshes again, so an object set before the view exists still appears.
 */
package com.jalvivia.yards.ui.main.houses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;

public class YardObjectDetailsFragment extends Fragment {
    private RecyclerView mRecyclerObjectsView;
    private RecyclerObjectsAdapter mRecyclerObjectsAdapter;

    private ItemYardObject mYardObject;

    private TabsNavigationInterface mTabsNavigationInterface;

    /**
     * Holds no data of its own; every call reads the current mYardObject, so replacing the object
     * and notifying is enough to redraw.
     */
    private class RecyclerObjectsAdapter extends RecyclerView.Adapter<ListitemAttributeShowViewHolder> {
        @Override
        public ListitemAttributeShowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return ListitemAttributeShowViewHolder.createInstance(parent);
        }

        @Override
        public void onBindViewHolder(ListitemAttributeShowViewHolder viewHolder, int position) {
            // The position indexes the object's attribute list, and each attribute type extracts
            // its own value from the object.
            AttributeType attributeType = mYardObject.getAttributes().get(position);

            Object value = attributeType.getValue(mYardObject);

            viewHolder.setItem(attributeType, value, mYardObject);
        }

        @Override
        public int getItemCount() {
            // With no object set the list is empty rather than failing.
            if (mYardObject != null) {
                return mYardObject.getAttributes().size();
            } else {
                return 0;
            }
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("YardObjectDetailsFragment", "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_yard_object_details, container, false);

        // Find views
        mRecyclerObjectsView = (RecyclerView) view.findViewById(R.id.recyclerObjects);

        // Create adapter for recycler objects
        mRecyclerObjectsAdapter = new RecyclerObjectsAdapter();
        mRecyclerObjectsView.setAdapter(mRecyclerObjectsAdapter);

        // Vertical orientation
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerObjectsView.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        mTabsNavigationInterface = null;

        super.onDetach();
    }

    private void updateUI() {
        // The adapter is only created in onCreateView, so setYardObject calls that arrive earlier
        // must not touch it; onResume covers them later.
        if (isResumed()) {
            mRecyclerObjectsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * May be called at any time, including before the view exists; passing null empties the list.
     */
    public void setYardObject(ItemYardObject yardObject) {
        mYardObject = yardObject;

        updateUI();
    }
}
