package team.trainyour.trainurteam.react;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.exceptions.Exceptions;

/**
 * Subscription that holds a set of subscriptions which are unsubscribed
 * together.
 */
public final class CompositeSubscription implements Subscription {

    private Set<Subscription> subscriptions;
    private volatile boolean unsubscribed;

    public CompositeSubscription() {
    }

    /**
     * Every entry is unsubscribed even if earlier ones throw. The collected throwables go to
     * Exceptions.throwIfAny only after the loop. A null set (nothing was ever added) does nothing.
     */
    private static void unsubscribeFromAll(Collection<Subscription> subscriptions) {
    	if (subscriptions == null) {
    		return;
    	}
        List<Throwable> es = null;
        for (Subscription s : subscriptions) {
            try {
                s.unsubscribe();
            } catch (Throwable e) {
                if (es == null) {
                    es = new ArrayList<Throwable>();
                }
                es.add(e);
            }
        }
        Exceptions.throwIfAny(es);
    }

    public void add(final Subscription s) {
    	// A subscription that is already unsubscribed is never stored.
    	if (s.isUnsubscribed()) {
    		return;
    	}
        // The volatile flag is read once without the lock for the fast path, then checked again
        // under the lock, because unsubscribe() may close the set in between.
        if (!unsubscribed) {
            synchronized (this) {
                if (!unsubscribed) {
                    if (subscriptions == null) {
                        subscriptions = new HashSet<Subscription>(4);
                    }
                    subscriptions.add(s);
                    return;
                }
            }
        }
        // Adding to a closed set unsubscribes the new entry at once instead of keeping it.
        s.unsubscribe();
    }

    public void remove(final Subscription s) {
        if (!unsubscribed) {
            boolean unsubscribe;
            synchronized (this) {
                if (unsubscribed || subscriptions == null) {
                    return;
                }
                unsubscribe = subscriptions.remove(s);
            }
            if (unsubscribe) {
                // if we removed successfully we then need to call unsubscribe
                // on it (outside of the lock)
                s.unsubscribe();
            }
        }
    }
    
    @Override
    public boolean isUnsubscribed() {
        return unsubscribed;
    }

    @Override
    public void unsubscribe() {
        if (!unsubscribed) {
        	Set<Subscription> list;
            synchronized (this) {
                if (unsubscribed) {
                    return;
                }
                unsubscribed = true;
                // The set is detached and nulled under the lock, so later adds take the immediate
                // unsubscribe path. The entries are unsubscribed outside the lock.
                list = subscriptions;
                subscriptions = null;
            }
            // we will only get here once
            unsubscribeFromAll(list);
        }
    }

}
