// Stand-in for the shz core library: only what shz-spring calls.
package shz;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AccessibleHelp {
    private AccessibleHelp() {}

    public static String identify(Class<?> cls) {
        return cls.getName();
    }

    public static <T> Class<T> forName(String className, boolean initialize) {
        try {
            return (Class<T>) Class.forName(className, initialize, Thread.currentThread().getContextClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    public static <T> T newObject(Class<? extends T> cls) {
        try {
            Constructor<? extends T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    /**
     * 类路径中目录下(不包括jar)的类
     */
    public static List<Class<?>> getClasses(Predicate<Class<?>> predicate) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader.getResources("");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (!"file".equals(url.getProtocol())) continue;
                Path root = Paths.get(url.toURI());
                try (Stream<Path> paths = Files.walk(root)) {
                    for (Path path : paths.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                        String name = root.relativize(path).toString().replace(File.separatorChar, '.');
                        Class<?> cls = forName(name.substring(0, name.length() - 6), false);
                        if (cls != null && predicate.test(cls)) classes.add(cls);
                    }
                }
            }
        } catch (Exception e) {
            throw PRException.of(e);
        }
        return classes;
    }

    public static List<Method> methods(Class<?> cls, Predicate<Method> predicate, int limit) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) methods.addAll(List.of(c.getDeclaredMethods()));
        methods.addAll(List.of(cls.getMethods()));
        return methods.stream().filter(predicate).limit(limit).collect(Collectors.toList());
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw PRException.of(e);
        }
    }

    /**
     * cls或其父类为superCls的类型变量name指定的类
     */
    public static <T> Class<T> getParameterizedType(Class<?> cls, Class<?> superCls, String name) {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        for (Class<?> c = cls; c != null && c != superCls; c = c.getSuperclass()) {
            if (!(c.getGenericSuperclass() instanceof ParameterizedType)) continue;
            Type[] args = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments();
            TypeVariable<?>[] vars = c.getSuperclass().getTypeParameters();
            for (int i = 0; i < args.length; i++) bound.put(vars[i], bound.getOrDefault(args[i], args[i]));
        }
        for (TypeVariable<?> var : superCls.getTypeParameters()) {
            if (!var.getName().equals(name)) continue;
            Type type = bound.get(var);
            if (type instanceof ParameterizedType) type = ((ParameterizedType) type).getRawType();
            return type instanceof Class ? (Class<T>) type : null;
        }
        return null;
    }

    /**
     * 基本类型及其包装类、字符串、数字、日期、枚举
     */
    public static boolean isCommon(Class<?> cls) {
        return cls.isPrimitive() || Enum.class.isAssignableFrom(cls) || cls == Boolean.class || cls == Character.class || CharSequence.class.isAssignableFrom(cls)
                || Number.class.isAssignableFrom(cls) || Date.class.isAssignableFrom(cls) || TemporalAccessor.class.isAssignableFrom(cls);
    }

    public static List<Field> fields(Class<?> cls) {
        return fields(cls, f -> true);
    }

    public static List<Field> fields(Class<?> cls, Predicate<Field> predicate) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !predicate.test(field)) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        return fields;
    }

    public static Object getField(Field field, Object obj) {
        try {
            field.setAccessible(true);
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    public static Object getField(Object obj, Predicate<Field> predicate) {
        List<Field> fields = fields(obj.getClass(), predicate);
        return fields.isEmpty() ? null : getField(fields.get(0), obj);
    }
}
