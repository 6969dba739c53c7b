// Stand-in for the shz core library: only what shz-spring calls.
package shz.msg;

import shz.PRException;

public final class ServerFailureMsg {
    private final String msg;

    private ServerFailureMsg(String msg) {
        this.msg = msg;
    }

    public static ServerFailureMsg fail(String format, Object... args) {
        return new ServerFailureMsg(String.format(format, args));
    }

    public static void requireNon(boolean condition, String format, Object... args) {
        if (condition) throw PRException.of(fail(format, args));
    }

    @Override
    public String toString() {
        return msg;
    }
}
