/*
 * Wraps a yard in an editable layer that records changes without writing them into the yard it was
 * built from. Scalar properties, area and square live in their own fields. Attribute edits go into
 * a JSON overlay that getValue reads before the base values. Pictures and houses are kept as lists
 * of additions and deletions, which getPictures and getHouses merge with the base lists while
 * filtering deletions by id. isModified compares this state with the original yard, and
 * areAttributesFilled, isFilled and isAttributeFilled check whether mandatory data is present.
 */
package com.jalvivia.yards.data;

import com.jalvivia.yards.contract.YardContractDestination;
import com.jalvivia.yards.contract.YardContractType;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, представляющий собой редактируемый вариант объекта земельного участка.
 * <p/>
 * Содержит версии более универсальных методов вроде {@link #getJsonValues()}, методы для работы с фотографиями,
 * информация о добавленных/изменённых полях.
 * Может быть создан как пустой или создан наследованием от {@link ItemYard} с полной копией всех атрибутов.
 */
public class MutableYard extends ItemYard
{
    /**
     * Pictures added or removed during this edit session; getPictures merges them with the base
     * list instead of changing it.
     */
    private List<ItemPicture> mAddedPictures = new ArrayList<>();
    private List<ItemPicture> mDeletedPictures = new ArrayList<>();
    /**
     * Last list built by getPictures; addPicture and removePicture set it back to null.
     */
    private List<ItemPicture> mPicturesCache;
    /**
     * House additions and deletions of this session, merged with the base houses by getHouses.
     */
    private List<ItemHouse> mAddedHouses = new ArrayList<>();
    private List<ItemHouse> mDeletedHouses = new ArrayList<>();
    /**
     * Read-only merged house list; null means it is rebuilt on the next getHouses call.
     */
    private List<ItemHouse> mHousesCache;
    /**
     * Add for a new yard, Edit for one built from an existing yard; fixed at construction.
     */
    private final ActionType mActionType;
    private YardContractType mType;
    private YardContractDestination mDestination;
    private String mOktmo;
    /**
     * Overrides for area and square; null means no override, so getArea and getSquare fall back to
     * other sources.
     */
    private Geometry mArea;
    private Float mSquare;
    private String mName;
    /**
     * Rightholders keyed by integers; addRightholder picks the key for each new entry.
     */
    private Map<Integer, RightholderDTO> mRightholders;
    /**
     * Yard this edit started from, or null for a new yard; isModified compares against it.
     */
    private final ItemYard mOriginalYard;
    /**
     * Completion flag per class id, keyed by the id as a string, for example "42" -> true.
     */
    private final JSONObject mMutableCompleteValues;
    /**
     * Overlay of edited attribute values; a key holding JSONObject.NULL marks a cleared field, and
     * a missing key means the field is unchanged.
     */
    private JSONObject mModifiedJsonValues;

    /**
     * Создаёт дефолтное значение полей для участка, только с заданными классификаторами и наследованными значениями.
     *
     * @param territories  Рабочий список классификаторов.
     * @param dataScheme   Схема, из которой будет браться значение дефолтного класса.
     * @param globalClassId Необходимый идентификатор глобального класса.
     */
    public MutableYard(List<TerritoryClassifier> territories, DataScheme dataScheme, long globalClassId)
    {
        // A new yard has no original, so isModified reports true for it from the start.
        super(territories, dataScheme, globalClassId);
        mActionType = ActionType.Add;
        mOriginalYard = null;
        mMutableCompleteValues = new JSONObject();
        mRightholders = new HashMap<>();
        // The default contract type depends on the server version: DYNAMIC when the server uses
        // dynamic classes, YARD otherwise.
        if (TerritoryClassifier.SERVER_VERSION != TerritoryClassifier.ServerVersion.DYNAMIC_CLASSES)
        {
            mType = YardContractType.YARD;
        }
        else
        {
            mType = YardContractType.DYNAMIC;
        }
        mDestination = YardContractDestination.YARD;
        mOktmo = null;
        mName = null;
        mModifiedJsonValues = new JSONObject();
    }

    /**
     * Клонирует участок для дальнейшего редактирования.
     *
     * @param yard Источник для копии.
     */
    public MutableYard(ItemYard yard)
    {
        // Copy used to edit an existing yard; completion flags, rightholders and scalar properties
        // start equal to the source.
        super(yard);
        mActionType = ActionType.Edit;
        mOriginalYard = yard;
        mMutableCompleteValues = yard.getCompleteValues();
        // Copied into a new map, so adding or removing rightholders here leaves the source yard's
        // map untouched; the DTOs themselves are shared.
        mRightholders = new HashMap<>(yard.getRightholders());
        mType = yard.getType();
        mDestination = yard.getDestination();
        mOktmo = yard.getOktmo();
        mName = yard.getName();
        mModifiedJsonValues = new JSONObject();
    }

    /**
     * Создаёт пустые свойства участка от указанного глобального класса при наличии классификаторов.
     * <p/>
     * Включает в себя все возможные атрибуты - от локальных до глобальных.
     *
     * @param yard          Участок для наследования атрибутов.
     * @param territories   Рабочий список классификаторов.
     * @param dataScheme    Схема данных.
     * @param globalClassId Идентификатор глобального класса.
     */
    public MutableYard(ItemYard yard, List<TerritoryClassifier> territories, DataScheme dataScheme, long globalClassId)
    {
        // Attributes are built from the scheme and class instead of copied. Type, destination,
        // oktmo and name come from the given yard, while completion flags and rightholders start
        // empty.
        super(territories, dataScheme, globalClassId);
        mActionType = ActionType.Edit;
        mOriginalYard = yard;
        mMutableCompleteValues = new JSONObject();
        mRightholders = new HashMap<>();
        mType = yard.getType();
        mDestination = yard.getDestination();
        mOktmo = yard.getOktmo();
        mName = yard.getName();
        mModifiedJsonValues = new JSONObject();
    }

    /**
     * Создаёт у участка дефолтное поле, включая глобальный класс по умолчанию,
     * для заданного списка классификаторов. Всё остальное остаётся пустым.
     *
     * @param territories Указанный список.
     */
    public MutableYard(List<TerritoryClassifier> territories, long globalClassId)
    {
        // Same as the three-argument constructor, with no data scheme.
        this(territories, (DataScheme) null, globalClassId);
    }

    @Override
    public YardContractType getType()
    {
        return mType;
    }

    @Override
    public void setType(YardContractType type)
    {
        mType = type;
    }

    @Override
    public String getOktmo()
    {
        return mOktmo;
    }

    @Override
    public void setOktmo(String oktmo)
    {
        mOktmo = oktmo;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public void setName(String name)
    {
        mName = name;
    }

    @Override
    public YardContractDestination getDestination()
    {
        return mDestination;
    }

    @Override
    public void setDestination(YardContractDestination destination)
    {
        mDestination = destination;
    }

    /**
     * @return Тип действия над изменённым участком - добавление, либо редактирование.
     */
    public ActionType getActionType()
    {
        return mActionType;
    }

    /**
     * @return Оригинальный участок, если он имеется.
     */
    public ItemYard getOriginalYard()
    {
        return mOriginalYard;
    }

    @Override
    public Geometry getArea()
    {
        // Without an override, the value of an editable polygon attribute named "territory" is
        // used, the last one if several match; if that is null or absent, the base yard's area is
        // returned.
        if (mArea == null)
        {
            Geometry area = null;
            for (AttributeType attribute : getEditableAttributes())
            {
                if (attribute instanceof Attribute.Polygon && "territory".equals(attribute.getFieldName()))
                {
                    area = (Geometry) attribute.getValue(this);
                }
            }
            if (area != null)
            {
                return area;
            }
            return super.getArea();
        }
        return mArea;

    }

    /**
     * Returns only the value set through setArea, or null when none is set, without the fallbacks
     * of getArea.
     */
    public Geometry getAreaMod()
    {
        return mArea;
    }

    @Override
    public void setArea(Geometry area)
    {
        mArea = area;
    }

    @Override
    public Float getSquare()
    {
        // Falls back to the base square until setSquare gives a non-null value.
        if (mSquare == null)
        {
            return super.getSquare();
        }
        return mSquare;
    }

    /**
     * Returns the override only, or null when setSquare has not set one.
     */
    public Float getSquareMod()
    {
        return mSquare;
    }

    @Override
    public void setSquare(Float square)
    {
        mSquare = square;
    }

    @Override
    public JSONObject getCompleteValues()
    {
        try
        {
            // Round-trips through a string so the caller gets an independent copy and cannot
            // change the stored flags; on a parse error an empty object is returned.
            return new JSONObject(mMutableCompleteValues.toString());
        }
        catch (JSONException e)
        {
            return new JSONObject();
        }
    }

    /**
     * Returns the live overlay object, not a copy; any entry put into it is seen by getValue and
     * counts for isModified.
     */
    public JSONObject getModifiedJsonValues()
    {
        return mModifiedJsonValues;
    }

    @Override
    public boolean isComplete(long classId)
    {
        // An absent id or a non-boolean value reads as false.
        return mMutableCompleteValues.optBoolean(String.valueOf(classId), false);
    }

    public void setComplete(long classId, boolean complete)
    {
        try
        {
            // Overwrites any earlier flag for the same class id.
            mMutableCompleteValues.put(String.valueOf(classId), complete);
        }
        catch (JSONException e)
        {
            //Cannot happen.
        }
    }

    @Override
    public List<ItemPicture> getPictures()
    {
        synchronized (this)
        {
            // Rebuilt on every call from the base pictures plus this session's additions, so the
            // result reflects the latest changes.
            List<ItemPicture> pictures = new ArrayList<>();
            pictures.addAll(super.getPictures());
            // With no additions, the pictures held by the last editable attribute named "photo"
            // are appended instead.
            if (mAddedPictures.isEmpty())
            {
                Attribute.Photo photoAttr = null;
                for (AttributeType attribute : super.getEditableAttributes())
                {
                    if ("photo".equals(attribute.getFieldName()))
                    {
                        photoAttr = (Attribute.Photo) attribute;
                    }
                }
                if (photoAttr != null)
                {
                    pictures.addAll(photoAttr.getValue(this));
                }
                else
                {
                    pictures.addAll(mAddedPictures);
                }
            }
            else
            {
                pictures.addAll(mAddedPictures);
            }
            // Each picture is checked against the deleted pictures. The inner loop stops after
            // i.remove(), so two deleted entries with the same id remove the picture only once.
            for (Iterator<ItemPicture> i = pictures.iterator(); i.hasNext(); )
            {
                ItemPicture pic = i.next();
                for (ItemPicture deletePic : mDeletedPictures)
                {
                    if (pic.getId().equals(deletePic.getId()))
                    {
                        i.remove();
                        break;
                    }
                }
            }
            // Stored read-only so callers cannot change the cached list.
            mPicturesCache = Collections.unmodifiableList(pictures);
            return mPicturesCache;
        }
    }

    /**
     * Добавляет фотографию из готового объекта.
     *
     * @param picture Указанная фотография.
     */
    public void addPicture(ItemPicture picture)
    {
        synchronized (this)
        {
            // The cache is dropped so the next read includes the new picture.
            mAddedPictures.add(picture);
            mPicturesCache = null;
        }
    }

    /**
     * Удаляет фотографию.
     *
     * @param picture Указанная фотография.
     */
    public void removePicture(ItemPicture picture)
    {
        synchronized (this)
        {
            // A picture added in this session is dropped outright and its file on disk is deleted;
            // any other picture is recorded as deleted, so getPictures filters it out by id.
            if (mAddedPictures.contains(picture))
            {
                if (picture.getFilePath() != null)
                {
                    File image = new File(picture.getFilePath());
                    image.delete();
                }
                mAddedPictures.remove(picture);
            }
            else
            {
                mDeletedPictures.add(picture);
            }
            mPicturesCache = null;
        }
    }

    @Override
    public List<ItemHouse> getHouses()
    {
        synchronized (this)
        {
            // Built once and reused until addHouse or removeHouse drops the cache.
            if (mHousesCache == null)
            {
                List<ItemHouse> houses = new ArrayList<>();
                // Base houses come first, then additions; every house whose id appears among the
                // deletions is then dropped.
                houses.addAll(super.getHouses());
                houses.addAll(mAddedHouses);
                for (Iterator<ItemHouse> i = houses.iterator(); i.hasNext(); )
                {
                    ItemHouse house = i.next();
                    for (ItemHouse deleteHouse : mDeletedHouses)
                    {
                        // Same removal by id as for pictures. The loop stops after the first match,
                        // so two deleted entries with the same id remove the house only once.
                        if (house.getId().equals(deleteHouse.getId()))
                        {
                            i.remove();
                            break;
                        }
                    }
                }
                mHousesCache = Collections.unmodifiableList(houses);
            }
            return mHousesCache;
        }
    }

    /**
     * Добавляет здание из готового объекта.
     *
     * @param house Указанное здание.
     */
    public void addHouse(ItemHouse house)
    {
        synchronized (this)
        {
            // A house whose id already belongs to a base house is ignored, so re-adding an
            // original house creates no duplicate.
            for (ItemHouse h : super.getHouses())
            {
                if (h.getId().equals(house.getId()))
                {
                    return;
                }
            }
            mAddedHouses.add(house);
            mHousesCache = null;
        }
    }

    /**
     * Удаляет здание.
     *
     * @param house Указанное здание.
     */
    public void removeHouse(ItemHouse house)
    {
        synchronized (this)
        {
            // Recorded even for a house added in this session; getHouses filters the combined base
            // and added list by id.
            mDeletedHouses.add(house);
            mHousesCache = null;
        }
    }

    /**
     * @return Провел ли пользователь хоть какую-то редактуру участка.
     * Если редактируемый участок не сохранен, это значение всегда true.
     */
    public boolean isModified()
    {
        // Checks stop at the first difference found; a yard without an original always counts as
        // modified.
        if (mOriginalYard == null)
        {
            return true;
        }
        else if (mArea != null || mSquare != null)
        {
            return true;
        }
        else if (!mMutableCompleteValues.toString().equals(super.getCompleteValues().toString()))
        {
            return true;
        }
        else if (mAddedPictures.size() > 0)
        {
            return true;
        }
        else if (mDeletedPictures.size() > 0)
        {
            return true;
        }
        else if (mAddedHouses.size() > 0)
        {
            return true;
        }
        else if (mDeletedHouses.size() > 0)
        {
            return true;
        }
        else if (mRightholders.size() != mOriginalYard.getRightholders().size())
        {
            return true;
        }
        else
        {
            for (Integer key : mRightholders.keySet())
            {
                if (!mRightholders.get(key).equals(mOriginalYard.getRightholders().get(key)))
                {
                    return true;
                }
            }
        }
        if (mType != mOriginalYard.getType())
        {
            return true;
        }
        if (mDestination != mOriginalYard.getDestination())
        {
            return true;
        }
        if (mOktmo != mOriginalYard.getOktmo())
        {
            return true;
        }
        if (mName != mOriginalYard.getName())
        {
            return true;
        }
        // Finally, any entry in the overlay counts as a change, whatever its value.
        return mModifiedJsonValues.length() > 0;
    }

    public boolean areAttributesFilled()
    {
        // Returns false at the first mandatory attribute that isAttributeFilled rejects; file and
        // web form attributes are skipped.
        for (AttributeType attribute : getEditableAttributes())
        {
            if (attribute instanceof Attribute.FileT || attribute instanceof Attribute.WebFormT || attribute instanceof Attribute.WebFormFieldT)
            {
                continue;
            }
            if (attribute.getMandatory() && !isAttributeFilled(attribute))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<Integer, RightholderDTO> getRightholders()
    {
        return mRightholders;
    }

    /**
     * Example: keys {1, 3} give the new entry key 4; an empty map starts at key 1.
     */
    public void addRightholder(RightholderDTO rightholder)
    {
        // The key is the largest key + 1, so after a removal it collides with no existing one.
        mRightholders.put(mRightholders.isEmpty() ? 1 : Collections.max(mRightholders.keySet()) + 1, rightholder);
    }

    /**
     * Removes the first entry, in the map's iteration order, whose DTO equals the given one and
     * returns its key, or -1 when none matches; keys of the other entries stay unchanged.
     */
    public int removeRightholder(RightholderDTO rightholder)
    {
        Integer removeKey = null;
        for (Integer key : mRightholders.keySet())
        {
            if (mRightholders.get(key).equals(rightholder))
            {
                removeKey = key;
                break;
            }
        }
        if (removeKey != null)
        {
            mRightholders.remove(removeKey);
            return removeKey;
        }
        return -1;
    }

    /**
     * Puts the new DTO under the key of the first entry equal to the old one, so the key is kept;
     * does nothing when no entry matches.
     */
    public void replaceRightholder(RightholderDTO oldRightholder, RightholderDTO rightholderDTO)
    {
        Integer replaceKey = null;
        for (Integer key : mRightholders.keySet())
        {
            if (mRightholders.get(key).equals(oldRightholder))
            {
                replaceKey = key;
                break;
            }
        }
        if (replaceKey != null)
        {
            mRightholders.put(replaceKey, rightholderDTO);
        }
    }

    /**
     * Заданы ли территория, площадь, фотографии и здания.
     */
    public boolean isFilled()
    {
        // Each call rebuilds the picture list through getPictures and may rebuild the house list.
        return getArea() != null && getSquare() != null && getPictures().size() != 0
                && getHouses().size() != 0;
    }

    /**
     * Non-mandatory attributes always pass. A mandatory photo attribute needs a non-empty list,
     * mandatory text needs a non-empty string, and any other type only needs a non-null value.
     */
    public boolean isAttributeFilled(final AttributeType attribute)
    {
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
     * @return Список добавленных к участку фотографий.
     */
    List<ItemPicture> getAddedPictures()
    {
        // Read-only views of the session lists; they reflect later additions and deletions.
        return Collections.unmodifiableList(mAddedPictures);
    }

    /**
     * @return Список удалённых из участка фотографий.
     */
    List<ItemPicture> getDeletedPictures()
    {
        return Collections.unmodifiableList(mDeletedPictures);
    }

    @Override
    String getValue(String field)
    {
        try
        {
            // Edited values take precedence over the base yard; a stored JSON null returns null
            // without falling back, so a cleared field stays cleared.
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
            // On a read error the base value is returned.
            e.printStackTrace();
        }
        return super.getValue(field);
    }

    void setValue(String field, String value)
    {
        try
        {
            // Null is stored as JSONObject.NULL instead of removing the key, so getValue can tell
            // a cleared field from an untouched one.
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

    protected JSONObject getJsonValues()
    {
        // Collects every attribute, not only editable ones, through getValue, so edits replace
        // base values; attributes whose value is null, cleared ones included, are left out.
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

    @Override
    protected long getClassId()
    {
        return super.getClassId();
    }
}
