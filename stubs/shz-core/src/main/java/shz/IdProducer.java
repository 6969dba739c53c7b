// Stand-in for the shz core library: only what shz-spring calls.
package shz;

/**
 * @param <T> id类型
 * @param <I> 生成id所需的配置信息类型
 */
public interface IdProducer<T, I> {
    T next();
}
