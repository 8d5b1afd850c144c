/*
 * Chooses how the Exchange service keeps its process alive, schedules delayed pings per account
 * and restarts pings after doze, based on whether the DozeWatcher reports the app as whitelisted
 * and on the Android API level. createStrategy picks one concrete strategy and wraps it in a
 * logging decorator that forwards each call unchanged. The API subclasses replace only the
 * keep-alive pair, so delayed-ping and doze-restart scheduling come from BaseStrategy in every
 * variant.
 */
package com.velnenor.exchange.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.service.push.KeepAliveService;
import com.velnenor.emailcommon.utility.DozeWatcher;
import com.velnenor.exchange.service.jobs.DelayedPingJob;
import com.velnenor.exchange.service.jobs.HeartbeatJob;
import com.velnenor.exchange.service.jobs.RestartPingTasks;
import com.velnenor.exchange.utility.EasLogManager;
import com.velnenor.mail.log.Elog;

class SchedulingStrategies {

    static Strategy createStrategy(Context context, DozeWatcher dozeWatcher) {
        Strategy strategy;
        // The order of checks matters: the whitelist test wins over the API level, so a
        // whitelisted device on API 28 still gets the plain keep-alive service, and the API 28
        // test must come before API 26 because both hold on 28 and above.
        if (dozeWatcher.isWhitelisted()) {
            strategy = new StrategyWhitelisted(context);
        } else if (ApiHelper.isApi28OrHigher()) {
            strategy = new StrategyApi28(context);
        } else if (ApiHelper.isApi26OrHigher()) {
            strategy = new StrategyApi26(context);
        } else {
            strategy = new BaseStrategy(context);
        }
        // Every choice is wrapped, so callers always receive a LoggingStrategy whose toString
        // reports the inner name, for example "StrategyApi26".
        strategy = new LoggingStrategy(strategy);
        Elog.warn(ServiceManager.class, "Strategy: " + strategy);
        return strategy;
    }

    public static class EasKeepAliveService extends KeepAliveService {

    }

    /**
     * Keeps the process alive by starting EasKeepAliveService and lets it go by stopping that
     * service; delayed pings go through DelayedPingJob keyed by account id, and doze restarts
     * through RestartPingTasks.
     */
    private static class BaseStrategy implements Strategy {
        protected final Context context;

        BaseStrategy(Context context) {
            this.context = context;
        }

        @Override
        public void keepProcessAlive() {
            context.startService(new Intent(context, EasKeepAliveService.class));
        }

        @Override
        public void scheduleDelayedPing(long accountId) {
            DelayedPingJob.schedule(context, accountId);
        }

        @Override
        public void letProcessBeKilled() {
            context.stopService(new Intent(context, EasKeepAliveService.class));
        }

        @Override
        public void cancelDelayedPing(long accountId) {
            DelayedPingJob.cancel(context, accountId);
        }

        @Override
        public void scheduleRestartPingAfterDoze() {
            RestartPingTasks.start(context);
        }

        @Override
        public void cancelRestartPingAfterDoze() {
            RestartPingTasks.cancel(context);
        }

        @Override
        public String toString() {
            return "BaseStrategy";
        }
    }

    private static class StrategyWhitelisted extends BaseStrategy {

        StrategyWhitelisted(Context context) {
            super(context);
        }

        @Override
        public void scheduleRestartPingAfterDoze() {
            // The new Throwable is only there to log the caller's stack trace; the restart is
            // still scheduled afterwards.
            Elog.debugErrorWithThrowable(getClass(),
                    "scheduleRestartPingAfterDoze called even we are whitelisted", new Throwable());
            super.scheduleRestartPingAfterDoze();
        }

        @Override
        public String toString() {
            return "StrategyWhitelisted";
        }
    }

    @TargetApi(26)
    private static class StrategyApi26 extends BaseStrategy {

        StrategyApi26(Context context) {
            super(context);
        }

        /**
         * From API 26 on, keeping the process alive means scheduling a heartbeat job instead of
         * starting a service; letProcessBeKilled cancels that same job.
         */
        @Override
        public void keepProcessAlive() {
            HeartbeatJob.schedule(context);
        }

        @Override
        public void letProcessBeKilled() {
            HeartbeatJob.cancel(context);
        }

        @Override
        public String toString() {
            return "StrategyApi26";
        }
    }

    /**
     * Inherits from StrategyApi26 but overrides both keep-alive methods, so the heartbeat comes
     * from HeartBeatReceiver rather than HeartbeatJob.
     */
    private static class StrategyApi28 extends StrategyApi26 {

        StrategyApi28(Context context) {
            super(context);
        }

        @Override
        public void keepProcessAlive() {
            HeartBeatReceiver.scheduleHeartBeat(context);
        }

        @Override
        public void letProcessBeKilled() {
            HeartBeatReceiver.cancelHeartBeat(context);
        }

        @Override
        public String toString() {
            return "StrategyApi28";
        }
    }

    private static class LoggingStrategy implements Strategy {
        private final Strategy wrapped;

        LoggingStrategy(Strategy wrapped) {
            this.wrapped = wrapped;
        }

        private void logCall(String method) {
            // With verbose logging off, each forwarded call costs only this flag read.
            if (!EasLogManager.verboseLogging) {
                return;
            }
            Elog.warnWithTag("Strategy", method);
        }

        @Override
        public void keepProcessAlive() {
            logCall("keepProcessAlive");
            wrapped.keepProcessAlive();
        }

        @Override
        public void scheduleDelayedPing(long accountId) {
            logCall("scheduleDelayedPing");
            wrapped.scheduleDelayedPing(accountId);
        }

        @Override
        public void letProcessBeKilled() {
            logCall("letProcessBeKilled");
            wrapped.letProcessBeKilled();
        }

        @Override
        public void cancelDelayedPing(long accountId) {
            logCall("cancelDelayedPing");
            wrapped.cancelDelayedPing(accountId);
        }

        @Override
        public void scheduleRestartPingAfterDoze() {
            logCall("scheduleRestartPingAfterDoze");
            wrapped.scheduleRestartPingAfterDoze();
        }

        @Override
        public void cancelRestartPingAfterDoze() {
            logCall("cancelRestartPingAfterDoze");
            wrapped.cancelRestartPingAfterDoze();
        }

        @Override
        public String toString() {
            // Delegating lets the log line in createStrategy name the concrete strategy instead of
            // the wrapper.
            return wrapped.toString();
        }
    }

    public interface Strategy {
        void keepProcessAlive();

        void scheduleDelayedPing(long accountId);

        void letProcessBeKilled();

        void cancelDelayedPing(long accountId);

        void scheduleRestartPingAfterDoze();

        void cancelRestartPingAfterDoze();

        /**
         * Redeclared so that each implementation gives a readable name for logs; every class shown
         * here overrides it.
         */
        @Override
        String toString();
    }
}
