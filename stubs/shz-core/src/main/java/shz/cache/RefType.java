// Stand-in for the shz core library: only what shz-spring calls.
package shz.cache;

/**
 * 缓存值的引用类型
 */
public enum RefType {STRONG, SOFT, WEAK}
