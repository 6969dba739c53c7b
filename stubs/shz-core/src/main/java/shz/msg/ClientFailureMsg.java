// Stand-in for the shz core library: only what shz-spring calls.
package shz.msg;

public final class ClientFailureMsg {
    private final String msg;

    private ClientFailureMsg(String msg) {
        this.msg = msg;
    }

    public static ClientFailureMsg fail(String format, Object... args) {
        return new ClientFailureMsg(String.format(format, args));
    }

    @Override
    public String toString() {
        return msg;
    }
}
