/*
 * Shows the categories of a data scheme as a list and lets the user pick an object type from one
 * of them. The scheme is loaded asynchronously from the database on the first resume and kept in a
 * static field shared by all instances; later resumes reuse it. Each load or reuse refreshes the
 * adapter. Each category row is bound together with the yard objects given through setYardObjects.
 * A pick in a row navigates back and then reports the category id and the type to the listener.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.ObjectType;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;

import java.util.List;

public class SelectObjectTypeFragment extends Fragment implements ListitemObjectTypeCategoryViewHolder.Listener
{
    interface SelectObjectTypeListener
    {
        void onSelectObjectType(long categoryId, ObjectType objectType);
    }

    /**
     * Shared by every instance of this fragment; once set, this class never loads the scheme
     * again.
     */
    private static DataScheme cachedDataScheme;

    private TabsNavigationInterface mTabsNavigationInterface;
    private SelectObjectTypeListener mSelectObjectTypeListener;
    private DataScheme mDataScheme;
    private List<ItemYardObject> mYardObjects;
    private RecyclerObjectTypeCategoryAdapter mRecyclerObjectTypeCategoryAdapter;

    void setSelectObjectTypeListener(SelectObjectTypeListener listener) {
        mSelectObjectTypeListener = listener;
    }

    /**
     * The same list is passed to every category row at bind time; it should be set before the rows
     * are bound for them to see it.
     */
    public void setYardObjects(List<ItemYardObject> items)
    {
        mYardObjects = items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_select_object_type, container, false);
        mRecyclerObjectTypeCategoryAdapter = new RecyclerObjectTypeCategoryAdapter();
        RecyclerView recyclerCategories = (RecyclerView) rootView.findViewById(R.id.recyclerCategories);
        recyclerCategories.setAdapter(mRecyclerObjectTypeCategoryAdapter);
        recyclerCategories.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        );
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        UiUtils.setToolbarTintColor(getResources(), toolbar, R.color.colorAccent);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mTabsNavigationInterface = FragmentUtils.searchInterface(
                this,
                TabsNavigationInterface.class
        );
    }

    @Override
    public void onDetach()
    {
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        reloadData();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Until the asynchronous load delivers, mDataScheme stays null and the list shows no rows.
     */
    private void reloadData() {
        if (cachedDataScheme == null) {
            Database.getInstance().getDataSchemeAsync(new Database.Consumer<DataScheme>()
            {
                @Override
                public void consume(DataScheme element)
                {
                    // The chained assignment fills the shared cache and this instance's field with
                    // the same scheme.
                    cachedDataScheme =
                    mDataScheme = element;
                    updateUI();
                }
            });
        } else {
            mDataScheme = cachedDataScheme;
            updateUI();
        }
    }

    private void updateUI() {
        mRecyclerObjectTypeCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * Navigates back first and only then reports the category id and type, the opposite order to
     * house picking.
     */
    @Override
    public void onYardObjectTypeItem(DataScheme.Category category,
                                     ObjectType item)
    {
        if (mTabsNavigationInterface != null) {
            mTabsNavigationInterface.onBack(true);
        }
        if (mSelectObjectTypeListener != null) {
            mSelectObjectTypeListener.onSelectObjectType(category.getId(), item);
        }
    }

    // YARD OBJECT TYPE CATEGORY RECYCLER VIEW ADAPTER
    private class RecyclerObjectTypeCategoryAdapter
            extends RecyclerView.Adapter<ListitemObjectTypeCategoryViewHolder>
    {
        @Override
        public ListitemObjectTypeCategoryViewHolder onCreateViewHolder(
                ViewGroup viewGroup,
                int position)
        {
            return ListitemObjectTypeCategoryViewHolder.createInstance(
                    viewGroup,
                    SelectObjectTypeFragment.this
            );
        }

        @Override
        public void onBindViewHolder(
                ListitemObjectTypeCategoryViewHolder viewHolder,
                int position)
        {
            // Rows are only created when getItemCount is positive, which needs a scheme, so this
            // check guards binding before the load finishes.
            if (mDataScheme != null) {
                viewHolder.setItem(
                        mDataScheme.getCategories().get(position),
                        mYardObjects
                );
            }
        }

        @Override
        public int getItemCount()
        {
            return mDataScheme != null ? mDataScheme.getCategories().size() : 0;
        }
    }
}
