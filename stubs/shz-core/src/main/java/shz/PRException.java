// Stand-in for the shz core library: only what shz-spring calls.
package shz;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import shz.msg.ClientFailureMsg;
import shz.msg.ServerFailureMsg;

public class PRException extends RuntimeException {
    private PRException(String message, Throwable cause) {
        super(message, cause);
    }

    public static PRException of(Throwable cause) {
        if (cause instanceof InvocationTargetException && cause.getCause() != null) cause = cause.getCause();
        if (cause instanceof PRException) return (PRException) cause;
        return new PRException(cause.getMessage(), cause);
    }

    public static PRException of(ClientFailureMsg msg) {
        return new PRException(msg.toString(), null);
    }

    public static PRException of(ServerFailureMsg msg) {
        return new PRException(msg.toString(), null);
    }

    public static void requireNon(boolean condition, Supplier<ServerFailureMsg> msg) {
        if (condition) throw of(msg.get());
    }

    public static PRException impossible() {
        return new PRException("impossible", null);
    }
}
