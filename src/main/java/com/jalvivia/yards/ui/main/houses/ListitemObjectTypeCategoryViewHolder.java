/*
 * Shows one object-type category as a title over a horizontal row of its object types. Each type
 * is labelled with how many of the given yard objects have that type and how many of those are
 * drafts. setItem stores the category and the object list and refreshes the inner adapter, which
 * counts again on each bind. A tap on an inner item goes from the item holder to the inner adapter
 * and then to this holder's Listener, with the category added.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.ObjectType;

import java.util.List;

class ListitemObjectTypeCategoryViewHolder extends RecyclerView.ViewHolder
{
    private RecyclerObjectTypeAdapter mRecyclerObjectTypeAdapter = new RecyclerObjectTypeAdapter();

    private TextView mTextTitle;
    private RecyclerView mRecyclerView;
    
    private DataScheme.Category mCategory;
    private List<ItemYardObject> mItems;
    /**
     * Set once in createInstance; every inner item click passes through it.
     */
    private Listener mListener;

    private ListitemObjectTypeCategoryViewHolder(View itemView)
    {
        super(itemView);
    }

    public static ListitemObjectTypeCategoryViewHolder createInstance(ViewGroup parent, Listener listener)
    {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_object_type_category, parent, false);
        ListitemObjectTypeCategoryViewHolder viewHolder = new ListitemObjectTypeCategoryViewHolder(view);

        viewHolder.mListener = listener;
        viewHolder.mTextTitle = view.findViewById(R.id.textTitle);
        viewHolder.mRecyclerView = view.findViewById(R.id.recyclerItems);
        viewHolder.mRecyclerView.setAdapter(viewHolder.mRecyclerObjectTypeAdapter);
        viewHolder.mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        return viewHolder;
    }

    public void setItem(DataScheme.Category category, List<ItemYardObject> items)
    {
        mCategory = category;
        mItems = items;

        mTextTitle.setText(category.getTitle());
        // Counts are not cached; notifying the adapter rebinds every type and recounts from
        // mItems.
        mRecyclerObjectTypeAdapter.notifyDataSetChanged();
    }
    
    // Object Type Recycler view Adapter.
    private class RecyclerObjectTypeAdapter extends RecyclerView.Adapter<ListitemObjectTypeItemViewHolder> implements ListitemObjectTypeItemViewHolder.Listener
    {
        @Override
        public ListitemObjectTypeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return ListitemObjectTypeItemViewHolder.createInstance(parent, this);
        }

        @Override
        public void onBindViewHolder(ListitemObjectTypeItemViewHolder holder, int position)
        {
            // Nothing is bound until a category is set, and getItemCount returns 0 then anyway.
            if (mCategory != null)
            {
                int draftCount = 0;
                int totalCount = 0;
                if (mItems != null)
                {
                    // Scans all items for each bound type, matching by object type id; e.g. items
                    // of types 5, 5 and 7 with one type-5 draft bind type 5 with total 2 and
                    // drafts 1.
                    for (int i = 0; i < mItems.size(); ++i)
                    {
                        ItemYardObject item = mItems.get(i);
                        if (item.getObjectType().getId() == mCategory.getItems().get(position).getId())
                        {
                            ++totalCount;
                            if (item.isDraft())
                            {
                                ++draftCount;
                            }
                        }
                    }
                }
                holder.setItem(mCategory.getItems().get(position), draftCount, totalCount);
            }
        }

        @Override
        public int getItemCount()
        {
            // Zero when either the category or its item list is missing.
            return (mCategory != null ? (mCategory.getItems() != null ? mCategory.getItems().size() : 0) : 0);
        }

        @Override
        public void onYardObjectTypeItem(ObjectType item)
        {
            // Adds the category this row shows to the type chosen in the inner list.
            mListener.onYardObjectTypeItem(mCategory, item);
        }
    }

    // Callback for selecting an object type of a category.
    public interface Listener
    {
        void onYardObjectTypeItem(DataScheme.Category category, ObjectType item); // Select a specific object type.
    }
}
