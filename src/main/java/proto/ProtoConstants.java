/*
 * Builds immutable ValueSet snapshots from an indexed slot array. Callers fill slots with the
 * setters and then call build, which copies the array so later sets do not change sets already
 * built. DEFAULT_BRIDGE answers every call with null and exposes an empty set.
 */
package proto;

import com.bykv.vk.openvk.api.proto.Bridge;
import com.bykv.vk.openvk.api.proto.ValueSet;

/**
 * Builds the value sets the event bridges pass: create(n), set each slot, build().
 */
public class ProtoConstants {
    public static final ValueSet DEFAULT_VALUE_SET = new ProtoConstants(0).build();

    public static final Bridge DEFAULT_BRIDGE = new Bridge() {
        @Override
        public <T> T call(int type, ValueSet valueSet, Class<T> returnClass) {
            return null;
        }

        @Override
        public ValueSet values() {
            return DEFAULT_VALUE_SET;
        }
    };

    private final Object[] slots;

    private ProtoConstants(int size) {
        slots = new Object[size];
    }

    public static ProtoConstants create(int size) {
        return new ProtoConstants(size);
    }

    public void setBoolean(int index, boolean value) {
        // The setters do no bounds check; an index outside 0 to size-1 throws
        // ArrayIndexOutOfBoundsException.
        slots[index] = value;
    }

    public void setInt(int index, int value) {
        slots[index] = value;
    }

    public void setString(int index, String value) {
        slots[index] = value;
    }

    public void setObject(int index, Object value) {
        slots[index] = value;
    }

    public ValueSet build() {
        final Object[] values = slots.clone();
        return new ValueSet() {
            private Object get(int index) {
                // Out-of-range indexes read as null, so the typed getters fall back to false, 0 or
                // null.
                return index >= 0 && index < values.length ? values[index] : null;
            }

            @Override
            public boolean booleanValue(int index) {
                return Boolean.TRUE.equals(get(index));
            }

            @Override
            public int intValue(int index) {
                Object o = get(index);
                // Only a boxed Integer counts; a Long or a String in the slot reads as 0.
                return o instanceof Integer ? (Integer) o : 0;
            }

            @Override
            public <T> T objectValue(int index, Class<T> type) {
                Object o = get(index);
                // Returns null instead of throwing when the slot holds another type.
                return type.isInstance(o) ? type.cast(o) : null;
            }
        };
    }
}
