/*
 * Binds one history entry to a list row. createInstance inflates the row layout and caches its
 * three TextViews, and setItem must be called afterwards to fill them. setItem branches on the
 * entry's runtime type (ModHouse, ModYard or ModYardObject). Each branch sets the title, the
 * formatted creation time, and a description made of fixed labels chosen by which change fields
 * the entry carries. An object of any other type leaves all three views holding whatever a
 * recycled row last showed.
 */
package com.jalvivia.yards.ui.main.history;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ActionType;
import com.jalvivia.yards.data.DataUtils;
import com.jalvivia.yards.data.ModHouse;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.ModYardObject;
import com.jalvivia.yards.ui.utils.UiUtils;

class ListitemHistoryViewHolder extends RecyclerView.ViewHolder
{
    /**
     * Filled only by createInstance; setItem dereferences them, so a holder must come from that
     * factory.
     */
    private TextView mTextTitle;
    private TextView mTextDescription;
    private TextView mTextDate;

    /**
     * Private so that every holder is built through createInstance, which assigns the cached
     * views.
     */
    private ListitemHistoryViewHolder(View view)
    {
        super(view);
    }

    public static ListitemHistoryViewHolder createInstance(ViewGroup parent)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_history, parent, false);
        ListitemHistoryViewHolder viewHolder = new ListitemHistoryViewHolder(view);
        viewHolder.mTextTitle = (TextView)view.findViewById(R.id.textTitle);
        viewHolder.mTextDescription = (TextView)view.findViewById(R.id.textDescription);
        viewHolder.mTextDate = (TextView)view.findViewById(R.id.textDate);
        return viewHolder;
    }

    public void setItem(Object item)
    {
        if (item instanceof ModHouse)
        {
            ModHouse modHouse = (ModHouse)item;
            mTextTitle.setText(modHouse.getTitle());
            mTextDate.setText(UiUtils.getDatetimeAsString(modHouse.getCreateTime()));

            // Labels are joined one per line: the length check adds a newline only before the
            // second and later labels, so point and complete both set gives two lines and no
            // leading break.
            StringBuilder sb = new StringBuilder();

            if (modHouse.getModPoint() != null)
            {
                if (sb.length() > 0) sb.append("\n");
                sb.append("Изменение местоположения");
            }

            if (modHouse.getModComplete() != null)
            {
                if (sb.length() > 0) sb.append("\n");
                sb.append("Изменение статуса");
            }

            // If neither field is set, the description becomes an empty string and does not keep
            // the old text.
            mTextDescription.setText(sb.toString());
        }
        else if (item instanceof ModYard)
        {
            ModYard modYard = (ModYard)item;
            mTextTitle.setText(modYard.getTitle());
            mTextDate.setText(UiUtils.getDatetimeAsString(modYard.getCreateTime()));

            // Add and Delete show a single fixed label. An action type outside the three checked
            // leaves the description untouched, so it keeps the recycled row's text.
            if (modYard.getActionType() == ActionType.Add)
            {
                mTextDescription.setText("Добавление двора");
            }
            else if (modYard.getActionType() == ActionType.Delete)
            {
                mTextDescription.setText("Удаление двора");
            }
            else if (modYard.getActionType() == ActionType.Edit)
            {
                StringBuilder sb = new StringBuilder();

                // Pictures are compared between the old and new lists, and any non-empty result
                // adds its label, so adding and removing photos gives two lines.
                if (DataUtils.getAddedPictures(modYard.getOldPictures(), modYard.getNewPictures()).size() > 0)
                {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append("Добавление фото");
                }

                if (DataUtils.getDeletedPictures(modYard.getOldPictures(), modYard.getNewPictures()).size() > 0)
                {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append("Удаление фото");
                }

                // Either added or removed house ids produce the same single label, so both
                // together still give one line.
                if (DataUtils.getAddedIds(modYard.getOldHousesIds(), modYard.getNewHousesIds()).size() > 0 ||
                    DataUtils.getDeletedIds(modYard.getOldHousesIds(), modYard.getNewHousesIds()).size() > 0)
                {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append("Изменение домов");
                }

                if (modYard.getModArea() != null)
                {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append("Изменение области двора");
                }

                if (modYard.getModSquare() != null)
                {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append("Изменение площади двора");
                }

                // An Edit with none of the five checks true shows an empty description.
                mTextDescription.setText(sb.toString());
            }
        }
        else if (item instanceof ModYardObject)
        {
            ModYardObject modYardObject = (ModYardObject)item;
            mTextTitle.setText(modYardObject.getTitle());
            mTextDate.setText(UiUtils.getDatetimeAsString(modYardObject.getCreateTime()));

            // Only one action branch can run, so the description is at most one label followed by
            // the object type's title.
            StringBuilder sb = new StringBuilder();

            if (modYardObject.getActionType() == ActionType.Add)
            {
                if (sb.length() > 0) sb.append("\n");
                sb.append("Добавление объекта: ");
                // getObjectType() is dereferenced with no check, so an Add, Delete or Edit entry
                // without an object type fails here.
                sb.append(modYardObject.getObjectType().getTitle());
            }
            else if (modYardObject.getActionType() == ActionType.Delete)
            {
                if (sb.length() > 0) sb.append("\n");
                sb.append("Удаление объекта: ");
                sb.append(modYardObject.getObjectType().getTitle());
            }
            else if (modYardObject.getActionType() == ActionType.Edit)
            {
                if (sb.length() > 0) sb.append("\n");
                sb.append("Изменение объекта: ");
                sb.append(modYardObject.getObjectType().getTitle());
            }

            mTextDescription.setText(sb.toString());
        }
    }
}
