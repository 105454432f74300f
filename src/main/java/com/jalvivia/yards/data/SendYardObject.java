/*
 * Collects the pending modifications of one yard object and flattens them into the server field
 * map. The first ModYardObject fixes the object id and action type. append adds later ones for the
 * same id, and copy makes a second instance that shares the list under another action type. toMap
 * takes the sub-class, territory and attribute list from the first modification and lets later
 * modifications overwrite attribute values in list order. The sended checks and markSended apply
 * to every collected modification.
 */
package com.jalvivia.yards.data;

import com.jalvivia.yards.data.database.ObjectId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SendYardObject {
    private static final String FIELD_APP_ID = "app_id";
    private static final String FIELD_POINT_STATIC = "point";
    private static final String FIELD_POINT_DYNAMIC = "raspolozhenie-obekta";

    private final ObjectId mYardObjectId;
    private List<ModYardObject> mModYardObjects = new ArrayList<>();
    private ActionType mActionType;

    public SendYardObject(ModYardObject modYardObject) {
        mYardObjectId = modYardObject.getYardObjectId();
        mModYardObjects.add(modYardObject);
        mActionType = modYardObject.getActionType();
    }

    /**
     * Shares the modification list object with the source instance rather than copying it.
     */
    public SendYardObject(SendYardObject sendYardObject, ActionType actionType) {
        mYardObjectId = sendYardObject.mYardObjectId;
        mModYardObjects = sendYardObject.mModYardObjects;
        mActionType = actionType;
    }

    public ObjectId getYardObjectId() {
        return mYardObjectId;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    /**
     * An empty list counts as sent; lists built by the first constructor hold at least one entry.
     */
    boolean isSended() {
        boolean sended = true;
        for (ModYardObject modYardObject : mModYardObjects) {
            if (!modYardObject.isSended()) {
                sended = false;
                break;
            }
        }
        return sended;
    }

    boolean isAllSended() {
        boolean sended = true;
        for (ModYardObject modYardObject : mModYardObjects) {
            if (!modYardObject.isAllSended()) {
                sended = false;
                break;
            }
        }
        return sended;
    }

    void markSended() {
        for (ModYardObject modYardObject : mModYardObjects) {
            modYardObject.markSended();
        }
    }

    public List<ModYardObject> getModYardObjects() {
        return Collections.unmodifiableList(mModYardObjects);
    }

    /**
     * Modifications with a different yard object id are ignored.
     */
    public void append(ModYardObject modYardObject) {
        try {
            if (mYardObjectId.equals(modYardObject.getYardObjectId())) {
                mModYardObjects.add(modYardObject);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    Map<String, Object> toMap(boolean sendAppId) {

        Map<String, Object> map = new HashMap<>();

        map.put("sub_class", mModYardObjects.get(0).getObjectType().getId());

        // The yard is linked only once it has a server id.
        String serverYardId = mModYardObjects.get(0).getYardId().getServerId();
        if (serverYardId != null) {
            map.put("territories", Collections.singletonList(serverYardId));
        }

        List<AttributeType> attr = mModYardObjects.get(0).getObjectType().getAttributes();
        for (AttributeType ytr : attr) {
            if (!(ytr instanceof Attribute.Photo)) {
                String fieldName = ytr.getFieldName();
                for (ModYardObject modYardObject : mModYardObjects) {
                    if (modYardObject.hasValue(fieldName)) {
                        // If this modification holds a null value, any value an earlier
                        // modification wrote is removed first.
                        if (modYardObject.isNullValue(fieldName) && map.containsKey(fieldName)) {
                            map.remove(fieldName);
                        }
                        try {
                            String value = modYardObject.getStringValue(fieldName);
                            // When the modification has no string value, the value of the yard
                            // object it was made from is sent instead, if there is one.
                            if (value == null && modYardObject.getOriginalYardObject() != null) {
                                value = modYardObject.getOriginalYardObject().getValue(fieldName);
                            }
                            if (value != null) {
                                ytr.writeServerValue(map, value);
                            }
                        } catch (JSONException ignore) {
                        }
                    }
                }
            }
        }
        // App ids are sent only for temporary ids, and only on request.
        if (sendAppId && mYardObjectId.isTemp()) {
            map.put(FIELD_APP_ID, mYardObjectId.getId());
        }
        return map;
    }

    public SendYardObject copy(ActionType actionType) {
        return new SendYardObject(this, actionType);
    }
}
