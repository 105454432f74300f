/*
 * Gathers the pending modifications of one yard into a single send unit and turns them into the
 * field map sent to the server. The first ModYard fixes the yard id, class id and action type.
 * append adds later modifications for the same yard, and the copy constructor shares that list
 * under a new action type. The constructor also computes a completeness flag from the stored
 * per-category JSON. toMap merges the modifications in list order, then looks up the class
 * metadata to add the type name and attribute values.
 */
package com.jalvivia.yards.data;

import android.util.Log;

import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendYard {

    private static final String FIELD_APP_ID = "app_id";
    private static final String FIELD_RIGHTHOLDERS = "rightholder";
    private static final String FIELD_DESTINATION = "naznachenie";
    private static final String FIELD_OKTMO = "oktmo";
    private static final String FIELD_NAME = "naimenovanie-territorii";
    private static final String FIELD_TYPE = "tip-territorii";

    private final long mClassId;
    private final ObjectId mYardId;
    private List<ModYard> mModYards = new ArrayList<>();
    private ActionType mActionType;
    /**
     * Null when no stored JSON for this yard could be parsed; toMap then leaves out the complete
     * field.
     */
    private Boolean mComplete;

    public SendYard(ModYard modYard, List<DbItemYardInternal> dbItemCategory, DataScheme dataScheme) {
        Log.i("SendYard", "modYard$$getActionType :: () -> " + modYard.getActionType());
        mClassId = modYard.getClassId();
        mYardId = modYard.getYardId();
        mModYards.add(modYard);
        mActionType = modYard.getActionType();
        JSONObject jsonObject = null;
        // Scans every entry, so if several match the yard id the last parseable JSON wins. Text
        // that cannot be parsed is skipped.
        for (DbItemYardInternal dbItem : dbItemCategory) {
            if (dbItem.mYardId.equals(mYardId)) {
                try {
                    jsonObject = new JSONObject(dbItem.mCompleteString);
                } catch (JSONException ignored) {
                }
            }
        }
        if (jsonObject != null) {
            boolean filled = true;
            for (DataScheme.Category category : dataScheme.getCategories()) {
                // Keys are category ids as strings, and a missing key or false value for any
                // scheme category makes the yard incomplete. Example: categories 1 and 2 with
                // {"1":true} give false. With no categories, filled stays true.
                if (jsonObject.optBoolean("" + category.getId(), false) == false) {
                    filled = false;
                    break;
                }
            }
            mComplete = filled;
        }
    }

    /**
     * The new instance shares the same modification list object, so appends to either are visible
     * in both.
     */
    public SendYard(SendYard sendYard, ActionType actionType) {
        mYardId = sendYard.mYardId;
        mModYards = sendYard.mModYards;
        mActionType = actionType;
        mComplete = sendYard.mComplete;
        mClassId = sendYard.mClassId;
    }

    public long getClassId() {
        return mClassId;
    }

    public ObjectId getYardId() {
        return mYardId;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    /**
     * True when every modification is sent; an empty list gives true.
     */
    boolean isSended() {
        boolean sended = true;
        for (ModYard modYard : mModYards) {
            if (!modYard.isSended()) {
                sended = false;
                break;
            }
        }
        return sended;
    }
    
    boolean isAllSended(TerritoryClassifier.Metadata metadata) {
        boolean sended = true;
        for (ModYard modYard : mModYards) {
            if (!modYard.isAllSended(metadata)) {
                sended = false;
                break;
            }
        }
        return sended;
    }

    void markSended() {
        for (ModYard modYard : mModYards) {
            modYard.markSended();
        }
    }

    public List<ModYard> getModYards() {
        return Collections.unmodifiableList(mModYards);
    }

    /**
     * Modifications for another yard id are dropped silently.
     */
    public void append(ModYard modYard) {
        try {
            Log.i("SendYard", "append -> " + mYardId.equals(modYard.getYardId()) + ";");
            if (mYardId.equals(modYard.getYardId())) {
                mModYards.add(modYard);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Later modifications override earlier ones for territory, square, houses and attribute
     * values, since each writes the same key again.
     */
    Map<String, Object> toMap(boolean sendAppId) {
        Map<String, Object> map = new HashMap<>();

        long timeStamp = 0;
        for (ModYard modYardObject: mModYards) {
            if(modYardObject.getModArea() != null) {
                try {
                    map.put("territory", modYardObject.getModArea().toMap());
                } catch(DataException e) {
                }
            }
            if(modYardObject.getModSquare() != null) {
                map.put("square", modYardObject.getModSquare());
            }

            map.put("houses", modYardObject.getNewHousesIds());
            // only the newest modification supplies rightholders, destination, OKTMO and name
            if(timeStamp < modYardObject.getCreateTime()) {
                timeStamp = modYardObject.getCreateTime();
                Map<String, Object> rightholdersmap = new HashMap<>();
                for (Integer key : modYardObject.getRightholders().keySet()) {
                    rightholdersmap.put(
                            String.valueOf(key),
                            modYardObject.getRightholders().get(key).toQueryMap()
                    );
                }
                map.put(FIELD_RIGHTHOLDERS, rightholdersmap);
                map.put(FIELD_DESTINATION, modYardObject.getDestination().getServerValue());
                if (modYardObject.getOktmo() != null) {
                    map.put(FIELD_OKTMO, modYardObject.getOktmo());
                }
                if (modYardObject.getName() != null) {
                    map.put(FIELD_NAME, modYardObject.getName());
                }
            }
        }
        if (mComplete != null) {
            map.put("complete", mComplete);
        }

        // Only temporary ids are sent as app_id, and only when the caller asks for it.
        if(mYardId.isTemp() && sendAppId) {
            map.put(FIELD_APP_ID, mYardId.getId());
        }

        List<TerritoryClassifier> territorySchemeSync = Database.getInstance().getTerritorySchemeSync();

        // Taken from the first modification, which throws IndexOutOfBoundsException if the list is
        // empty.
        long classId = mModYards.get(0).getClassId();

        try {
            TerritoryClassifier.Metadata metadata;

            // A static server version setting decides where the class is looked up: in the synced
            // territory schemes or in the built-in default class list.
            if (TerritoryClassifier.SERVER_VERSION == TerritoryClassifier.ServerVersion.DYNAMIC_CLASSES) {
                metadata = TerritoryClassifier.Contract.findById(territorySchemeSync, classId);
            } else {
                metadata = TerritoryClassifier.Contract.findById(TerritoryClassifier.getClassListDefault(), classId);
            }

            // Without metadata the map is returned without the type name or attribute values.
            if (metadata == null) {
                return map;
            }

            map.put(FIELD_TYPE, metadata.getClassName());

            List<AttributeType> attributes = metadata.getAttributes();
            for (AttributeType attr: attributes) {
                if(!(attr instanceof Attribute.Photo)) {
                    String fieldName = attr.getFieldName();
                    for (ModYard modYardObject: mModYards) {
                        if(modYardObject.hasValue(fieldName)) {
                            // A value cleared to null in a later modification removes what an
                            // earlier one wrote, before any new value is written.
                            if(modYardObject.isNullValue(fieldName) && map.containsKey(fieldName)) {
                                map.remove(fieldName);
                            }
                            try {
                                String value = modYardObject.getStringValue(fieldName);
                                if(value != null) {
                                    attr.writeServerValue(map, value);
                                }
                            } catch(Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return map;
    }

    public SendYard copy(ActionType actionType) {
        return new SendYard(this, actionType);
    }
}
