// Stand-in for the shz core library: only what shz-spring calls.
package shz;

import java.time.format.DateTimeFormatter;

public final class TimeHelp {
    private TimeHelp() {}

    public static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter DATE_TIME_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
