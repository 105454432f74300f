/*
 * Binds one yard row in a RecyclerView. createInstance inflates the layout and attaches the
 * row-click and popup-menu handlers a single time. setItem, called on each bind, saves the yard
 * and fills the photo, title, description, status and object count. The handlers look up the saved
 * yard when they fire, so a recycled holder needs no rewiring for a new yard. The photo task kept
 * between binds is passed back to the helper each time.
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

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.ui.utils.YardUtils;

class ListitemYardViewHolder extends RecyclerView.ViewHolder {
    /**
     * Yard from the latest setItem call; every handler forwards it to the listener, and it is null
     * before the first bind.
     */
    private ItemYard mYard;

    //region Views
    private TextView mTextStatus;
    private TextView mTextCount;
    private ImageView mImagePhoto;
    private TextView mTextTitle;
    private ImageView mButtonMenu;
    private TextView mTextDescription;
    //endregion

    private ImageManager.GetImageTask mImagePopupPhotoGetTask;

    /**
     * Private so instances come only from createInstance, which looks up all the views.
     */
    private ListitemYardViewHolder(View itemView) {
        super(itemView);
    }

    public static ListitemYardViewHolder createInstance(ViewGroup parent, final Listener listener) {
        Context context = parent.getContext();
        // Inflated with attachToRoot false because RecyclerView attaches item views itself; the
        // parent only supplies layout params.
        View root = LayoutInflater.from(context).inflate(R.layout.listitem_yard, parent, false);
        final ListitemYardViewHolder viewHolder = new ListitemYardViewHolder(root);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onYardDetails(viewHolder.mYard);
            }
        });

        viewHolder.mImagePhoto = (ImageView) root.findViewById(R.id.imagePhoto);

        viewHolder.mButtonMenu = (ImageView) root.findViewById(R.id.buttonMenu);
        // Built once per holder, and the menu button's click only shows it, so the menu's items
        // and listener stay the same across rebinds.
        final PopupMenu popupMenu = new PopupMenu(context, viewHolder.mButtonMenu);
        popupMenu.inflate(R.menu.menu_listitem_yard);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Info, edit and delete each forward the bound yard and return true; unknown ids
                // return false, leaving the click unhandled.
                switch (item.getItemId()) {

                    case R.id.listitem_yard_menu_info: {
                        listener.onYardInfo(viewHolder.mYard);
                        return true;
                    }
                    case R.id.listitem_yard_menu_edit: {
                        listener.onYardEdit(viewHolder.mYard);
                        return true;
                    }
                    case R.id.listitem_yard_menu_delete: {
                        listener.onYardDelete(viewHolder.mYard);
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


        viewHolder.mTextStatus = (TextView) root.findViewById(R.id.textStatus);
        viewHolder.mTextCount = (TextView) root.findViewById(R.id.textCount);
        viewHolder.mTextTitle = (TextView) root.findViewById(R.id.textTitle);
        viewHolder.mTextDescription = (TextView) root.findViewById(R.id.textDescription);

        return viewHolder;
    }

    public void setItem(ItemYard yard) {
        mYard = yard;

        // The returned task is stored so the next setItem passes this photo request back in.
        mImagePopupPhotoGetTask = YardUtils.fillPhoto(yard, mImagePopupPhotoGetTask, mImagePhoto);
        YardUtils.fillTitle(yard, mTextTitle);
        YardUtils.fillDescription(yard, mTextDescription);
        YardUtils.fillStatus(yard, mTextStatus);
        YardUtils.fillObjectCount(yard, mTextCount);
    }

    public interface Listener {
        void onYardDetails(ItemYard yard);

        void onYardEdit(ItemYard yard);

        void onYardInfo(ItemYard yard);

        void onYardPdf(ItemYard yard);

        void onYardDelete(ItemYard yard);
    }
}
