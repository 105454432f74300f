/*
 * Shows yard objects as listitem_yard_object_master rows and binds each with its position, the
 * object and a fixed interactor. The list is the caller's instance, kept by reference. Changes
 * made through the adapter therefore show up in that list, and changes made elsewhere need their
 * own notify call to keep RecyclerView in step.
 */
package com.jalvivia.yards.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.MutableYardObject;
import com.jalvivia.yards.viewholder.YardObjectMasterViewHolder;

import java.util.List;

public class YardObjectsMasterListAdapter extends RecyclerView.Adapter<YardObjectMasterViewHolder> {
    private final List<MutableYardObject> dataSet;
    private final YardObjectMasterViewHolder.Interactor interactor;

    public YardObjectsMasterListAdapter(List<MutableYardObject> dataSet,
                                        YardObjectMasterViewHolder.Interactor interactor
    ) {
        this.dataSet = dataSet;
        this.interactor = interactor;
    }

    @Override
    public YardObjectMasterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.listitem_yard_object_master, parent, false);
        return new YardObjectMasterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(YardObjectMasterViewHolder holder, int position) {
        holder.bind(position, dataSet.get(position), interactor);
    }

    @Override
    public int getItemCount() { return dataSet.size(); }

    public void add(MutableYardObject item) {
        int startPosition = dataSet.size();
        dataSet.add(item);
        notifyItemInserted(startPosition);
    }
    public void add(int position, MutableYardObject item) {
        // The position must be between 0 and the current size inclusive. Otherwise the list throws
        // before any notification is sent.
        dataSet.add(position, item);
        notifyItemInserted(position);
    }
    public void addAll(List<MutableYardObject> items) {
        // Computed before insertion. With 4 existing items and 3 new ones, a range of 3 is
        // notified starting at position 4.
        int startPosition = dataSet.size();
        int amount = items.size();
        dataSet.addAll(items);
        notifyItemRangeInserted(startPosition, amount);
    }

    public void replace(MutableYardObject oldObject, MutableYardObject newObject) {
        // Finds the old object by equals, and nothing changes if it is absent. The new object
        // takes the same slot, and the row is rebound rather than moved.
        int replacePosition = dataSet.indexOf(oldObject);
        if (replacePosition != RecyclerView.NO_POSITION) {
            dataSet.remove(replacePosition);
            dataSet.add(replacePosition, newObject);
            notifyItemChanged(replacePosition);
        }
    }

    public void remove(MutableYardObject item) {
        int removePosition = dataSet.indexOf(item);
        if (removePosition != RecyclerView.NO_POSITION) {
            dataSet.remove(removePosition);
            notifyItemRemoved(removePosition);
        }
    }
}
