package team.trainyour.trainurteam.react;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Subscription factory methods.
 */
public final class e_2 {

    /**
     * Creates a subscription without an action.
     *
     * @return a new subscription
     */
    public static Subscription b() {
        return team.trainyour.trainurteam.react.a.a();
    }
    /**
     * Converts an action to a subscription that runs it when unsubscribed.
     *
     * @param action
     *            the action to convert
     * @return the subscription wrapping the action
     */
    public static Subscription a(Action0 action) {
        return team.trainyour.trainurteam.react.a.b(action);
    }
    /**
     * Returns a shared subscription that does nothing and is always unsubscribed.
     *
     * @return an empty subscription
     */
    public static Subscription c() {
        // The same instance is returned on every call.
        return a_4;
    }
    private static final a a_4 = new a();

    /**
     * unsubscribe() does nothing and isUnsubscribed() is always true, so this reports itself
     * unsubscribed from the start.
     */
    static final class a implements Subscription {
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
