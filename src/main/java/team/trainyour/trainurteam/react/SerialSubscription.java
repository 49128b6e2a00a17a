package team.trainyour.trainurteam.react;

import rx.Subscription;
import rx.internal.subscriptions.SequentialSubscription;

/**
 * Subscription that represents a group of Subscriptions that are unsubscribed
 * together.
 */
public final class SerialSubscription implements Subscription {

	final SequentialSubscription state = new SequentialSubscription();

	/**
	 * Adds a new subscription to this group.
	 *
	 * @param s
	 *            the subscription to add
	 */
	public void set(Subscription s) {
		// Null is rejected here, before it can reach the shared holder.
		if(s == null) {
			throw new IllegalArgumentException("Subscription can not be null");
		}
		state.update(s);
	}

    @Override
    public boolean isUnsubscribed() {
    	return state.isUnsubscribed();
    }

    @Override
    public void unsubscribe() {
    	state.unsubscribe();
    }
}
