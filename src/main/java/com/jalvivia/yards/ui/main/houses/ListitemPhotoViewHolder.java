/*
 * Shows one photo slot in a list, either a picture or an "add photo" placeholder. createInstance
 * inflates the row and sets three click handlers that send the currently bound ItemPicture to the
 * Listener. setItem must run on every bind: it stores the picture, switches which of the two views
 * is visible, and either shows the cached bitmap or starts a fetch through UiUtils.fillImage. The
 * add button uses the placeholder's visibility to choose between reporting null and reporting the
 * bound picture.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.ui.utils.UiUtils;

class ListitemPhotoViewHolder extends RecyclerView.ViewHolder {

    /**
     * Click handlers read mItemPicture when the click happens, not when the holder is created, so
     * they report whatever setItem stored last.
     */
    public static ListitemPhotoViewHolder createInstance(ViewGroup parent, final ListitemPhotoViewHolder.Listener listener) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.listitem_photo, parent, false);
        ListitemPhotoViewHolder photoViewHolder = new ListitemPhotoViewHolder(view);

        photoViewHolder.mViewAddPhoto = view.findViewById(R.id.viewAddPhoto);

        photoViewHolder.mButtonAddPhoto = view.findViewById(R.id.buttonAddPhoto);
        photoViewHolder.mButtonAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ListitemPhoto", "Request from: Unknown; inner; mItemPicture: "
                        + (photoViewHolder.mItemPicture == null ? "null" : "not null"));
                // The add view is visible only after setItem(null), so an empty slot reports null
                // and a filled slot reports its picture.
                if (photoViewHolder.mViewAddPhoto.getVisibility() == View.VISIBLE) {
                    listener.onPhotoDetails(null);
                } else {
                    listener.onPhotoDetails(photoViewHolder.mItemPicture);
                }
            }
        });

        photoViewHolder.mViewPhoto = view.findViewById(R.id.viewPhoto);

        photoViewHolder.mButtonDelete = view.findViewById(R.id.buttonDelete);
        photoViewHolder.mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPhotoDelete(photoViewHolder.mItemPicture);
            }
        });

        photoViewHolder.mImagePhoto = (ImageView) view.findViewById(R.id.imagePhoto);
        photoViewHolder.mImagePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPhotoDetails(photoViewHolder.mItemPicture);
            }
        });

        return photoViewHolder;
    }

    private ListitemPhotoViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * A null picture shows the add view; the photo view is set INVISIBLE rather than GONE, so it
     * keeps its layout space.
     */
    public void setItem(final ItemPicture itemPicture) {
        mItemPicture = itemPicture;
        if (mItemPicture != null) {
            mViewAddPhoto.setVisibility(View.INVISIBLE);
            mViewPhoto.setVisibility(View.VISIBLE);

            // A bitmap already cached on the ItemPicture is shown at once; otherwise it is
            // fetched.
            if (itemPicture.mBitmap == null) {
                // The previous task handle is passed in and the returned one replaces it, so each
                // bind hands the latest task back to fillImage.
                mImagePopupPhotoGetTask = UiUtils.fillImage(mItemPicture,
                        mImagePopupPhotoGetTask,
                        mImagePhoto,
                        new ImageManager.GetImageCompletion() {
                            @Override
                            public void onPicture(Bitmap bitmap) {
                                if (bitmap != null) {
                                    // Caching the bitmap on the ItemPicture lets later binds of
                                    // the same picture skip the fetch; a null result changes
                                    // nothing here.
                                    itemPicture.mBitmap = bitmap;
                                    mImagePhoto.setImageBitmap(bitmap);
                                }
                            }
                        });
            } else {
                mImagePhoto.setImageBitmap(itemPicture.mBitmap);
            }
        } else {
            mViewAddPhoto.setVisibility(View.VISIBLE);
            mViewPhoto.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Bound picture, or null for the add slot; read by all three click handlers.
     */
    private ItemPicture mItemPicture;

    private View mViewAddPhoto;

    private View mButtonAddPhoto;

    private View mViewPhoto;

    private View mButtonDelete;

    private ImageView mImagePhoto;

    /**
     * Handle of the latest image fetch, passed back into fillImage on the next bind.
     */
    private ImageManager.GetImageTask mImagePopupPhotoGetTask;

    public interface Listener {
        void onPhotoDetails(ItemPicture itemPicture);

        void onPhotoDelete(ItemPicture itemPicture);
    }
}
