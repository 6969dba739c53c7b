// Stand-in for the shz core library: only what shz-spring calls.
package shz;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

public final class InterfaceProxy {
    private InterfaceProxy() {}

    /**
     * 接口代理,toString、hashCode、equals按对象本身处理
     */
    public static <T> T getProxy(Class<T> cls, Function<Invocation, Object> handler) {
        return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return cls.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            return handler.apply(new Invocation(method, args == null ? new Object[0] : args));
        }));
    }

    public static final class Invocation {
        private final Method method;
        private final Object[] args;

        Invocation(Method method, Object[] args) {
            this.method = method;
            this.args = args;
        }

        public Method getMethod() {
            return method;
        }

        public Object[] getArgs() {
            return args;
        }
    }
}
