/*
 * Keeps an editable copy of a yard-linked object. Attribute edits go into a JSON overlay that
 * getValue reads before the base values, and the copy records whether it is new or built from an
 * existing object. isFilled returns a flag computed only by updateIsFilled, which checks each
 * mandatory editable attribute through isAttributeFilled. While the object is a draft every
 * attribute passes, so updateIsFilled has to be called after edits or draft changes to refresh the
 * flag.
 */
package com.jalvivia.yards.data;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, представляющий собой редактируемый вариант объекта земельного участка.
 * <p/>
 * Содержит версии более универсальных методов вроде {@link #getJsonValues()}, хранилище изменённых полей.
 * Может быть создан как пустой или создан наследованием от {@link ItemYardObject} с полной копией всех атрибутов.
 */
public class MutableYardObject extends ItemYardObject
{
    /**
     * Add or Edit, fixed at construction.
     */
    private final ActionType mActionType;
    private final ItemYardObject mOriginalYardObject;
    /**
     * Edited values by field name; JSONObject.NULL marks a cleared field.
     */
    private final JSONObject mModifiedJsonValues = new JSONObject();
    /**
     * Result of the last updateIsFilled call; true until the first check runs.
     */
    private boolean mIsFilled = true;
    private boolean mIsDraft = false;

    public MutableYardObject(ObjectType objectType)
    {
        super(objectType);
        mActionType = ActionType.Add;
        mOriginalYardObject = null;

        // Each attribute with a non-null default receives it at creation; the others stay unset.
        for (AttributeType attribute : objectType.getAttributes())
        {
            Object defaultValue = attribute.getDefault();
            if (defaultValue != null)
            {
                attribute.setValue(this, defaultValue);
            }
        }
    }

    /**
     * Клонирует связанный объект участка для дальнейшего редактирования.
     *
     * @param yardObject Источник для копии.
     */
    public MutableYardObject(ItemYardObject yardObject)
    {
        super(yardObject);
        mActionType = ActionType.Edit;
        mOriginalYardObject = yardObject;
        // Draft state is taken from the source. The overlay starts empty, so an Edit copy counts
        // as unmodified until setValue is called.
        mIsDraft = yardObject.isDraft();
    }

    /**
     * @return Был ли объект добавлен или изменён.
     */
    public boolean isModified()
    {
        // A new object always counts as modified.
        return mActionType == ActionType.Add || mModifiedJsonValues.length() > 0;
    }

    /**
     * Возвращает результат последней проверки ({@link #updateIsFilled()}).
     *
     * @return Корректно ли заполнены данные для связанного объекта?
     */
    @Override
    public boolean isFilled()
    {
        return mIsFilled;
    }

    /**
     * Заново проверяет данный связанный объект на корректность полей.
     */
    @Override
    public void updateIsFilled()
    {
        // File and web form attributes are skipped; the first mandatory attribute that fails sets
        // the flag to false and ends the check.
        for (AttributeType attribute : getEditableAttributes())
        {
            if (attribute instanceof Attribute.FileT || attribute instanceof Attribute.WebFormT || attribute instanceof Attribute.WebFormFieldT)
            {
                continue;
            }
            if (attribute.getMandatory() && !isAttributeFilled(attribute))
            {
                mIsFilled = false;
                return;
            }
        }
        mIsFilled = true;
    }

    public void setIsDraft(boolean isDraft)
    {
        mIsDraft = isDraft;
    }

    @Override
    public boolean isDraft()
    {
        return mIsDraft;
    }

    public boolean isNotDraft()
    {
        return !mIsDraft;
    }

    public boolean isAttributeFilled(final AttributeType attribute)
    {
        // Drafts pass every check, so updateIsFilled yields true for them.
        if (mIsDraft)
        {
            return true;
        }
        if (attribute.getMandatory())
        {
            if (attribute instanceof Attribute.Photo)
            {
                Attribute.Photo photo = (Attribute.Photo) attribute;
                List<ItemPicture> result = photo.getValue(this);
                return (result != null) && (result.size() != 0);
            }
            else if (attribute instanceof Attribute.Text)
            {
                Attribute.Text text = (Attribute.Text) attribute;
                String result = text.getValue(this);
                return (result != null) && (result.length() != 0);
            }
            else
            {
                return (attribute.getValue(this) != null);
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * @return Оригинальный объект, для которого производились изменения.
     */
    public ItemYardObject getOriginalYardObject()
    {
        return mOriginalYardObject;
    }

    @Override
    String getValue(String field)
    {
        try
        {
            // A stored JSON null returns null without falling back to the base value; on a read
            // error the base value is used.
            if (mModifiedJsonValues.has(field))
            {
                if (mModifiedJsonValues.isNull(field))
                {
                    return null;
                }
                return mModifiedJsonValues.getString(field);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return super.getValue(field);
    }

    void setValue(String field, String value)
    {
        try
        {
            // Null is stored as JSONObject.NULL so getValue keeps the field cleared.
            if (value != null)
            {
                mModifiedJsonValues.put(field, value);
            }
            else
            {
                mModifiedJsonValues.put(field, JSONObject.NULL);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONObject getJsonValues()
    {
        // Includes each attribute whose value, after edits are applied, is non-null.
        JSONObject object = new JSONObject();
        for (AttributeType attribute : getAttributes())
        {
            String strValue = getValue(attribute.getFieldName());
            if (strValue != null)
            {
                try
                {
                    object.put(attribute.getFieldName(), strValue);
                }
                catch (JSONException e)
                {
                    //Cannot happen.
                }
            }
        }
        return object;
    }

    public ActionType getActionType()
    {
        return mActionType;
    }

    @Override
    public String toString()
    {
        return "MutableYardObject{" +
                "mActionType=" + mActionType +
                ", mOriginalYardObject=" + mOriginalYardObject +
                ", mModifiedJsonValues=" + mModifiedJsonValues +
                ", mIsFilled=" + mIsFilled +
                '}';
    }
}
