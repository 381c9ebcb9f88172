/*
 * Runs scheduled actions on the thread that calls schedule, and queues any action scheduled from
 * inside a running action instead of nesting the call. Each worker keeps a priority queue of
 * TimedAction entries, ordered by due time and then by an enqueue sequence number, plus a count of
 * pending entries. The caller that raises that count from zero drains the queue until the count
 * falls back to zero. Once the worker is unsubscribed, later schedule calls do nothing.
 */
package rx.schedulers;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.subscriptions.BooleanSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Executes work on the current thread.
 */
public final class TrampolineScheduler extends Scheduler {

    private static final TrampolineScheduler INSTANCE = new TrampolineScheduler();

    static TrampolineScheduler a() {
        return INSTANCE;
    }

    @Override
    public Worker createWorker() {
        return new TrampolineWorker();
    }

    /* package */
    TrampolineScheduler() {
    }

    private static class TrampolineWorker extends Scheduler.Worker implements Subscription {
        private final PriorityBlockingQueue<TimedAction> queue = new PriorityBlockingQueue<TimedAction>();
        private final BooleanSubscription innerSubscription = new BooleanSubscription();

        // looked up by its name "a" through WIP_UPDATER
        volatile int a;
        private static final AtomicIntegerFieldUpdater<TrampolineWorker> WIP_UPDATER = AtomicIntegerFieldUpdater.newUpdater(TrampolineWorker.class, "a");

        @Override
        public Subscription schedule(Action0 action) {
            return enqueue(action, now());
        }

        @Override
        public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
            // Due time is in now() milliseconds: with now() at 1000 and a 2-second delay, execTime
            // is 3000, so it sorts after an immediate action enqueued at 1000.
            long execTime = now() + unit.toMillis(delayTime);
            return enqueue(new SleepingAction(action, this, execTime), execTime);
        }

        private Subscription enqueue(Action0 action, long execTime) {
            if (innerSubscription.isUnsubscribed()) {
                return Subscriptions.empty();
            }

            // The sequence number breaks ties between entries due in the same millisecond, so
            // equal-time actions run in the order they were enqueued.
            final TimedAction timedAction = new TimedAction(action, execTime, WIP_UPDATER.incrementAndGet(this));

            queue.add(timedAction);
            // Only the call that finds the counter at zero drains. Nested calls just add their
            // entry and raise the counter, and the outer loop runs them after the current action
            // returns. Each pass consumes one count, so the loop makes one pass per enqueue.
            if (counter.getAndIncrement() == 0) {
                do {
                    TimedAction polled = queue.poll();
                    // An entry removed through its returned subscription leaves a count with no
                    // queued entry, so poll can return null.
                    if (polled != null) {
                        polled.action.call();
                    }
                } while (counter.decrementAndGet() > 0);
                return Subscriptions.empty();
            } else {
                // because the counter wasn't 0 it means we're inside the trampoline so we eagerly remove
                // this instead of scheduling it
                return Subscriptions.create(new Action0() {

                    @Override
                    public void call() {
                        queue.remove(timedAction);
                    }

                });
            }
        }

        @Override
        public void unsubscribe() {
            innerSubscription.unsubscribe();
        }

        @Override
        public boolean isUnsubscribed() {
            return innerSubscription.isUnsubscribed();
        }

        private final AtomicInteger counter = new AtomicInteger();

    }

    private static final class TimedAction implements Comparable<TimedAction> {
        final Action0 action;
        final Long execTime;
        final int count; // In case if time between enqueueing took less than 1ms

        private TimedAction(Action0 action, Long execTime, int count) {
            this.action = action;
            this.execTime = execTime;
            this.count = count;
        }

        @Override
        public int compareTo(TimedAction that) {
            // Two entries due at 1000 with sequence numbers 3 and 4 compare equal on time, so
            // compare(3, 4) returns -1 and number 3 runs first.
            int result = execTime.compareTo(that.execTime);
            return result == 0 ? compare(count, that.count) : result;
        }
    }

    private static int compare(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }
}
