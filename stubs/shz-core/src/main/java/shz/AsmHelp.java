// Stand-in for the shz core library: only what shz-spring calls.
package shz;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;

public final class AsmHelp {
    private AsmHelp() {}

    /**
     * 类文件中的参数名(编译时需加-parameters)
     */
    public static String[] getParameterNames(Method method) {
        return Arrays.stream(method.getParameters()).map(Parameter::getName).toArray(String[]::new);
    }
}
