/*
 * Holds one address row in a RecyclerView list. createInstance inflates the row, finds its title
 * view, and routes taps to the listener together with whatever address the holder is bound to at
 * that moment. setItem binds a new address and shows its name.
 */
package com.jalvivia.yards.ui.main.houses;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.search.SearchAddress;

class ListitemAddressViewHolder extends RecyclerView.ViewHolder {

    //==============================================================================================
    private TextView mTextTitle;
    private SearchAddress mAddress;

    //==============================================================================================
    private ListitemAddressViewHolder(final View view) {
        super(view);
    }

    //==============================================================================================
    public static ListitemAddressViewHolder createInstance(final ViewGroup parent,
                                                           final Listener listener) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_address, parent, false);

        // The click handler captures the holder, not an address, so after recycling a tap reports
        // the address from the latest setItem.
        final ListitemAddressViewHolder viewHolder = new ListitemAddressViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAddressDetails(viewHolder.mAddress);
            }
        });

        viewHolder.mTextTitle = view.findViewById(R.id.textTitle);

        return viewHolder;
    }

    //==============================================================================================
    public void setItem(SearchAddress address) {
        mAddress = address;

        // The address must be non-null, because its name is read here without a check.
        mTextTitle.setText(address.getNameWithType(false));
    }

    //==============================================================================================
    public interface Listener {

        void onAddressDetails(SearchAddress address);
    }
}
