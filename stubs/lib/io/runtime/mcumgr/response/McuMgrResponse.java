// Stand-in for the mcumgr library (io.runtime.mcumgr), written from the app's calls; the real
// library is served by no registry here.
package io.runtime.mcumgr.response;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * A device answer. Subclasses declare the payload keys they read as public fields of the same
 * name; {@link #fill} copies the payload map into them.
 */
public class McuMgrResponse {
    /** Result code of the request; 0 is OK. */
    public int rc;

    /** The payload map as the device sent it. */
    public Map<String, Object> payload;

    /**
     * Copies each payload value into the public field of the same name, where the types fit.
     */
    public void fill(Map<String, Object> map) {
        this.payload = map;
        if (map == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                Field field = getClass().getField(entry.getKey());
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object value = entry.getValue();
                Class<?> type = field.getType();
                if (value instanceof Number && (type == int.class || type == Integer.class)) {
                    field.set(this, ((Number) value).intValue());
                } else if (value instanceof Number && (type == long.class || type == Long.class)) {
                    field.set(this, ((Number) value).longValue());
                } else if (value != null && type == String.class && !(value instanceof String)) {
                    field.set(this, value instanceof byte[] ? new String((byte[]) value) : value.toString());
                } else if (value == null || type.isInstance(value)) {
                    field.set(this, value);
                }
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
                // a key this response does not read
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{rc=" + rc + ", payload=" + payload + "}";
    }
}
