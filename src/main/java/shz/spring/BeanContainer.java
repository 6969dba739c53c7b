/*
 * Keeps the Spring application context in static fields so that static helpers can look up beans,
 * build and register missing singletons, and register bean definitions for scanned classes.
 * initialize must run first, because the lookups and getBeanFactory read context. Lookups catch
 * any failure and return null. The supplier variants register the built object as a singleton.
 * Definitions are named by the class's simple name, but fbCls is set as their bean class.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.env.Environment;

import shz.AccessibleHelp;
import shz.Validator;

public final class BeanContainer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static ApplicationContext context;
    private static DefaultListableBeanFactory beanFactory;

    @Override
    public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
        // Only the first context is stored; any later initializer call is ignored.
        if (context == null) {
            context = configurableApplicationContext;
            Environment environment = context.getEnvironment();
            String logPath = environment.getProperty("log.path");
            if (Validator.nonBlank(logPath)) {//配置文件中添加log.path属性,指定log路径
                // A log.path set as a system property at launch takes precedence over the
                // configured one.
                Properties properties = System.getProperties();
                if (Validator.isBlank(properties.getProperty("log.path")))//启动时没有设置log.path属性
                    properties.setProperty("log.path", logPath);
            }
        }
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static DefaultListableBeanFactory getBeanFactory() {
        // The factory is fetched once and cached. The cast throws ClassCastException if the
        // context's factory is another type, and the call throws NullPointerException before
        // initialize.
        if (beanFactory == null)
            beanFactory = (DefaultListableBeanFactory) context.getAutowireCapableBeanFactory();
        return beanFactory;
    }

    /**
     * Any failure, including an unknown name or an unset context, gives null. The unchecked cast
     * means a wrong T fails only where the caller uses the result.
     */
    public static <T> T get(String name) {
        try {
            return (T) context.getBean(name);
        } catch (Throwable t) {
            return null;
        }
    }

    public static <T> T get(String name, Supplier<T> supplier) {
        T bean = get(name);
        if (bean != null)
            return bean;
        if (supplier == null)
            return null;
        bean = supplier.get();
        if (bean != null)
            try {
                // The object is registered under name so later lookups find it. If registration
                // fails, for example because the name is already taken, the error is ignored and
                // the object is still returned.
                getBeanFactory().registerSingleton(name, bean);
            } catch (Throwable ignored) {
            }
        return bean;
    }

    public static <T> T get(Class<? extends T> cls) {
        try {
            return context.getBean(cls);
        } catch (Throwable t) {
            return null;
        }
    }

    public static <T> T get(Class<? extends T> cls, Supplier<T> supplier) {
        T bean = get(cls);
        if (bean != null)
            return bean;
        if (supplier == null)
            return null;
        bean = supplier.get();
        if (bean != null)
            try {
                // The object is registered under AccessibleHelp.identify(cls) rather than a
                // caller-given name.
                getBeanFactory().registerSingleton(AccessibleHelp.identify(cls), bean);
            } catch (Throwable ignored) {
            }
        return bean;
    }

    /**
     * The method first looks up name, then loads className and looks up by type, and finally
     * builds a new instance. That instance is registered under the class identifier, not under
     * name. It returns null if the class cannot be loaded.
     */
    public static <T> T get(String name, String className) {
        T bean = get(name);
        if (bean != null)
            return bean;
        Class<T> cls = AccessibleHelp.forName(className, true);
        if (cls == null)
            return null;
        return get(cls, () -> AccessibleHelp.newObject(cls));
    }

    public static <T> Class<T> getBeanClass(Object bean) {
        // AOP proxies are unwrapped so that callers get the target class, not the proxy class.
        return AopUtils.isAopProxy(bean) ? (Class<T>) AopUtils.getTargetClass(bean) : (Class<T>) bean.getClass();
    }

    private static final DefaultParameterNameDiscoverer PND = new DefaultParameterNameDiscoverer();

    public static String[] getParameterNames(Method method) {
        // Spring returns null when the names cannot be resolved.
        return PND.getParameterNames(method);
    }

    public static String[] getParameterNames(Constructor<?> constructor) {
        return PND.getParameterNames(constructor);
    }

    /**
     * args become constructor arguments at indexes 0, 1, 2 and so on, for fbCls, which replaces
     * cls as the bean class. cls only supplies the name. For example, (Foo, Bar, x) defines "Foo"
     * built from Bar with x first. Two classes with the same simple name collide.
     */
    public static void registerBeanDefinition(Class<?> cls, Class<?> fbCls, Object... args) {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(cls);
        AbstractBeanDefinition definition = builder.getRawBeanDefinition();
        ConstructorArgumentValues argumentValues = definition.getConstructorArgumentValues();
        for (int i = 0; i < args.length; i++)
            argumentValues.addIndexedArgumentValue(i, args[i]);
        definition.setBeanClass(fbCls);
        definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);
        getBeanFactory().registerBeanDefinition(cls.getSimpleName(), definition);
    }

    public static <A extends Annotation> void registerBeanDefinitionAnnotatedWith(Class<A> aCls, Class<?> fbCls, Function<Class<?>, Object[]> func) {
        // func gives each matching class its constructor arguments. Classes that already have a
        // definition under their simple name are skipped.
        AccessibleHelp.getClasses(c -> c.isAnnotationPresent(aCls)).stream()
                .filter(c -> !context.containsBeanDefinition(c.getSimpleName()))//此bean不存在
                .forEach(c -> registerBeanDefinition(c, fbCls, func.apply(c)));
    }

    public static void registerBeanDefinitionChildes(Class<?> cls, Class<?> fbCls, Function<Class<?>, Object[]> func) {
        // isAssignableFrom also matches cls itself, so cls is registered along with its subtypes.
        AccessibleHelp.getClasses(cls::isAssignableFrom).stream()
                .filter(c -> !context.containsBeanDefinition(c.getSimpleName()))//此bean不存在
                .forEach(c -> registerBeanDefinition(c, fbCls, func.apply(c)));
    }
}
