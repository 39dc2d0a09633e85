/*
 * Fallback used by LimiterEventLog.create; it inherits the empty default log, so messages are
 * dropped.
 */
package kd.bos.dataentity.limiter;

class LimiterEventLogDef implements LimiterEventLog {

}
