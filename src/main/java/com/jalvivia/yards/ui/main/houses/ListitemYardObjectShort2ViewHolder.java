/*
 * Shows a compact summary row for one yard object, drawn from a DataYardObject: a title, an
 * item-count text, a photo-count text, a photo and a send-status icon. setItem moves this holder's
 * listener from the previously bound data to the new one, and that data then calls updateUI on
 * content changes and updateStatus on status changes. The row click and the delete button report
 * the bound yard object to the Listener. Tapping the status icon raises database priority for the
 * yard and then for the object, but only while the status is Saved or InProcess.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.database.Database;

public class ListitemYardObjectShort2ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Every handler reads mData when clicked, so it acts on the data bound by the latest setItem.
     */
    public static ListitemYardObjectShort2ViewHolder createInstance(ViewGroup parent,
                                                                    final Listener listener) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.listitem_yard_object_short2, parent, false);
        final ListitemYardObjectShort2ViewHolder yardObjectViewHolder = new ListitemYardObjectShort2ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onYardObjectDetails(yardObjectViewHolder.mData.getYardObject());
            }
        });

        yardObjectViewHolder.mListener = listener;

        yardObjectViewHolder.mImagePhoto = (ImageView) view.findViewById(R.id.imagePhoto);

        yardObjectViewHolder.mButtonDelete = (ImageView) view.findViewById(R.id.buttonDelete);
        yardObjectViewHolder.mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onYardObjectDelete(yardObjectViewHolder.mData.getYardObject());
            }
        });

        yardObjectViewHolder.mTextPhoto = (TextView) view.findViewById(R.id.textPhoto);

        yardObjectViewHolder.mTextTitle = (TextView) view.findViewById(R.id.textTitle);

        yardObjectViewHolder.mTextDescription = (TextView) view.findViewById(R.id.textDescription);

        yardObjectViewHolder.mImageStatus = (ImageView) view.findViewById(R.id.imageStatus);
        yardObjectViewHolder.mImageStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status comes from the bound data, not from a cached field, so a tap always
                // sees its current value.
                Database.SendStatus status = yardObjectViewHolder.mData.getStatus();
                if (status != null) {
                    if (status == Database.SendStatus.Saved || status == Database.SendStatus.InProcess) {
                        // Поднимаем приоритет участка, а затем и самого объекта в базе данных
                        Database.getInstance()
                                .highPriorityAsync(yardObjectViewHolder.mYard,
                                        new Database.Consumer<Boolean>() {
                            @Override
                            public void consume(Boolean element) {
                                // The object's priority is raised only after the yard's call
                                // reports back; neither Boolean result is used.
                                Database.getInstance()
                                        .highPriorityAsync(yardObjectViewHolder.mData.getYardObject(),
                                                new Database.Consumer<Boolean>() {
                            @Override
                            public void consume(Boolean element) {
                            }
                        });
                            }
                        });
                    }
                }
            }
        });

        return yardObjectViewHolder;
    }

    private ListitemYardObjectShort2ViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * setItem must be given non-null data, because the listener is attached to it without a check.
     */
    public void setItem(ItemYard yard, DataYardObject data) {
        mYard = yard;
        // Detaching from the old data means a recycled row no longer redraws when an object it
        // used to show changes.
        if (mData != null) {
            mData.setListener(null);
        }
        mData = data;
        mData.setListener(new DataYardObject.DataYardObjectListener() {
            @Override
            public void onDataYardObjectChanged() {
                updateUI();
            }

            // A status change updates only the icon, then tells the Listener which object changed.
            @Override
            public void onDataYardObjectStatusChanged() {
                updateStatus();
                mListener.onYardObjectStatusChanged(mData.getYardObject());
            }
        });
        updateUI();
    }

    /**
     * A null status hides the icon. Otherwise a draft object shows a dark-gray edit icon whatever
     * its send status, and other objects show the icon for their status.
     */
    private void updateStatus() {
        Database.SendStatus status = mData.getStatus();
        if (status != null) {
            ItemYardObject yardObject = mData.getYardObject();
            if (yardObject != null && yardObject.isDraft()) {
                mImageStatus.setVisibility(View.VISIBLE);
                mImageStatus.setImageResource(R.drawable.ic_edit_black_24dp);
                // The tint is applied to the drawable just set, after setImageResource, so the
                // edit icon is the one that gets colored.
                mImageStatus.getDrawable()
                        .setColorFilter(itemView.getResources().getColor(R.color.colorTextDkGray), PorterDuff.Mode.SRC_ATOP);
            } else {
                switch (status) {
                    case None:
                        mImageStatus.setVisibility(View.GONE);
                        break;

                    case Saved:
                        mImageStatus.setVisibility(View.VISIBLE);
                        mImageStatus.setImageResource(R.drawable.status_wait);
                        break;

                    case InProcess:
                        mImageStatus.setVisibility(View.VISIBLE);
                        mImageStatus.setImageResource(R.drawable.status_in_process);
                        break;

                    case Completed:
                        mImageStatus.setVisibility(View.VISIBLE);
                        mImageStatus.setImageResource(R.drawable.status_sended);
                        break;
                }
            }
        } else {
            mImageStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the whole row from mData. The status icon here follows the send status only, while
     * the draft edit icon is set in updateStatus.
     */
    private void updateUI() {
        // Сначала сбрасываем прежнее фото
        mImagePhoto.setImageBitmap(null);

        mTextTitle.setText(mData.getTextTitle());
        mTextDescription.setText(mData.getTextItemsCount());
        mTextPhoto.setText(mData.getTextPhotoCount());

        // If the data has no bitmap, the image stays blank from the reset above.
        mImagePhoto.setImageBitmap(mData.getPhotoBitmap());

        Database.SendStatus status = mData.getStatus();
        if (status != null) {
            switch (status) {
                case None:
                    mImageStatus.setVisibility(View.GONE);
                    break;

                case Saved:
                    mImageStatus.setVisibility(View.VISIBLE);
                    mImageStatus.setImageResource(R.drawable.status_wait);
                    break;

                case InProcess:
                    mImageStatus.setVisibility(View.VISIBLE);
                    mImageStatus.setImageResource(R.drawable.status_in_process);
                    break;

                case Completed:
                    mImageStatus.setVisibility(View.VISIBLE);
                    mImageStatus.setImageResource(R.drawable.status_sended);
                    break;
            }
        } else {
            mImageStatus.setVisibility(View.GONE);
        }
    }

    private ItemYard mYard;
    /**
     * Data shown by this row; it also holds this holder's change listener until the next setItem.
     */
    private DataYardObject mData;

    private ImageView mImagePhoto;
    private ImageView mButtonDelete;
    private TextView mTextPhoto;

    private TextView mTextTitle;
    private TextView mTextDescription;

    private ImageView mImageStatus;

    private Listener mListener;

    /**
     * Receives row actions and status changes, each with the yard object taken from the bound
     * data.
     */
    public interface Listener {
        void onYardObjectDetails(ItemYardObject yardObject);

        void onYardObjectDelete(ItemYardObject yardObject);

        void onYardObjectStatusChanged(ItemYardObject yardObject);
    }
}
