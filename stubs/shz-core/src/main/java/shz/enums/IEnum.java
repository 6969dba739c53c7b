// Stand-in for the shz core library: only what shz-spring calls.
package shz.enums;

/**
 * @param <C> 编码类型
 * @param <V> 值类型
 */
public interface IEnum<C, V> {
    V getValue();
}
