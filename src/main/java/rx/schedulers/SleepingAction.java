package rx.schedulers;

import rx.Scheduler;
import rx.functions.Action0;

/**
 * Runs an action at its due time on the calling thread: sleeps until execTime, then calls the
 * action unless the worker was unsubscribed meanwhile.
 */
class SleepingAction implements Action0 {
    private final Action0 underlying;
    private final Scheduler.Worker innerScheduler;
    private final long execTime;

    SleepingAction(Action0 underlying, Scheduler.Worker scheduler, long execTime) {
        this.underlying = underlying;
        this.innerScheduler = scheduler;
        this.execTime = execTime;
    }

    @Override
    public void call() {
        if (innerScheduler.isUnsubscribed()) {
            return;
        }
        long delay = execTime - innerScheduler.now();
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        if (!innerScheduler.isUnsubscribed()) {
            underlying.call();
        }
    }
}
