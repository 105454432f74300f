/*
 * Represents an item id that is either a server id or a locally generated temporary id, and
 * resolves temporary ids to server ids through static maps, one per type. The maps are filled once
 * from the database, asynchronously, when the class loads, and they grow through addIdMapping,
 * which also stores each new pair. getServerId checks the maps on every call, and equals compares
 * resolved server ids, so a temporary id and the server id it maps to count as equal once the
 * mapping exists.
 */
package com.jalvivia.yards.data.database;

import com.jalvivia.yards.data.DbItemIdMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Identifier of an item: either a server id or a temporary id mapped to one.
 */
public class ObjectId {

    private static final String TEMP_ID_PREFIX = "temp_";

    /**
     * Maps temporary id to server id, one map per Type; the maps are shared by every instance and
     * read on each getServerId call.
     */
    private static final Map<String, String> mMapYards = new HashMap<>();
    private static final Map<String, String> mMapYardObjects = new HashMap<>();
    private static final Map<String, String> mMapPictures = new HashMap<>();

    static {
        reloadFromDatabase();
    }

    /**
     * Clears the maps first and fills them only when the database callback runs, so until then a
     * temporary id resolves to null; mappings of any other type are ignored.
     */
    private static void reloadFromDatabase() {
        mMapYards.clear();
        mMapYardObjects.clear();
        mMapPictures.clear();
        Database.getInstance().getObjectIdMappingAsync(new Database.Consumer<List<DbItemIdMapping>>() {
            @Override
            public void consume(List<DbItemIdMapping> element) {
                for (DbItemIdMapping m : element) {
                    if (m.mType == Type.Yard) {
                        mMapYards.put(m.mTempItemId, m.mItemId);
                    } else if (m.mType == Type.YardObject) {
                        mMapYardObjects.put(m.mTempItemId, m.mItemId);
                    } else if (m.mType == Type.Picture) {
                        mMapPictures.put(m.mTempItemId, m.mItemId);
                    }
                }
            }
        });
    }

    /**
     * Ids without the temporary prefix are ignored; otherwise the in-memory map changes at once,
     * and the database write runs asynchronously with its result discarded.
     */
    static void addIdMapping(ObjectId.Type type, String tempId, String serverId) {
        if (isTempIdString(tempId)) {
            if (type == ObjectId.Type.Yard) {
                mMapYards.put(tempId, serverId);
            } else if (type == ObjectId.Type.YardObject) {
                mMapYardObjects.put(tempId, serverId);
            } else if (type == Type.Picture) {
                mMapPictures.put(tempId, serverId);
            }

            Database.getInstance().addObjectIdMappingAsync(type, tempId, serverId, new Database.Consumer<Boolean>() {
                @Override
                public void consume(Boolean element) {

                }
            });
        }
    }

    /**
     * A null id throws NullPointerException here, so the constructors and addIdMapping need
     * non-null ids.
     */
    private static boolean isTempIdString(String id) {
        return id.startsWith(TEMP_ID_PREFIX);
    }

    public enum Type {
        Yard,
        YardObject,
        Picture
    }

    private Type mType;

    private String mId;
    /**
     * Set once at construction from the prefix, so an id stays temporary even after a server id is
     * mapped for it.
     */
    private boolean mIsTemp;


    private ObjectId(Type type) {
        mType = type;
        // Produces "temp_" followed by a random UUID string.
        mId = TEMP_ID_PREFIX + UUID.randomUUID().toString();
        mIsTemp = true;
    }

    public ObjectId(Type type, String id) {
        mType = type;
        mId = id;
        mIsTemp = isTempIdString(id);
    }

    /**
     * For a temporary id this is null until a mapping is known; a non-temporary id is returned
     * unchanged, whatever its type.
     */
    public String getServerId() {
        if (mIsTemp) {
            if (mType == Type.Yard) {
                return mMapYards.get(mId);
            } else if (mType == Type.YardObject) {
                return mMapYardObjects.get(mId);
            } else if (mType == Type.Picture) {
                return mMapPictures.get(mId);
            } else {
                return null;
            }
        } else {
            return mId;
        }
    }

    /**
     * Drops ids that have no server id yet, so the result can be smaller than the input; a null
     * input gives null.
     */
    static Set<String> getServerIds(Set<ObjectId> ids) {
        if (ids == null) return null;
        Set<String> serverIds = new HashSet<>();
        for (ObjectId id : ids) {
            String serverId = id.getServerId();
            if (serverId != null) {
                serverIds.add(serverId);
            }
        }
        return serverIds;
    }

    /**
     * Keeps the raw ids, temporary or not, so fromIdStrings can rebuild the same ObjectIds.
     */
    static Set<String> getIdStrings(Set<ObjectId> ids) {
        if (ids == null) return null;
        Set<String> idStrings = new HashSet<>();
        for (ObjectId id : ids) {
            idStrings.add(id.toString());
        }
        return idStrings;
    }

    public static Set<ObjectId> fromIdStrings(ObjectId.Type type, Set<String> ids) {
        if (ids == null) return null;
        Set<ObjectId> idsFromStrings = new HashSet<>();
        for (String idString : ids) {
            idsFromStrings.add(ObjectId.fromString(type, idString));
        }
        return idsFromStrings;
    }

    public boolean isTemp() {
        return mIsTemp;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mId;
    }

    /**
     * Returns the same value for every id, so a temporary id and its server id agree; the hash
     * does not change once a mapping is added, so ObjectIds already stored in hash sets or maps
     * are still found.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectId) {
            ObjectId another = (ObjectId) o;
            String serverId = getServerId();
            String anotherServerId = another.getServerId();
            // Type is not compared. Two unmapped ids match only by their raw strings, a mapped id
            // and an unmapped one never match, and two mapped ids match by server id.
            if (serverId == null && anotherServerId == null) {
                return this.toString().equals(another.toString());
            } else if (serverId == null || anotherServerId == null) {
                return false;
            } else {
                return serverId.equals(anotherServerId);
            }
        }
        return false;
    }

    public static ObjectId generate(ObjectId.Type type) {
        return new ObjectId(type);
    }

    public static ObjectId fromString(ObjectId.Type type, String id) {
        return new ObjectId(type, id);
    }

    /**
     * Unlike fromIdStrings, a null list gives an empty set; equal ids, such as a temporary id and
     * its mapped server id, collapse into one element.
     */
    public static Set<ObjectId> fromStringList(ObjectId.Type type, List<String> ids) {
        Set<ObjectId> list = new HashSet<>();
        if (ids != null) {
            for (String id : ids) {
                list.add(new ObjectId(type, id));
            }
        }
        return list;
    }

    public static List<String> toStringList(Collection<ObjectId> ids) {
        List<String> list = new ArrayList<>();
        if (ids != null) {
            for (ObjectId id : ids) {
                list.add(id.toString());
            }
        }
        return list;
    }
}
