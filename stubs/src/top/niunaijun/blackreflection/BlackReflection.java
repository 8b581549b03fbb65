// Stand-in for the reflection helper the engine uses. A mirror is an interface that names the
// class it mirrors (@Mirrors); create() returns a proxy bound to a target object that reads field
// X for X(), writes it for _set_X(v), answers _check_X() with the field (null when the class has
// no such field) and calls a constructor for _new(...).
package top.niunaijun.blackreflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public final class BlackReflection {

    /** The class a mirror interface stands for. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Mirrors {
        String value();
    }

    private BlackReflection() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> mirror, Object target, boolean withException) {
        return (T) Proxy.newProxyInstance(mirror.getClassLoader(), new Class<?>[]{mirror}, (proxy, method, args) -> {
            try {
                String name = method.getName();
                Class<?> type = target != null ? target.getClass() : Class.forName(mirror.getAnnotation(Mirrors.class).value());
                if (name.equals("_new")) {
                    return newInstance(type, args == null ? new Object[0] : args);
                }
                if (name.startsWith("_check_")) {
                    return findField(type, name.substring(7));
                }
                if (name.startsWith("_set_")) {
                    Field field = findField(type, name.substring(5));
                    if (field == null) {
                        throw new NoSuchFieldException(name.substring(5));
                    }
                    field.set(target, args[0]);
                    return null;
                }
                Field field = findField(type, name);
                if (field == null) {
                    throw new NoSuchFieldException(name);
                }
                return field.get(target);
            } catch (Throwable error) {
                if (withException) {
                    throw error;
                }
                return null;
            }
        });
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static Object newInstance(Class<?> type, Object[] args) throws Exception {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            if (params.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                fits = args[i] == null ? !params[i].isPrimitive() : wrap(params[i]).isInstance(args[i]);
            }
            if (fits) {
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
        }
        throw new NoSuchMethodException(type.getName() + ".<init>");
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        return Object.class;
    }
}
