/*
 * Holds per-thread trace state and lets subclasses bind an annotation type to a Trace. Three
 * static inheritable thread locals hold the current operation type, input and output, so every
 * handler instance shares them. Operation types write to them through setIn/setOut and read them
 * back when building entities. remove clears all three; otherwise they stay on the thread for its
 * next use.
 */
package shz.spring.trace;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import shz.AccessibleHelp;
import shz.ToList;
import shz.ToMap;
import shz.jdbc.JdbcExecutor;
import shz.spring.BeanContainer;
import shz.tuple.Tuple2;

/**
 * 用于处理注解中记录细文的转换和一些集合的转换工作的回调接口
 *
 * @param <A> 注解类型
 */
public abstract class TraceAnnotationHandler<A extends Annotation> {

    /**
     * Because the thread local is inheritable, a thread created while a value is set starts with
     * the parent's value.
     */
    private final static ThreadLocal<OperationType> TYPES = new InheritableThreadLocal<>();

    /**
     * 获取当前{@link OperationType}
     *
     * @return 当前线程设置的操作类型,未设置时为null
     */
    public static OperationType getType() {
        return TYPES.get();
    }

    public final void setType(OperationType operationType) {
        TYPES.set(operationType);
    }

    private final static ThreadLocal<Object> IN = new InheritableThreadLocal<>();

    final Object getIn() {
        return IN.get();
    }

    public final void setIn(Object in) {
        IN.set(in);
    }

    private final static ThreadLocal<Object> OUT = new InheritableThreadLocal<>();

    public final Object getOut() {
        return OUT.get();
    }

    public final void setOut(Object out) {
        OUT.set(out);
    }

    public final void remove() {
        TYPES.remove();
        IN.remove();
        OUT.remove();
    }

    /**
     * Resolved once per instance from the type argument a subclass gives for A.
     */
    private final Class<A> aCls = AccessibleHelp.getParameterizedType(this.getClass(), TraceAnnotationHandler.class, "A");

    public final Class<A> annotationType() {
        return aCls;
    }

    /**
     * 从注解中获取Trace
     *
     * @param annotation 注解
     * @return 注解对应的Trace
     */
    public abstract Trace<?, ?> trace(A annotation);

    /**
     * 字段名映射为中文,可以通过这歌方法实现字段到中文的国际化
     *
     * @param field 字段
     * @return 字段标签,默认为字段名
     */
    public String mappingFieldLabel(Field field) {
        return field.getName();
    }

    /**
     * 通过{@link TraceAnnotationHandler#mappingFieldLabel}映射字段中文名的方式,对一个{@link OperationType#setIn}/{@link OperationType#setOut}传入的数据做一次转换,用于实体
     *
     * @param obj         {@link OperationType#setIn}/{@link OperationType#setOut}传入的数据
     * @param fieldFilter 过滤需要记录的字段
     * @return 返回一个经过处理的数据对象
     */
    final Object mappingFieldLabels(Object obj, Predicate<Field> fieldFilter) {
        // Returns null for null input. Types that AccessibleHelp.isCommon accepts are returned
        // unchanged.
        if (obj == null) {
            return null;
        } else if (AccessibleHelp.isCommon(obj.getClass())) {
            return obj;
        }
        // Collections, maps (keys and values) and object arrays are rebuilt element by element
        // through this same method.
        if (obj instanceof Collection) {
            Collection<?> collection = (Collection<?>) obj;
            return ToList.explicitCollect(collection.stream().map(e -> mappingFieldLabels(e, fieldFilter)), collection.size());
        }
        if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            return ToMap.explicitCollect(map.keySet().stream(), e -> mappingFieldLabels(e, fieldFilter), e -> mappingFieldLabels(map.get(e), fieldFilter), map.size());
        }
        if (obj instanceof Object[]) {
            Object[] array = (Object[]) obj, labels = new Object[array.length];
            Arrays.setAll(labels, i -> mappingFieldLabels(array[i], fieldFilter));
            return labels;
        }
        // Any other object becomes a map from field label to raw field value, covering only the
        // fields that fieldFilter accepts. For example, name="x", age=3 gives {name=x, age=3}.
        // Nested field values are not mapped further.
        return ToMap.collect(AccessibleHelp.fields(obj.getClass(), fieldFilter).stream().map(f -> Tuple2.apply(mappingFieldLabel(f), AccessibleHelp.getField(f, obj))), tuple2 -> tuple2._1, tuple2 -> tuple2._2);
    }

    private JdbcExecutor jdbcExecutor;

    final JdbcExecutor jdbcExecutor() {
        // The executor is looked up in BeanContainer on first use and cached in this instance.
        if (this.jdbcExecutor == null) {
            this.jdbcExecutor = BeanContainer.get(JdbcExecutor.class);
        }
        return jdbcExecutor;
    }

    /**
     * 介入需要插入数据的实体行为
     *
     * @param entity 需要插入的实体
     * @return 默认直接将实体插入数据库返回插入结果
     */
    protected int insert(Object entity) {
        return jdbcExecutor().insert(entity);
    }

    /**
     * 通过Id，从数据库获取数据
     *
     * @param obj 数据对象
     * @return 数据库中获取到的数据
     */
    final Object getById(Object obj) {
        final JdbcExecutor executor = jdbcExecutor();
        // A Tuple2 input is read as a class and an id and queried directly.
        if (obj instanceof Tuple2) {
            Tuple2<Class<?>, Object> tuple2 = (Tuple2<Class<?>, Object>) obj;
            return executor.selectById(tuple2._1, tuple2._2);
        } else {
            // Otherwise the id is the field that executor.isIdField picks out. When that value is
            // null, the result is null and no query runs.
            Object id = AccessibleHelp.getField(obj, executor::isIdField);
            if (id == null) {
                return null;
            }
            return executor.selectById(obj.getClass(), id);
        }
    }

}
