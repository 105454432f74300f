/*
 * Binds one yard-object row in a RecyclerView list. createInstance inflates the row and wires its
 * click and popup-menu handlers once. setItem runs on each rebind, stores the current object and
 * fills the text and photo views. The handlers read the stored object only when a click arrives,
 * so each action reaches the listener with whichever object was bound last. Photo loading is
 * tracked by a task that is handed back to the helper on every rebind.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.ui.utils.ObjectUtils;

class ListitemYardObjectShortViewHolder extends RecyclerView.ViewHolder {
    /**
     * Object set by the latest setItem call; it is null until the first bind, and a handler fired
     * before then forwards that null.
     */
    private ItemYardObject mYardObject;

    //region Views
    private TextView mTextPhoto;
    private ImageView mImagePhoto;
    private TextView mTextTitle;
    private ImageView mButtonMenu;
    private TextView mTextDescription;
    //endregion

    private ImageManager.GetImageTask mGetImageTask;

    /**
     * Private so holders are built only through createInstance, which assigns every view field.
     */
    private ListitemYardObjectShortViewHolder(View itemView) {
        super(itemView);
    }

    public static ListitemYardObjectShortViewHolder createInstance(ViewGroup parent, final Listener listener) {
        Context context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches item views itself; the parent is
        // passed only so the layout's params resolve against it.
        View root = LayoutInflater.from(context).inflate(R.layout.listitem_yard_object_short, parent, false);
        final ListitemYardObjectShortViewHolder viewHolder = new ListitemYardObjectShortViewHolder(root);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onYardObjectDetails(viewHolder.mYardObject);
            }
        });

        viewHolder.mImagePhoto = (ImageView) root.findViewById(R.id.imagePhoto);

        viewHolder.mButtonMenu = (ImageView) root.findViewById(R.id.buttonMenu);
        // One popup menu per holder, anchored to the menu button and reused for every object the
        // holder later shows.
        final PopupMenu popupMenu = new PopupMenu(context, viewHolder.mButtonMenu);
        popupMenu.inflate(R.menu.menu_listitem_yard_object_short);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each known id forwards the bound object and returns true to mark the click
                // handled; any other id returns false, so the event is not consumed.
                switch (item.getItemId()) {

                    case R.id.listitem_yard_object_short_menu_info: {
                        listener.onYardObjectInfo(viewHolder.mYardObject);
                        return true;
                    }
                    case R.id.listitem_yard_object_short_menu_delete: {
                        listener.onYardObjectDelete(viewHolder.mYardObject);
                        return true;
                    }
                    default:
                        return false;

                }
            }
        });

        viewHolder.mButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        viewHolder.mTextPhoto = (TextView) root.findViewById(R.id.textPhoto);
        viewHolder.mTextTitle = (TextView) root.findViewById(R.id.textTitle);
        viewHolder.mTextDescription = (TextView) root.findViewById(R.id.textDescription);


        return viewHolder;
    }

    public void setItem(ItemYardObject yardObject) {
        mYardObject = yardObject;

        ObjectUtils.fillPhotoCount(yardObject, mTextPhoto);
        ObjectUtils.fillTitle(yardObject, mTextTitle);
        ObjectUtils.fillDescription(yardObject, mTextDescription);
        // Width and height both come from Main.toPixels(60), so the photo is requested at a square
        // size; the returned task replaces the stored one for the next bind.
        mGetImageTask = ObjectUtils.fillPhoto(yardObject, mGetImageTask, mImagePhoto, Main.toPixels(60), Main.toPixels(60));

    }

    public interface Listener {
        void onYardObjectDetails(ItemYardObject yardObject);

        void onYardObjectInfo(ItemYardObject yardObject);

        void onYardObjectCopy(ItemYardObject yardObject);

        void onYardObjectPdf(ItemYardObject yardObject);

        void onYardObjectDelete(ItemYardObject yardObject);
    }
}
