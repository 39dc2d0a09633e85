/*
 * Builds callbacks that react when a rate limiter is exceeded. Both factory methods return a
 * policy whose accept composes a message, either from a caption plus limiter figures or from a
 * caller function, then passes it to throwOrLog. The action comes from the hybrid limiter config,
 * picked by whether the code runs in the KingScript environment. A value of 2 means report an
 * event; anything else means log the message and throw KDRateLimiterException.
 */
package kd.bos.dataentity.limiter;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;

import org.jetbrains.annotations.NotNull;

public final class LimiterExceptionPolicy {
    public enum RateLimitingAction {
        /**
         * 1-抛出异常（默认）
         */
        THROW_EXCEPTION,
        /**
         * 2-日志记录
         */
        LOG_TO_SYSTEM,
    }


    public static <T extends IRateLimiter> ILimiterExceptionPolicy<T> create(@NotNull Supplier<String> captionProvider) {
        // Fails fast at creation rather than when the limiter first trips.
        Objects.requireNonNull(captionProvider, "captionProvider must not be null.");
        return new CaptionOnException<>(captionProvider);
    }

    public static <T extends IRateLimiter> ILimiterExceptionPolicy<T> create(@NotNull BiFunction<T, Integer, String> messageProvider) {
        // Same fail-fast check for the function-based form.
        Objects.requireNonNull(messageProvider, "messageProvider must not be null.");
        return new MessageOnException<>(messageProvider);
    }

    /**
     * THROW_EXCEPTION writes to the event log and then throws KDRateLimiterException.
     */
    private static void throwOrLog(String message, LimiterExceptionPolicy.RateLimitingAction action, boolean isLimited, int max, int count) {
        switch (action) {
            case THROW_EXCEPTION:
                // A new log is created on every throw, so the reflective lookup and instantiation
                // run each time.
                LimiterEventLog log = LimiterEventLog.create();
                log.log(message, max, count);
                // Throwing is the outcome of this branch, so the caller's operation is interrupted
                // after logging.
                throw new KDRateLimiterException(message);
            case LOG_TO_SYSTEM:
                // In log mode an event is reported only when the source's isLimited returns false;
                // otherwise nothing is reported and the call returns normally.
                if (!isLimited) {
                    EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), message);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取限流异常处理方式
     * @return        限流异常处理方式
     */
    static LimiterExceptionPolicy.RateLimitingAction getAction() {
        // The KingScript environment reads the script config, everything else the JVM config, both
        // from the same hybrid limiter settings.
        if (KingScriptEnv.isKingScriptEnv()) {
            return getAction(KingScriptHybridLimiterPolicy.getLimiterEnabledConfig().getScriptConfig());
        } else {
            return getAction(KingScriptHybridLimiterPolicy.getLimiterEnabledConfig().getJvmConfig());
        }
    }

    private static LimiterExceptionPolicy.RateLimitingAction getAction(ProgressiveIntConfig config){
        // A null config or any value other than 2 falls back to throwing, so throwing is the
        // default.
        if (config != null &&  config.getAsInt() == 2) {
            return LimiterExceptionPolicy.RateLimitingAction.LOG_TO_SYSTEM;
        }else {
            return LimiterExceptionPolicy.RateLimitingAction.THROW_EXCEPTION;
        }
    }

    private static class CaptionOnException<T extends IRateLimiter> implements ILimiterExceptionPolicy<T> {
        @NotNull
        private final Supplier<String> captionProvider;

        protected CaptionOnException(@NotNull Supplier<String> captionProvider) {
            this.captionProvider = captionProvider;
        }
        @Override
        public void accept(T source, Integer count) {
            String message = this.captionProvider.get();
            // The caption is placed into the localized template along with max, remaining and the
            // requested count.
            message = ResManager.getKDString("CountLimiterPolicy_1", "bos-dataentity", message, source.getMax(), source.getRemaining(), count);
            // The count passed on is the total that would be in use: with max 100, remaining 10
            // and count 30 it is 100 - 10 + 30 = 120.
            throwOrLog(message, LimiterExceptionPolicy.getAction(), source.isLimited(), source.getMax(), source.getMax() - source.getRemaining() + count);
        }
    }

    private static class MessageOnException<T extends IRateLimiter> implements ILimiterExceptionPolicy<T> {
        @NotNull
        private final BiFunction<T, Integer, String> messageProvider;

        protected MessageOnException(@NotNull BiFunction<T, Integer, String> messageProvider) {
            this.messageProvider = messageProvider;
        }

        @Override
        public void accept(T source, Integer count) {
            // The caller's function builds the whole message from the limiter and the requested
            // count.
            String message = this.messageProvider.apply(source, count);
            throwOrLog(message, LimiterExceptionPolicy.getAction(), source.isLimited(), source.getMax(), source.getMax() - source.getRemaining() + count);
        }
    }
}
