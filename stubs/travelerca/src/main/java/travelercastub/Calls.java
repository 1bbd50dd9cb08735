/*
 * Stand-in for the native library travelerca (libtravelerca.so): how the library reaches the
 * product's objects. The library calls back the objects the product hands it (DominoDBInfo,
 * ModDocContainer, DCADocument, ...) and makes some of the product's classes (NativeMemory); this
 * Java side is compiled without the product, so it finds those members by name at run time, in
 * the class loader that loaded it (the one of dca.access.NativeAccess).
 */
package travelercastub;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class Calls {

    private Calls() {
    }

    /** A class of the product, by name. */
    static Class<?> type(String className) {
        try {
            return Class.forName(className, true, Calls.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The product class " + className + " is not on the class path", e);
        }
    }

    /** Calls the public method of that name whose parameters take the arguments. */
    static Object call(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    /** Calls the public static method of that name whose parameters take the arguments. */
    static Object callStatic(String className, String name, Object... args) {
        return invoke(type(className), null, name, args);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && (null == target) == Modifier.isStatic(m.getModifiers())
                    && takes(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(target, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw Calls.<RuntimeException>rethrow(e.getCause());
                }
            }
        }
        throw new IllegalStateException("No method " + c.getName() + "." + name + " for " + args.length + " arguments");
    }

    /** Makes an object of a product class with the public constructor that takes the arguments. */
    static Object make(String className, Object... args) {
        for (Constructor<?> k : type(className).getConstructors()) {
            if (takes(k.getParameterTypes(), args)) {
                try {
                    return k.newInstance(args);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw Calls.<RuntimeException>rethrow(e.getCause());
                }
            }
        }
        throw new IllegalStateException("No constructor of " + className + " for " + args.length + " arguments");
    }

    /** Sets a public field. */
    static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getField(name);
            f.set(target, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a public field. */
    static Object get(Object target, String name) {
        try {
            return target.getClass().getField(name).get(target);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a field the object's class declares, whatever its access (what the object holds for the library). */
    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of a public static field of a product class (an enum constant as well). */
    static Object constant(String className, String name) {
        try {
            return type(className).getField(name).get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean takes(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i].isPrimitive() ? boxed(params[i]) : params[i];
            if (null == args[i] ? params[i].isPrimitive() : !p.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> p) {
        if (int.class == p) {
            return Integer.class;
        }
        if (long.class == p) {
            return Long.class;
        }
        if (boolean.class == p) {
            return Boolean.class;
        }
        if (short.class == p) {
            return Short.class;
        }
        if (byte.class == p) {
            return Byte.class;
        }
        if (double.class == p) {
            return Double.class;
        }
        if (char.class == p) {
            return Character.class;
        }
        return Float.class;
    }

    /** Throws an exception of the product (checked ones too) on to the product's caller. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
