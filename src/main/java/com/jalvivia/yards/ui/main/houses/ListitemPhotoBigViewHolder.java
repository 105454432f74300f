package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.ui.utils.UiUtils;

// View holder for a big photo item.
class ListitemPhotoBigViewHolder extends RecyclerView.ViewHolder
{
    private ImageView mImagePhoto;

    private ItemPicture mItemPicture;
    private Bitmap mBitmap;

    private ImageManager.GetImageTask mImagePopupPhotoGetTask;

    private ListitemPhotoBigViewHolder(View itemView)
    {
        super(itemView);
    }

    public static ListitemPhotoBigViewHolder createInstance(ViewGroup parent)
    {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_photo_big, parent, false);
        ListitemPhotoBigViewHolder viewHolder = new ListitemPhotoBigViewHolder(view);

        viewHolder.mImagePhoto = view.findViewById(R.id.imagePhoto);

        return viewHolder;
    }

    /**
     * Picture may be null for placeholder cells, which then show an empty image.
     */
    public void setItem(ItemPicture picture)
    {
        // The cached bitmap belongs to the previous picture only.
        if (mItemPicture != picture)
        {
            mBitmap = null;
        }
        mItemPicture = picture;

        // Clearing first keeps a recycled cell from showing the previous photo while loading.
        mImagePhoto.setImageBitmap(null);

        if (mItemPicture != null)
        {
            // If the image is already in the memory then show it directly. Otherwise load the image.
            if (mBitmap != null && !mBitmap.isRecycled()) // If the photo image was already loaded, then just show it.
            {
                mImagePhoto.setImageBitmap(mBitmap);
            }
            else // If the photo image was not loaded, then load it.
            {
                // The previous task is passed in so the helper can reuse or replace it. The
                // returned task is kept for the next bind.
                mImagePopupPhotoGetTask = UiUtils.fillImage(mItemPicture, mImagePopupPhotoGetTask, mImagePhoto, new ImageManager.GetImageCompletion()
                {
                    @Override
                    public void onPicture(Bitmap bitmap)
                    {
                        // The result is cached in the holder, so rebinding the same picture skips
                        // loading.
                        mBitmap = bitmap;
                        mImagePhoto.setImageBitmap(mBitmap);
                    }
                });
            }
        }
    }
}
