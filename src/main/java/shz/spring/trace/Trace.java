package shz.spring.trace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import shz.enums.IEnum;

/**
 * 一些系统操作、业务操作等需要记录的操作标识
 */
public interface Trace<C, V> extends IEnum<C, V> {

    Class<? extends OperationType> type();

    /**
     * 由{@link OperationType#setIn}设置的标记
     * <p>
     * 职能通常映射在{@link AbstractCreateType}、{@link AbstractDeleteType}操作类型上
     * <p>
     * {@link AbstractCreateType}被标记时,传入的变量对象将通过{@link TraceAnnotationHandler#mappingFieldLabel}转换实体{@link AbstractCreateType#entity}
     * {@link AbstractDeleteType}被标记时,传入的变量将作为查询条件,对数据库进行查询,查询到的对象将通过{@link TraceAnnotationHandler#mappingFieldLabel}转换实体{@link AbstractDeleteType#entity}
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.LOCAL_VARIABLE)
    @interface In {}

    /**
     * 由{@link OperationType#setOut}设置的标记
     * <p>
     * 职能通常映射在{@link AbstractReadType}操作类型上
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.LOCAL_VARIABLE)
    @interface Out {}
}
