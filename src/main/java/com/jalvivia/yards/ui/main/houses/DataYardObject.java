/*
 * Caches display-ready values for one yard object: title, quantity text, photo count, the first
 * photo and its thumbnail, and send status. A listener hears only about real changes. updateData
 * recomputes each value from the ItemYardObject and compares it with the cached one. The
 * constructor runs updateData before any listener can be set, so the first fill raises no text
 * callback. Send status and thumbnail arrive later through Database and ImageManager callbacks
 * that write the fields and then notify. setYardObject only swaps the object, so updateData must
 * follow it to refresh anything.
 */
package com.jalvivia.yards.ui.main.houses;

import android.graphics.Bitmap;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.data.database.ObjectId;

import java.util.List;
import java.util.Locale;

public class DataYardObject
{
    private ItemYardObject mYardObject;

    private String mTextTitle;
    private String mTextItemsCount;
    private String mTextPhotoCount;
    private Database.SendStatus mStatus;
    private ItemPicture mPhoto;
    private Bitmap mPhotoBitmap;

    private DataYardObjectListener mListener;

    /**
     * onDataYardObjectChanged covers text and thumbnail changes; onDataYardObjectStatusChanged
     * covers only the send status.
     */
    public interface DataYardObjectListener
    {
        void onDataYardObjectChanged();
        void onDataYardObjectStatusChanged();
    }

    public DataYardObject(ItemYardObject yardObject)
    {
        mYardObject = yardObject;
        updateData();
    }

    public void setYardObject(ItemYardObject yardObject)
    {
        mYardObject = yardObject;
    }

    public void setListener(DataYardObjectListener listener)
    {
        mListener = listener;
    }

    public ObjectId getId()
    {
        // Null when no yard object is held.
        return mYardObject == null ? null : mYardObject.getId();
    }

    public void updateData()
    {
        // fillPhoto runs first so the thumbnail is dropped at once when the object no longer has a
        // photo, instead of showing the old bitmap.
        boolean photoChanged = fillPhoto();

        if (mPhoto == null)
            mPhotoBitmap = null;

        boolean changed = fillTitle();
        // The non-short-circuit |= makes every fill method run, so all cached texts refresh even
        // after an earlier one has reported a change.
        changed |= fillItemsCount();
        changed |= fillPhotoCount();
        changed |= photoChanged;

        // Status is requested on every update, whether or not anything else changed.
        updateStatus();

        if (changed && mListener != null)
            mListener.onDataYardObjectChanged();

        // Only reload the thumbnail when the first photo itself changed
        if (photoChanged && mPhoto != null)
        {
            // Both width and height are Main.toPixels(60); the bitmap lands asynchronously and
            // triggers a second change notification.
            ImageManager.getInstance().getImage(
                    mPhoto, Main.toPixels(60), Main.toPixels(60),
                    new ImageManager.GetImageCompletion()
                    {
                        @Override
                        public void onPicture(Bitmap bitmap)
                        {
                            mPhotoBitmap = bitmap;

                            if (mListener != null)
                                mListener.onDataYardObjectChanged();
                        }
                    });
        }
    }

    private boolean fillTitle()
    {
        String textTitle = mYardObject.getName();

        // mTextTitle starts null, so the first call always reports a change; a null name also
        // reports a change on every call.
        if (mTextTitle != null && mTextTitle.equals(textTitle))
            return false;
        else
        {
            mTextTitle = textTitle;
            return true;
        }
    }

    private boolean fillItemsCount()
    {
        // Stays empty when no Quantity attribute is named "quantity" or its value is null; if
        // several match, the last non-null value wins. A value of 5 gives "5 шт".
        String textItemsCount = "";

        for (AttributeType attribute : mYardObject.getAttributes())
            if (attribute instanceof Attribute.Quantity)
                if (attribute.getFieldName().equals("quantity"))
                {
                    Integer value = ((Attribute.Quantity)attribute).getValue(mYardObject);

                    if (value != null)
                        textItemsCount = String.format(Locale.US, "%d шт", value);
                }

        if (mTextItemsCount != null && mTextItemsCount.equals(textItemsCount))
            return false;
        else
        {
            mTextItemsCount = textItemsCount;
            return true;
        }
    }

    private boolean fillPhotoCount()
    {
        // Only the first Photo attribute is used. With no such attribute the count is 0, so the
        // text is "0"; three pictures give "3".
        Attribute.Photo foundAttribute = null;

        for (AttributeType attribute : mYardObject.getAttributes())
            if (attribute instanceof Attribute.Photo)
            {
                foundAttribute = (Attribute.Photo)attribute;
                break;
            }

        int photoCount = 0;

        if (foundAttribute != null)
        {
            List<ItemPicture> pictures = foundAttribute.getValue(mYardObject);
            photoCount = pictures.size();
        }

        String textPhotoCount = String.valueOf(photoCount);

        if (mTextPhotoCount != null && mTextPhotoCount.equals(textPhotoCount))
            return false;
        else
        {
            mTextPhotoCount = textPhotoCount;
            return true;
        }
    }

    public void updateStatus()
    {
        Database.getInstance().getSendStatusAsync(
                mYardObject.getId(),
                new Database.Consumer<Database.SendStatus>()
                {
                    @Override
                    public void consume(final Database.SendStatus status)
                    {
                        // A null cached status means the first result always notifies, even if
                        // that result is itself null.
                        if (mStatus == null || mStatus != status)
                        {
                            mStatus = status;

                            if (mListener != null)
                                mListener.onDataYardObjectStatusChanged();
                        }
                    }
                });
    }

    private boolean fillPhoto()
    {
        Attribute.Photo foundAttribute = null;

        for (AttributeType attribute : mYardObject.getAttributes())
            if (attribute instanceof Attribute.Photo)
            {
                foundAttribute = (Attribute.Photo)attribute;
                break;
            }

        ItemPicture photo = null;

        if (foundAttribute != null)
        {
            List<ItemPicture> pictures = foundAttribute.getValue(mYardObject);

            // An empty picture list leaves photo null, the same as having no Photo attribute.
            if (pictures.size() > 0)
                photo = pictures.get(0);
        }

        // Counts as a change when exactly one side is null, or when both exist and equals() says
        // they differ.
        if ((mPhoto == null && photo != null) ||
                (mPhoto != null && (photo == null || !mPhoto.equals(photo))))
        {
            mPhoto = photo;
            return true;
        }
        else
            return false;
    }

    public ItemYardObject getYardObject()
    {
        return mYardObject;
    }

    public String getTextTitle()
    {
        return mTextTitle;
    }

    public String getTextItemsCount()
    {
        return mTextItemsCount;
    }

    public String getTextPhotoCount()
    {
        return mTextPhotoCount;
    }

    public Database.SendStatus getStatus()
    {
        return mStatus;
    }

    public Bitmap getPhotoBitmap()
    {
        return mPhotoBitmap;
    }
}
