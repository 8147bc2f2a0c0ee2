/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.syravio.streamline.annotation.P;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.error.StreamLineException;

/**
 * Reflection helpers: finding and invoking methods by name, with argument conversion and varargs
 * packing, reading @P parameter names, and reading and writing fields.
 * An exception thrown by an invoked method comes out as the InvocationTargetException of
 * java.lang.reflect, so its cause is the method's own exception.
 */
public class ReflectionServices {

    private static final int ERROR_METHOD_NOT_FOUND = -32601;
    private static final int ERROR_INVALID_PARAMS = -32602;

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_.]*)\\}|\\$([A-Za-z_][A-Za-z0-9_]*)");

    private static final Comparator<Method> ORDER = Comparator.comparing(Method::getName)
            .thenComparingInt(Method::getParameterCount).thenComparing(Method::toString);

    /**
     * The method of type with this name, or null: public methods (inherited ones included) first,
     * then declared methods of any visibility up the class hierarchy. Among overloads the one of
     * the most derived class wins, then the one with fewer parameters.
     */
    public static Method getMethod(Class type, String name) {
        Method best = null;
        int bestDepth = -1;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && !m.isBridge()) {
                int depth = depth(m.getDeclaringClass());
                if (best == null || depth > bestDepth || (depth == bestDepth && ORDER.compare(m, best) < 0)) {
                    best = m;
                    bestDepth = depth;
                }
            }
        }
        if (best != null) {
            return best;
        }
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && !m.isBridge() && (best == null || ORDER.compare(m, best) < 0)) {
                    best = m;
                }
            }
            if (best != null) {
                best.trySetAccessible();
                return best;
            }
        }
        return null;
    }

    /**
     * The method of type with exactly these parameter types, or null.
     */
    public static Method getMethod(Class type, String name, Class... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            for (Class c = type; c != null; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(name, parameterTypes);
                    m.trySetAccessible();
                    return m;
                } catch (NoSuchMethodException e2) {
                    // try the superclass
                }
            }
            return null;
        }
    }

    /**
     * The public methods of type (inherited ones included) that the selector accepts, in the order
     * of name and parameter count.
     */
    public static List<Method> getServiceMethods(Class type, MethodSelector selector) {
        List<Method> methods = new ArrayList<Method>();
        for (Method m : type.getMethods()) {
            if (!m.isBridge() && !m.isSynthetic() && selector.isMethodConvenient(m)) {
                methods.add(m);
            }
        }
        methods.sort(ORDER);
        return methods;
    }

    /**
     * The @P names of the parameters of m, in order. A parameter without @P, or a null method,
     * raises StreamLineException.
     */
    public static List<String> getFormalParameterNames(Method m) throws StreamLineException {
        if (m == null) {
            throw new StreamLineException(ERROR_METHOD_NOT_FOUND, "Method cannot be found.", null);
        }
        List<String> names = new ArrayList<String>();
        Annotation[][] annotations = m.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            P p = findP(annotations[i]);
            if (p == null) {
                throw new StreamLineException(ERROR_INVALID_PARAMS, "Parameter " + i + " of " + m.getName() + " has no name.", m.getName());
            }
            names.add(p.name());
        }
        return names;
    }

    /**
     * The @P name of each parameter of m with its class, in order; parameters without @P are left out.
     */
    public static Map<String, Class> getFormalParameterMap(Method m) {
        Map<String, Class> map = new LinkedHashMap<String, Class>();
        Annotation[][] annotations = m.getParameterAnnotations();
        Class[] types = m.getParameterTypes();
        for (int i = 0; i < annotations.length; i++) {
            P p = findP(annotations[i]);
            if (p != null) {
                map.put(p.name(), types[i]);
            }
        }
        return map;
    }

    /**
     * Invokes m on target (ignored for a static method). For a varargs method the trailing
     * arguments are packed into the array it takes, unless they already are that array.
     */
    public static Object invokeMethod(Method m, Object target, Object... args) throws Exception {
        m.trySetAccessible();
        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, packVarArgs(m, args, false));
    }

    /**
     * Invokes the method called name whose parameters take args. When target is a Class, a static
     * method of that class is invoked; otherwise a method of the target object.
     */
    public static Object invokeMethod(String name, Object target, Object... args) throws Exception {
        Method m = findMethod(name, target, args, false);
        return invokeMethod(m, target, args);
    }

    /**
     * Invokes the method called name without arguments on the thread pool and waits for its result
     * at most time in unit.
     */
    public static Object invokeMethod(final String name, final Object target, long time, TimeUnit unit) throws Exception {
        final Method m = findMethod(name, target, new Object[0], false);
        Future<Object> future = ThreadServices.getStpe().submit(() -> invokeMethod(m, target));
        try {
            return future.get(time, unit);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Invokes m with the arguments converted to its parameter types: numbers to the numeric type
     * wanted, strings to numbers, booleans, characters and enums, null to the default of a
     * primitive. Varargs are packed as by invokeMethod.
     */
    public static Object invokeMethodALike(Method m, Object target, Object... args) throws Exception {
        Object[] packed = packVarArgs(m, args, true);
        Class[] types = m.getParameterTypes();
        Object[] converted = new Object[packed.length];
        for (int i = 0; i < packed.length; i++) {
            converted[i] = i < types.length ? convert(packed[i], types[i]) : packed[i];
        }
        m.trySetAccessible();
        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, converted);
    }

    /**
     * Finds the method called name whose parameters can take args after conversion and invokes it
     * as invokeMethodALike.
     */
    public static Object invokeMethodALike(String name, Object target, Object... args) throws Exception {
        Method m = findMethod(name, target, args, true);
        return invokeMethodALike(m, target, args);
    }

    /**
     * m.invoke as it is: no conversion, no packing.
     */
    public static Object simpleInvokeMethod(Method m, Object target, Object[] args) throws Exception {
        m.trySetAccessible();
        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
    }

    /**
     * The value of the field fieldName of type or a superclass; instance is ignored for a static field.
     */
    public static Object getFieldValue(Class type, Object instance, String fieldName) throws Exception {
        Field f = findField(type, fieldName);
        f.trySetAccessible();
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : instance);
    }

    /**
     * Sets the field fieldName (any visibility) of type or a superclass, converting the value.
     */
    public static void setFieldValue(Class type, Object instance, String fieldName, Object value) throws Exception {
        Field f = findField(type, fieldName);
        if (Modifier.isFinal(f.getModifiers())) {
            throw new IllegalAccessException("Field " + fieldName + " is final.");
        }
        f.trySetAccessible();
        f.set(Modifier.isStatic(f.getModifiers()) ? null : instance, convert(value, f.getType()));
    }

    /**
     * Sets a public field called fieldName, or else calls its one-argument set method, converting
     * the value. Fails when there is neither.
     */
    public static void pushFieldValue(Class type, Object instance, String fieldName, Object value) throws Exception {
        try {
            Field f = type.getField(fieldName);
            if (!Modifier.isFinal(f.getModifiers())) {
                f.set(Modifier.isStatic(f.getModifiers()) ? null : instance, convert(value, f.getType()));
                return;
            }
        } catch (NoSuchFieldException e) {
            // no public field: try the set method
        }
        String setter = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1 && !m.isBridge()) {
                invokeMethodALike(m, instance, value);
                return;
            }
        }
        throw new StreamLineException(ERROR_INVALID_PARAMS, "Field " + fieldName + " is not public and has no set method.", fieldName);
    }

    /**
     * The public fields of type, inherited ones included, that carry annotation a.
     */
    public static List<Field> getAnnotatedFields(Class<? extends Annotation> a, Class type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : type.getFields()) {
            if (f.isAnnotationPresent(a)) {
                fields.add(f);
            }
        }
        return fields;
    }

    /**
     * The fields of any visibility declared by type and its superclasses that carry annotation a.
     */
    public static List<Field> getAnnotatedDeclaredFields(Class<? extends Annotation> a, Class type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(a)) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /**
     * Replaces each $NAME and ${NAME} in text: SYSTEM_TIME by the current time in milliseconds, any
     * other name by the system property or else the environment variable of that name. Names that
     * resolve to nothing stay as they are.
     */
    public static String getEnvironmentVariable(String text) {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            String value;
            if (name.equals("SYSTEM_TIME")) {
                value = String.valueOf(System.currentTimeMillis());
            } else {
                value = System.getProperty(name);
                if (value == null) {
                    value = System.getenv(name);
                }
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static P findP(Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (a instanceof P) {
                return (P) a;
            }
        }
        return null;
    }

    private static int depth(Class c) {
        int depth = 0;
        for (Class s = c; s != null; s = s.getSuperclass()) {
            depth++;
        }
        return depth;
    }

    private static Field findField(Class type, String fieldName) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        return type.getField(fieldName);
    }

    /**
     * The method called name of target (a static one when target is a Class) that can take args.
     */
    private static Method findMethod(String name, Object target, Object[] args, boolean alike) throws StreamLineException {
        boolean statics = target instanceof Class;
        Class type = statics ? (Class) target : target.getClass();
        if (args == null) {
            args = new Object[0];
        }
        List<Method> candidates = new ArrayList<Method>();
        for (Method m : type.getMethods()) {
            candidates.add(m);
        }
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                candidates.add(m);
            }
        }
        for (Method m : candidates) {
            if (m.getName().equals(name) && !m.isBridge() && (!statics || Modifier.isStatic(m.getModifiers()))
                    && fits(m, args, alike)) {
                return m;
            }
        }
        throw new StreamLineException(ERROR_METHOD_NOT_FOUND, "Method " + name + " cannot be found in " + type.getName() + ".", name);
    }

    private static boolean fits(Method m, Object[] args, boolean alike) {
        Class[] types = m.getParameterTypes();
        Object[] packed;
        if (m.isVarArgs()) {
            if (args.length < types.length - 1) {
                return false;
            }
            packed = packVarArgs(m, args, alike);
        } else {
            if (args.length != types.length) {
                return false;
            }
            packed = args;
        }
        for (int i = 0; i < types.length; i++) {
            Object a = packed[i];
            if (a == null) {
                if (types[i].isPrimitive() && !alike) {
                    return false;
                }
            } else if (!wrap(types[i]).isInstance(a) && !(alike && convertible(a, types[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The arguments for a varargs method: the trailing ones packed into an array of the component
     * type, unless exactly one trailing argument already is such an array (or null).
     */
    private static Object[] packVarArgs(Method m, Object[] args, boolean alike) {
        if (args == null) {
            args = new Object[0];
        }
        if (!m.isVarArgs()) {
            return args;
        }
        Class[] types = m.getParameterTypes();
        int fixed = types.length - 1;
        if (args.length == types.length && (args[fixed] == null || types[fixed].isInstance(args[fixed]))) {
            return args;
        }
        if (args.length < fixed) {
            return args;
        }
        Class component = types[fixed].getComponentType();
        Object array = Array.newInstance(component, args.length - fixed);
        for (int i = fixed; i < args.length; i++) {
            Object value = alike ? convert(args[i], component) : args[i];
            if (value == null && component.isPrimitive()) {
                value = convert(null, component);
            }
            Array.set(array, i - fixed, value);
        }
        Object[] packed = new Object[types.length];
        System.arraycopy(args, 0, packed, 0, fixed);
        packed[fixed] = array;
        return packed;
    }

    private static Class wrap(Class c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        if (c == char.class) {
            return Character.class;
        }
        return Void.class;
    }

    private static boolean convertible(Object value, Class type) {
        Class w = wrap(type);
        if (w.isInstance(value)) {
            return true;
        }
        if (value instanceof Number || value instanceof String) {
            return Number.class.isAssignableFrom(w) || w == Boolean.class || w == Character.class
                    || w == String.class || w.isEnum();
        }
        return value instanceof Boolean && w == String.class;
    }

    /**
     * value as an instance of type where a conversion is known; otherwise value itself.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Object value, Class type) {
        Class w = wrap(type);
        if (value == null) {
            if (!type.isPrimitive()) {
                return null;
            }
            if (w == Boolean.class) {
                return Boolean.FALSE;
            }
            if (w == Character.class) {
                return Character.valueOf((char) 0);
            }
            return convert(0, type);
        }
        if (w.isInstance(value)) {
            return value;
        }
        if (w == String.class && (value instanceof Number || value instanceof Boolean)) {
            return value.toString();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (w.isEnum()) {
                return Enum.valueOf(w, s);
            }
            if (w == Boolean.class) {
                return Boolean.valueOf(s);
            }
            if (w == Character.class) {
                return s.isEmpty() ? null : s.charAt(0);
            }
            if (Number.class.isAssignableFrom(w)) {
                value = new java.math.BigDecimal(s);
            }
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (w == Integer.class) {
                return n.intValue();
            }
            if (w == Long.class) {
                return n.longValue();
            }
            if (w == Double.class) {
                return n.doubleValue();
            }
            if (w == Float.class) {
                return n.floatValue();
            }
            if (w == Short.class) {
                return n.shortValue();
            }
            if (w == Byte.class) {
                return n.byteValue();
            }
            if (w == java.math.BigDecimal.class) {
                return new java.math.BigDecimal(n.toString());
            }
            if (w == java.math.BigInteger.class) {
                return new java.math.BigDecimal(n.toString()).toBigInteger();
            }
            if (w == Boolean.class) {
                return n.doubleValue() != 0;
            }
            if (w == Number.class) {
                return n;
            }
        }
        return value;
    }
}
