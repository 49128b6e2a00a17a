package team.trainyour.trainurteam.react;

import rx.Subscription;
import rx.internal.subscriptions.SequentialSubscription;

/**
 * Subscription that represents a group of Subscriptions that are unsubscribed
 * together.
 */
public final class c_2 implements Subscription {

	final SequentialSubscription a = new SequentialSubscription();

	/**
	 * Adds a new subscription to this group.
	 *
	 * @param s
	 *            the subscription to add
	 */
	public void a(Subscription s) {
		// Null is rejected here, before it can reach the shared holder.
		if(s == null) {
			throw new IllegalArgumentException("Subscription can not be null");
		}
		a.update(s);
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
