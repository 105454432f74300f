/*
 * Binds one house as a compact row: its address as the title, its location as text, an optional
 * delete button and an added marker. Clicks on the whole row and on the delete button go to the
 * Listener with the house bound last by setItem. That house is read at click time rather than
 * captured when the row is created.
 */
package com.jalvivia.yards.ui.main.houses;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.google.android.gms.maps.model.LatLng;

class ListitemHouseShortViewHolder extends RecyclerView.ViewHolder
{
    private TextView mTextTitle;
    private TextView mTextDescription;
    private View mButtonDelete;
    private View mViewAdded;

    private ItemHouse mHouse;

    private ListitemHouseShortViewHolder(View itemView)
    {
        super(itemView);
    }

    public static ListitemHouseShortViewHolder createInstance(ViewGroup parent, final Listener listener)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_house_short, parent, false);
        final ListitemHouseShortViewHolder viewHolder = new ListitemHouseShortViewHolder(view);

        // The whole row acts as the details button; the delete button has its own listener below.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onHouseDetails(viewHolder.mHouse);
            }
        });
        viewHolder.mViewAdded = view.findViewById(R.id.viewAdded);
        viewHolder.mTextTitle = view.findViewById(R.id.textTitle);
        viewHolder.mTextDescription = view.findViewById(R.id.textDescription);
        viewHolder.mButtonDelete = view.findViewById(R.id.buttonDelete);
        viewHolder.mButtonDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onHouseDelete(viewHolder.mHouse);
            }
        });

        return viewHolder;
    }

    /**
     * allowDelete and added only toggle visibility, so every bind must pass both to reset a reused
     * row.
     */
    public void setItem(ItemHouse house, boolean allowDelete, boolean added)
    {
        mHouse = house;
        mTextTitle.setText(mHouse.getAddress());
        LatLng location = mHouse.getPoint();
        // The location text comes from the house point through UiUtils, the same helper used for
        // point attributes.
        mTextDescription.setText(UiUtils.getLocationAsString(location));
        mButtonDelete.setVisibility(allowDelete ? View.VISIBLE : View.GONE);
        mViewAdded.setVisibility(added ? View.VISIBLE : View.GONE);
    }

    // Interface of the adapter that receives callbacks from the view holder.
    public interface Listener
    {
        void onHouseDetails(ItemHouse item); // Called when an item is clicked.
        void onHouseDelete(ItemHouse item); // Called when the item's delete button is clicked.
    }
}
