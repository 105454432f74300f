/*
 * Displays one yard object row in a category list, showing a photo count, the object name and a
 * quantity, and forwarding row clicks and delete clicks. bind scans the object's attributes to
 * find its photo list and quantity attribute. The send-status icon is updated separately by
 * onYardObjectStatusChanged. That method queries the status asynchronously and applies it only if
 * the holder is still bound to the same object id when the result arrives.
 */
package com.jalvivia.yards.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.MutableYardObject;
import com.jalvivia.yards.data.database.Database;

import java.util.List;

public class YardObjectMasterViewHolder extends RecyclerView.ViewHolder {

    private AppCompatImageView imageObject;

    private AppCompatTextView textImagesCount;
    private AppCompatTextView textObjectType;
    private AppCompatTextView textObjectCount;

    private AppCompatImageView imageStatus;
    private AppCompatImageView buttonDelete;

    /**
     * Both are reset on every bind, so values found for a previous item never carry over to a
     * recycled row.
     */
    private List<ItemPicture> objectPhotos;
    private Attribute.Quantity objectCount;

    private MutableYardObject item;
    private int position;
    private YardObjectMasterViewHolder.Interactor interactor;

    public YardObjectMasterViewHolder(View itemView) {
        super(itemView);

        imageObject = itemView.findViewById(R.id.imageObjectPhotoPreview);
        textImagesCount = itemView.findViewById(R.id.textObjectPhotoCount);
        textObjectType = itemView.findViewById(R.id.textObjectType);
        textObjectCount = itemView.findViewById(R.id.textObjectCount);
        imageStatus = itemView.findViewById(R.id.imageObjectStatus);
        buttonDelete = itemView.findViewById(R.id.buttonObjectDelete);

        // As with the row click, the delete listener reads position, item and interactor at click
        // time. Before the first bind the interactor is null and the click is ignored.
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (interactor != null) {
                    interactor.deletes(position, item, interactor);
                }
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (interactor != null) {
                    interactor.clicks(position, item, interactor);
                }
            }
        });
    }

    public void bind(int position, MutableYardObject item, YardObjectMasterViewHolder.Interactor interactor) {
        this.position = position;
        this.item = item;
        this.interactor = interactor;

        objectPhotos = null;
        objectCount = null;

        // Later matches overwrite earlier ones. If an object had two Photo attributes, the second
        // one's list would be used.
        for (AttributeType attribute : item.getAttributes()) {
            if (attribute instanceof Attribute.Photo) {
                Attribute.Photo attributePhoto = (Attribute.Photo) attribute;
                objectPhotos = attributePhoto.getValue(item);
            } else if (attribute instanceof Attribute.Quantity) {
                objectCount = (Attribute.Quantity) attribute;
            }
        }

        if (objectPhotos != null && objectPhotos.size() > 0) {
            objectPhotos.get(0).getThumbnailUrl();
        }
        // Shows 0 when there is no photo attribute or its value is null, and otherwise the list
        // size, for example 3 for three pictures.
        textImagesCount.setText(String.valueOf(objectPhotos != null ? objectPhotos.size() : 0));
        textObjectType.setText(item.getName());
        // When there is no quantity value the text is cleared, so a recycled row never keeps
        // the previous count.
        if (objectCount != null && objectCount.getValue(item) != null) {
            textObjectCount.setText(objectCount.getValue(item).toString());
        } else {
            textObjectCount.setText("");
        }
    }

    /**
     * The item is captured in a final local before the async call, so the callback can compare it
     * with whatever item the holder has when the result arrives.
     */
    public void onYardObjectStatusChanged() {
        final MutableYardObject yardObject = item;
        Database.getInstance().getSendStatusAsync(item.getId(), new Database.Consumer<Database.SendStatus>() {
            @Override
            public void consume(Database.SendStatus sendStatus) {
                applyYardObjectStatus(yardObject, sendStatus);
            }
        });
    }

    // Ignores results that arrive after the holder was rebound to another object
    private void applyYardObjectStatus(MutableYardObject item, Database.SendStatus sendStatus) {
        // Example: a status is requested for object A, then the holder is rebound to object B
        // before the result comes. The ids differ, so A's status is not drawn on B's row.
        if (this.item != null && item != null && this.item.getId().equals(item.getId())) {
            switch (sendStatus) {
                // None hides the icon. Saved, InProcess and Completed show it with their own
                // drawable. Any other value leaves the icon as it was.
                case None:
                    imageStatus.setVisibility(View.GONE);
                    break;
                case Saved: {
                    imageStatus.setVisibility(View.VISIBLE);
                    imageStatus.setImageResource(R.drawable.status_wait);
                }
                break;
                case InProcess:
                    imageStatus.setVisibility(View.VISIBLE);
                    imageStatus.setImageResource(R.drawable.status_in_process);
                    break;
                case Completed:
                    imageStatus.setVisibility(View.VISIBLE);
                    imageStatus.setImageResource(R.drawable.status_sended);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Implemented by the screen that owns the list. Each callback gets the bound position and
     * object along with the bound interactor.
     */
    public interface Interactor {

        void clicks(int position, MutableYardObject item, YardObjectMasterViewHolder.Interactor interactor);

        void deletes(int position, MutableYardObject item, YardObjectMasterViewHolder.Interactor interactor);
    }

}
