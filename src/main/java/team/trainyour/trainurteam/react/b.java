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
public final class b implements Subscription {

    private Set<Subscription> a;
    private volatile boolean b_3;

    public b() {
    }

    /**
     * Every entry is unsubscribed even if earlier ones throw. The collected throwables go to
     * Exceptions.throwIfAny only after the loop. A null set (nothing was ever added) does nothing.
     */
    private static void c(Collection<Subscription> subscriptions) {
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

    public void a(final Subscription s) {
    	// A subscription that is already unsubscribed is never stored.
    	if (s.isUnsubscribed()) {
    		return;
    	}
        // The volatile flag is read once without the lock for the fast path, then checked again
        // under the lock, because unsubscribe() may close the set in between.
        if (!b_3) {
            synchronized (this) {
                if (!b_3) {
                    if (a == null) {
                        a = new HashSet<Subscription>(4);
                    }
                    a.add(s);
                    return;
                }
            }
        }
        // Adding to a closed set unsubscribes the new entry at once instead of keeping it.
        s.unsubscribe();
    }

    public void b(final Subscription s) {
        if (!b_3) {
            boolean unsubscribe;
            synchronized (this) {
                if (b_3 || a == null) {
                    return;
                }
                unsubscribe = a.remove(s);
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
        return b_3;
    }

    @Override
    public void unsubscribe() {
        if (!b_3) {
        	Set<Subscription> list;
            synchronized (this) {
                if (b_3) {
                    return;
                }
                b_3 = true;
                // The set is detached and nulled under the lock, so later adds take the immediate
                // unsubscribe path. The entries are unsubscribed outside the lock.
                list = a;
                a = null;
            }
            // we will only get here once
            c(list);
        }
    }

}
