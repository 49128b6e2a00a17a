package team.trainyour.trainurteam.react;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Subscription factory methods.
 */
public final class Subscriptions {

    /**
     * Creates a subscription without an action.
     *
     * @return a new subscription
     */
    public static Subscription empty() {
        return BooleanSubscription.create();
    }
    /**
     * Converts an action to a subscription that runs it when unsubscribed.
     *
     * @param action
     *            the action to convert
     * @return the subscription wrapping the action
     */
    public static Subscription create(Action0 action) {
        return BooleanSubscription.create(action);
    }
    /**
     * Returns a shared subscription that does nothing and is always unsubscribed.
     *
     * @return an empty subscription
     */
    public static Subscription unsubscribed() {
        // The same instance is returned on every call.
        return UNSUBSCRIBED;
    }
    private static final Unsubscribed UNSUBSCRIBED = new Unsubscribed();

    /**
     * unsubscribe() does nothing and isUnsubscribed() is always true, so this reports itself
     * unsubscribed from the start.
     */
    static final class Unsubscribed implements Subscription {
        @Override
        public void unsubscribe() {
            // do nothing
        }

        @Override
        public boolean isUnsubscribed() {
            return true;
        }
    }
}
