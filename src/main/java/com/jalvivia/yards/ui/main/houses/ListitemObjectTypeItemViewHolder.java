/*
 * Shows one object type as an image and a title line carrying its total and draft counts, and
 * reports taps on the whole item with the type bound last.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ObjectType;

// Object Type recycler item view holder class implementation.
class ListitemObjectTypeItemViewHolder extends RecyclerView.ViewHolder
{
    private ImageView mImagePhoto;
    private TextView mTextTitle;

    private ObjectType mObjectType;

    private ListitemObjectTypeItemViewHolder(View itemView)
    {
        super(itemView);
    }

    public static ListitemObjectTypeItemViewHolder createInstance(ViewGroup parent, final Listener listener)
    {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.listitem_object_type_item, parent, false);
        final ListitemObjectTypeItemViewHolder viewHolder = new ListitemObjectTypeItemViewHolder(itemView);

        // The handler reads mObjectType at click time, so a reused holder reports the type from
        // its latest setItem.
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onYardObjectTypeItem(viewHolder.mObjectType);
            }
        });
        viewHolder.mImagePhoto = itemView.findViewById(R.id.imagePhoto);
        viewHolder.mTextTitle = itemView.findViewById(R.id.textTitle);

        return viewHolder;
    }

    public void setItem(ObjectType objectType, int draftCount, int totalCount)
    {
        mObjectType = objectType;
        // Title, then total, then drafts in parentheses, e.g. a type titled Tree with 4 objects of
        // which 1 is a draft shows "Tree 4 (1)".
        mTextTitle.setText(objectType.getTitle() + " " + totalCount + " (" + draftCount + ")");
        // The bitmap from the type is set directly; no loading or caching happens here.
        mImagePhoto.setImageBitmap(objectType.getImage());
    }

    // Interface to receive the selected object type.
    public interface Listener
    {
        void onYardObjectTypeItem(ObjectType item);
    }
}
