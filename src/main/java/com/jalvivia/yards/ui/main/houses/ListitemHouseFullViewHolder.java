/*
 * Binds one house as a full card with title, status, description and four action buttons.
 * createInstance inflates the card once and hooks each button to the matching Listener method. The
 * click handlers read mHouse at click time, so they report the house bound last by setItem.
 * setItem fills the texts through HouseUtils and, from the yard count, switches between a Yards
 * button showing that count and an add-yard prompt.
 */
package com.jalvivia.yards.ui.main.houses;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.ui.utils.HouseUtils;

class ListitemHouseFullViewHolder extends RecyclerView.ViewHolder
{
    private TextView mTextTitle;
    private TextView mTextStatus;
    private TextView mTextDescription;
    private TextView mButtonDetails;
    private TextView mButtonRoute;
    private TextView mButtonYards;
    private TextView mButtonAddYard;

    /**
     * House bound last; every click handler reads it, and it is null until setItem is first
     * called.
     */
    private ItemHouse mHouse;

    private ListitemHouseFullViewHolder(View itemView)
    {
        super(itemView);
    }

    public static ListitemHouseFullViewHolder createInstance(ViewGroup parent, final Listener listener)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_house_full, parent, false);
        // Final so the anonymous click listeners can capture the holder and read its mHouse later.
        final ListitemHouseFullViewHolder viewHolder = new ListitemHouseFullViewHolder(view);

        viewHolder.mTextTitle = view.findViewById(R.id.textTitle);
        viewHolder.mTextStatus = view.findViewById(R.id.textStatus);
        viewHolder.mTextDescription = view.findViewById(R.id.textDescription);
        viewHolder.mButtonDetails = view.findViewById(R.id.buttonDetails);
        viewHolder.mButtonDetails.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onHouseDetails(viewHolder.mHouse);
            }
        });
        viewHolder.mButtonRoute = view.findViewById(R.id.buttonRoute);
        viewHolder.mButtonRoute.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onHouseRoute(viewHolder.mHouse);
            }
        });
        viewHolder.mButtonYards = view.findViewById(R.id.buttonYards);
        viewHolder.mButtonYards.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onHouseYards(viewHolder.mHouse);
            }
        });
        viewHolder.mButtonAddYard = view.findViewById(R.id.buttonAddYard);
        viewHolder.mButtonAddYard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onHouseAddYard(viewHolder.mHouse);
            }
        });

        return viewHolder;
    }

    public void setItem(ItemHouse house)
    {
        mHouse = house;
        HouseUtils.fillTitle(mHouse, mTextTitle);
        HouseUtils.fillDescription(mHouse, mTextDescription);
        HouseUtils.fillStatus(mHouse, mTextStatus);

        // The yard id count selects the layout: e.g. 3 ids show the Yards button with 3 formatted
        // into button_house_full_yards, while 0 hides that button.
        int yardsCount = mHouse.getYardsIds().size();
        if (yardsCount > 0)
        {
            // The 'Yards' button shows the yards count, the 'Add Yard' button text is cleared.
            mButtonYards.setVisibility(View.VISIBLE);
            mButtonYards.setText(mButtonYards.getResources().getString(R.string.button_house_full_yards, yardsCount));
            // Only its text is cleared; the button's visibility and click listener are left as
            // they are.
            mButtonAddYard.setText("");
        }
        else
        {
            // Only the 'Add Yard' button is shown, the 'Yards' button is hidden.
            mButtonYards.setVisibility(View.GONE);
            // The add-yard text is set again here because a reused card may have had it cleared by
            // the other branch.
            mButtonAddYard.setText(R.string.button_house_full_add_yard);
        }
    }

    // Interface of the adapter that receives callbacks from the view holder.
    public interface Listener
    {
        /**
         * Each method receives the card's current house; which one fires depends only on the
         * button pressed.
         */
        void onHouseDetails(ItemHouse item);
        void onHouseRoute(ItemHouse item);
        void onHouseYards(ItemHouse item);
        void onHouseAddYard(ItemHouse item);
    }
}
