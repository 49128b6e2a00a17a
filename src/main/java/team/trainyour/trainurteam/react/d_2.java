package team.trainyour.trainurteam.react;

import rx.Subscription;
import rx.internal.subscriptions.SequentialSubscription;

/**
 * Subscription that represents a group of Subscriptions that are unsubscribed
 * together.
 */
public final class d_2 implements Subscription {

	/**
	 * All state lives in this holder; isUnsubscribed() and unsubscribe() only forward to it.
	 */
	final SequentialSubscription a = new SequentialSubscription();
	
    public Subscription a() {
    	return a.current();
    }

    /**
     * Adds a new subscription to this group.
     *
     * @param s
     *            the subscription to add
     */
    public void b(Subscription s) {
        // Null is rejected here, before it reaches the holder.
        if(s == null) {
            throw new IllegalArgumentException("Subscription can not be null");
        }
        a.replace(s);
    }

    @Override
    public boolean isUnsubscribed() {
        return a.isUnsubscribed();
    }

    @Override
    public void unsubscribe() {
    	a.unsubscribe();
    }
}
