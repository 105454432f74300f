/*
 * Feeds a RecyclerView from a list that the adapter owns, inflating listitem_rightholder rows and
 * binding each one with its position, its item and the current interactor. Each mutator changes
 * the list first and then sends the matching fine-grained notification, so the positions
 * RecyclerView sees match the list.
 */
package com.jalvivia.yards.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.jalvivia.yards.R;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;
import com.jalvivia.yards.viewholder.RightholderViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RightholdersAdapter extends RecyclerView.Adapter<RightholderViewHolder> {
    private final List<RightholderDTO> mDataSet = new ArrayList<>();
    /**
     * Stays null when the no-argument constructor is used, and is passed to bind as it is.
     */
    private RightholderViewHolder.Interactor mInteractor;

    public RightholdersAdapter() { }
    public RightholdersAdapter(RightholderViewHolder.Interactor interactor) {
        mInteractor = interactor;
    }

    @Override
    public RightholderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RightholderViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_rightholder, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(RightholderViewHolder holder, int position) {
        holder.bind(position, mDataSet.get(position), mInteractor);
    }

    @Override
    public int getItemCount() { return mDataSet.size(); }

    public void addAll(Collection<RightholderDTO> rightholders) {
        // The start is read before adding. With 3 items present and 2 added, the notification
        // covers 2 items from position 3.
        int insertPosition = mDataSet.size();
        int amount = rightholders.size();
        mDataSet.addAll(rightholders);
        notifyItemRangeInserted(insertPosition, amount);
    }

    public void add(RightholderDTO rightholder) {
        int insertPosition = mDataSet.size();
        mDataSet.add(rightholder);
        notifyItemInserted(insertPosition);
    }
    public void add(int position, RightholderDTO rightholder) {
        mDataSet.add(position, rightholder);
        notifyItemInserted(position);
    }
    public void replace(int position, RightholderDTO rightholder) {
        // The position must be in 0..size-1. Swapping in place and calling notifyItemChanged
        // rebinds the row instead of animating a removal and an insertion.
        mDataSet.remove(position);
        mDataSet.add(position, rightholder);
        notifyItemChanged(position);
    }

    public void remove(RightholderDTO rightholder) {
        // indexOf matches by equals and takes the first hit. Its -1 for a missing item equals
        // NO_POSITION, so an absent item is ignored.
        int removePosition = mDataSet.indexOf(rightholder);
        if (removePosition != RecyclerView.NO_POSITION) {
            mDataSet.remove(removePosition);
            notifyItemRemoved(removePosition);
        }
    }

    /**
     * Only rows bound after this call get the new interactor. Rows already on screen keep the old
     * one until they are rebound.
     */
    public void setInteractor(RightholderViewHolder.Interactor interactor) {
        mInteractor = interactor;
    }
}
