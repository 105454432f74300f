/*
 * Shows one attribute of a yard object read-only in a list row: its title, then either a value
 * text or, for photo attributes, a grid of big photos. createInstance inflates the row and wires
 * the photo grid, whose span count follows the column count that the wrapper view reports. setItem
 * stores the attribute and its raw value, updateVisibility picks which value area shows, and
 * updateUI formats the value by attribute kind. The nested adapter reads the same stored fields,
 * so it depends on setItem having run.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.ui.common.GridWrapperView;
import com.jalvivia.yards.ui.utils.UiUtils;

import java.util.List;
import java.util.Locale;

class ListitemAttributeShowViewHolder extends RecyclerView.ViewHolder
{
    /**
     * Has no data of its own; it reads mAttribute and mValue of the enclosing holder.
     */
    private RecyclerPhotosAdapter mRecyclerPhotosAdapter = new RecyclerPhotosAdapter();
    private GridWrapperView mRecyclerPhotosWrapper;

    private TextView mTextName;
    private View mViewValue;
    private TextView mTextValue;
    private ImageView mImageValue;

    private AttributeType mAttribute;
    /**
     * Raw value, cast in updateUI by attribute kind to Boolean, String, ValueItem, Integer,
     * Double, Long, Geometry, or a picture list for photos.
     */
    private Object mValue;

    private ListitemAttributeShowViewHolder(View itemView)
    {
        super(itemView);
    }

    public static ListitemAttributeShowViewHolder createInstance(ViewGroup parent)
    {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_attribute_show, parent, false);
        ListitemAttributeShowViewHolder viewHolder = new ListitemAttributeShowViewHolder(view);

        viewHolder.mTextName = view.findViewById(R.id.textName);
        viewHolder.mViewValue = view.findViewById(R.id.viewValue);
        viewHolder.mTextValue = view.findViewById(R.id.textValue);
        viewHolder.mImageValue = view.findViewById(R.id.imageValue);
        RecyclerView recyclerPhotos = view.findViewById(R.id.recyclerPhotos);
        // Starts at one span; the wrapper's column count callback below resets it, so the count
        // the wrapper reports decides how many photos share a row.
        final GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
        viewHolder.mRecyclerPhotosWrapper = view.findViewById(R.id.recyclerPhotosWrapper);
        viewHolder.mRecyclerPhotosWrapper.setColumnWidth(context.getResources().getDimensionPixelSize(R.dimen.bigPhotoSize));
        viewHolder.mRecyclerPhotosWrapper.setOnColumnCountChangeListener(new GridWrapperView.OnColumnCountChangeListener()
        {
            @Override
            public void onColumnCountChanged(int count)
            {
                layoutManager.setSpanCount(count);
            }
        });
        recyclerPhotos.setAdapter(viewHolder.mRecyclerPhotosAdapter);
        recyclerPhotos.setLayoutManager(layoutManager);

        return viewHolder;
    }

    public void setItem(AttributeType attribute, Object value, ItemYardObject object)
    {
        mAttribute = attribute;
        mValue = value;
        mTextName.setText(mAttribute.getTitle());

        updateVisibility();
        updateUI();
    }

    /**
     * Photo attributes show only the photo grid; every other kind shows only the value area and
     * clears its image. Without an attribute nothing changes.
     */
    private void updateVisibility()
    {
        if (mAttribute != null)
        {
            if (mAttribute instanceof Attribute.Photo)
            {
                mRecyclerPhotosWrapper.setVisibility(View.VISIBLE);
                mViewValue.setVisibility(View.GONE);
            }
            else
            {
                mRecyclerPhotosWrapper.setVisibility(View.GONE);
                mViewValue.setVisibility(View.VISIBLE);
                updateValueImage();
            }
        }
    }

    /**
     * Clears any image left in the value area by an earlier binding of this reused row.
     */
    private void updateValueImage()
    {
        if (mAttribute != null)
        {
            mImageValue.setImageBitmap(null);
        }
    }

    /**
     * Writes the formatted value to the value text, except for photos, where it only refreshes the
     * grid adapter. Text, list, date and geometry kinds show an empty string for a null value.
     */
    private void updateUI()
    {
        if (mAttribute != null)
        {
            if (mAttribute instanceof Attribute.Bool)
            {
                mTextValue.setText(((boolean)mValue) ? R.string.all_yes : R.string.all_no);
            }
            else if (mAttribute instanceof Attribute.Text)
            {
                mTextValue.setText((mValue != null ? (String)mValue : ""));
            }
            else if (mAttribute instanceof Attribute.ValueList)
            {
                mTextValue.setText((mValue != null ? ((AttributeType.ValueItem)mValue).getText() : ""));
            }
            else if (mAttribute instanceof Attribute.Quantity)
            {
                // Locale.US keeps the digits ASCII whatever the device locale.
                mTextValue.setText(String.format(Locale.US, "%d", (Integer) mValue));
            }
            else if (mAttribute instanceof Attribute.Decimal)
            {
                // Two decimals and the unit, e.g. 3.5 with unit m gives "3.50 m"; with no unit it
                // gives "3.50 " with a trailing space.
                mTextValue.setText(String.format(Locale.US, "%.02f %s", (Double) mValue, mAttribute.getUnit() != null ? mAttribute.getUnit() : ""));
            }
            else if (mAttribute instanceof Attribute.Date)
            {
                mTextValue.setText((mValue != null ? UiUtils.getDateAsString((Long) mValue) : ""));
            }
            else if (mAttribute instanceof Attribute.Photo)
            {
                mRecyclerPhotosAdapter.notifyDataSetChanged();
            }
            else if (mAttribute instanceof Attribute.Point)
            {
                // Only the first point of the geometry is shown.
                mTextValue.setText((mValue != null ? UiUtils.getLocationAsString(((Geometry)mValue).getPoints().get(0)) : ""));
            }
            else if (mAttribute instanceof Attribute.Polygon)
            {
                // The area from getSquare fills the all_line_square format string, read through
                // the application context.
                mTextValue.setText((mValue != null ? Main.getAppContext().getResources().getString(R.string.all_line_square, ((Geometry)mValue).getSquare()) : ""));
            }
            else if (mAttribute instanceof Attribute.Polyline)
            {
                // Same pattern with the length from getLength and the all_line_length format.
                mTextValue.setText((mValue != null ? Main.getAppContext().getResources().getString(R.string.all_line_length, ((Geometry)mValue).getLength()) : ""));
            }
        }
    }

    // Photos recycler view Adapter.
    private class RecyclerPhotosAdapter extends RecyclerView.Adapter<ListitemPhotoBigViewHolder>
    {
        @Override
        public ListitemPhotoBigViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return ListitemPhotoBigViewHolder.createInstance(parent);
        }

        @Override
        public void onBindViewHolder(ListitemPhotoBigViewHolder holder, int position)
        {
            if (mAttribute instanceof Attribute.Photo)
            {
                @SuppressWarnings("unchecked")
                List<ItemPicture> pictures = (List<ItemPicture>)mValue;
                // A position past the list end binds null, which the photo holder treats as an
                // empty cell.
                holder.setItem(position < pictures.size() ? pictures.get(position) : null);
            }
        }

        @Override
        public int getItemCount()
        {
            // Picture list size for photo attributes, 0 for every other kind.
            if (mAttribute instanceof Attribute.Photo)
            {
                @SuppressWarnings("unchecked")
                int count = ((List<Object>)mValue).size();
                return count;
            }
            return 0;
        }
    }
}
