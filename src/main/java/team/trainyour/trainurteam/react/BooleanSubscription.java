package team.trainyour.trainurteam.react;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Subscription that can be checked for status and that runs an optional action once when
 * unsubscribed.
 */
public final class BooleanSubscription implements Subscription {

    /**
     * Creates and returns a new instance without an action.
     *
     * @return a new instance
     */
    public static BooleanSubscription create() {
        return new BooleanSubscription();
    }
    /**
     * Creates and returns an instance that invokes the given action when
     * unsubscribed, on the calling thread.
     * 
     * @param onUnsubscribe
     *            action to invoke on unsubscribe, on the calling thread.
     * @return a new instance
     */
    public static BooleanSubscription create(Action0 onUnsubscribe) {
        return new BooleanSubscription(onUnsubscribe);
    }

    // Marker stored in place of the action once unsubscribed
    static final Action0 UNSUBSCRIBED = new Action0() {
        @Override
        public void call() {

        }
    };
    final AtomicReference<Action0> actionRef;

    public BooleanSubscription() {
        actionRef = new AtomicReference<Action0>();
    }
    private BooleanSubscription(Action0 action) {
        this.actionRef = new AtomicReference<Action0>(action);
    }

    @Override
    public boolean isUnsubscribed() {
        return actionRef.get() == UNSUBSCRIBED;
    }

    @Override
    public void unsubscribe() {
        // A plain read first lets an already unsubscribed instance skip the atomic write.
        Action0 current = actionRef.get();
        if (current != UNSUBSCRIBED) {
            // getAndSet hands the previous action to exactly one caller, so the action runs at
            // most once even when several threads unsubscribe together.
            current = actionRef.getAndSet(UNSUBSCRIBED);
            // Null means the instance was created without an action.
            if (current != null && current != UNSUBSCRIBED) {
                current.call();
            }

        }
    }
}
