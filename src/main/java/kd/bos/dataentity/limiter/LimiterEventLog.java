/*
 * Supplies an event log for limiter messages; create loads an implementation reflectively, falling
 * back to a no-op default on any failure.
 */
package kd.bos.dataentity.limiter;

public interface LimiterEventLog {
    static LimiterEventLog create() {
        try {
            Class<?> clz = Class.forName("kd.bos.config.LimiterEventLogImpl");
            return (LimiterEventLog)clz.newInstance();
        } catch (Exception e) {
            return new LimiterEventLogDef();
        }
    }

    default void log(String message, int max, int count) { }
}
