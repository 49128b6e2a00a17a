package team.trainyour.trainurteam.react;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Subscription that can be checked for status and that runs an optional action once when
 * unsubscribed.
 */
public final class a implements Subscription {

    /**
     * Creates and returns a new instance without an action.
     *
     * @return a new instance
     */
    public static a a() {
        return new a();
    }
    /**
     * Creates and returns an instance that invokes the given action when
     * unsubscribed, on the calling thread.
     * 
     * @param onUnsubscribe
     *            action to invoke on unsubscribe, on the calling thread.
     * @return a new instance
     */
    public static a b(Action0 onUnsubscribe) {
        return new a(onUnsubscribe);
    }

    // Marker stored in place of the action once unsubscribed
    static final Action0 b = new Action0() {
        @Override
        public void call() {

        }
    };
    final AtomicReference<Action0> a;

    public a() {
        a = new AtomicReference<Action0>();
    }
    private a(Action0 action) {
        this.a = new AtomicReference<Action0>(action);
    }

    @Override
    public boolean isUnsubscribed() {
        return a.get() == b;
    }

    @Override
    public void unsubscribe() {
        // A plain read first lets an already unsubscribed instance skip the atomic write.
        Action0 current = a.get();
        if (current != b) {
            // getAndSet hands the previous action to exactly one caller, so the action runs at
            // most once even when several threads unsubscribe together.
            current = a.getAndSet(b);
            // Null means the instance was created without an action.
            if (current != null && current != b) {
                current.call();
            }

        }
    }
}
