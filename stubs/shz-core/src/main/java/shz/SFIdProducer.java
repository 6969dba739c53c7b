// Stand-in for the shz core library: only what shz-spring calls.
package shz;

import shz.msg.ServerFailureMsg;

/**
 * 雪花算法:41位时间戳,5位数据中心,5位机器,12位序列号
 */
public final class SFIdProducer implements IdProducer<Long, SFIdProducer.IdInfo> {
    private static final long EPOCH = 1609459200000L;
    private final long prefix;
    private long lastTime = -1L;
    private long sequence;

    public SFIdProducer(IdInfo info) {
        PRException.requireNon(info.workerId < 0 || info.workerId > 31 || info.datacenterId < 0 || info.datacenterId > 31,
                () -> ServerFailureMsg.fail("workerId、datacenterId取值范围为0-31"));
        prefix = (info.datacenterId << 17) | (info.workerId << 12);
    }

    @Override
    public synchronized Long next() {
        long time = System.currentTimeMillis();
        if (time < lastTime) time = lastTime;
        if (time == lastTime) {
            sequence = (sequence + 1) & 4095;
            if (sequence == 0) while ((time = System.currentTimeMillis()) <= lastTime) Thread.onSpinWait();
        } else sequence = 0;
        lastTime = time;
        return ((time - EPOCH) << 22) | prefix | sequence;
    }

    public static final class IdInfo {
        final long workerId;
        final long datacenterId;

        public IdInfo(long workerId, long datacenterId) {
            this.workerId = workerId;
            this.datacenterId = datacenterId;
        }
    }
}
