// Stand-in for Minecraft's SynchedEntityData: an entity's synched values, by accessor id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/**
 * Ids are numbered per class hierarchy as in the game: a class's first id follows the last id defined by its nearest
 * superclass that defined any. Values must be defined (Builder.define) before get/set.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final SyncedDataHolder holder;
    private final Object[] values;

    private SynchedEntityData(SyncedDataHolder holder, Object[] values) {
        this.holder = holder;
        this.values = values;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID_BY_CLASS) {
            int id = 0;
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                Integer last = LAST_ID_BY_CLASS.get(c);
                if (last != null) {
                    id = last + 1;
                    break;
                }
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            LAST_ID_BY_CLASS.put(clazz, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) values[checkDefined(accessor)];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        int id = checkDefined(accessor);
        if (value == null) throw new IllegalArgumentException("Null value for data value id " + id);
        // Minecraft's set marks a changed value dirty and calls the holder's onSyncedDataUpdated;
        // this stub only stores the value.
        values[id] = value;
    }

    private int checkDefined(EntityDataAccessor<?> accessor) {
        int id = accessor.id();
        if (id >= values.length || values[id] == null) {
            throw new IllegalArgumentException("Data value id " + id + " is not defined for " + holder.getClass().getName());
        }
        return id;
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, Object> defined = new HashMap<>();

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (value == null) throw new IllegalArgumentException("Null default for data value id " + accessor.id());
            if (defined.putIfAbsent(accessor.id(), value) != null) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            return this;
        }

        public SynchedEntityData build() {
            int size = defined.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            // Undefined ids stay null here, so get and set reject them later; Minecraft's build
            // throws at once if any id is left undefined.
            Object[] values = new Object[size];
            defined.forEach((id, value) -> values[id] = value);
            return new SynchedEntityData(holder, values);
        }
    }
}
