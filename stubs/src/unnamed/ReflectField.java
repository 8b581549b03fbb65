// Stand-in for the engine's field reflection helper: of(type) with a target object, field(name)
// to read or write that field on it.
package unnamed;

import java.lang.reflect.Field;

public class ReflectField {
    private final Class<?> type;
    public Object target;

    private ReflectField(Class<?> type) {
        this.type = type;
    }

    public static ReflectField of(Class<?> type) {
        return new ReflectField(type);
    }

    public Object read(Object object) {
        return object;
    }

    public FieldRef field(String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return new FieldRef(field, target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** One field bound to a target object. */
    public static class FieldRef {
        private final Field field;
        public final Object target;

        FieldRef(Field field, Object target) {
            this.field = field;
            this.target = target;
        }

        public Object get() throws IllegalAccessException {
            return field.get(target);
        }

        public void set(Object object, Object value) throws IllegalAccessException {
            field.set(object, value);
        }
    }
}
