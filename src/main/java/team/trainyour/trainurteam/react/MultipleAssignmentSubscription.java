package team.trainyour.trainurteam.react;

import rx.Subscription;
import rx.internal.subscriptions.SequentialSubscription;

/**
 * Subscription that represents a group of Subscriptions that are unsubscribed
 * together.
 */
public final class MultipleAssignmentSubscription implements Subscription {

	/**
	 * All state lives in this holder; isUnsubscribed() and unsubscribe() only forward to it.
	 */
	final SequentialSubscription state = new SequentialSubscription();
	
    public Subscription get() {
    	return state.current();
    }

    /**
     * Adds a new subscription to this group.
     *
     * @param s
     *            the subscription to add
     */
    public void set(Subscription s) {
        // Null is rejected here, before it reaches the holder.
        if(s == null) {
            throw new IllegalArgumentException("Subscription can not be null");
        }
        state.replace(s);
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
