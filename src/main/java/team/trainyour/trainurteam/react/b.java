package team.trainyour.trainurteam.react;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import m.m_2;

/**
 * Subscription that holds a set of subscriptions which are unsubscribed
 * together.
 */
public final class b implements m_2 {

    private Set<m_2> a;
    private volatile boolean b_3;

    public b() {
    }

    /**
     * Every entry is unsubscribed even if earlier ones throw. The collected throwables go to
     * m.n.b.d only after the loop. A null set (nothing was ever added) does nothing.
     */
    private static void c(Collection<m_2> subscriptions) {
    	if (subscriptions == null) {
    		return;
    	}
        List<Throwable> es = null;
        for (m_2 s : subscriptions) {
            try {
                s.f();
            } catch (Throwable e) {
                if (es == null) {
                    es = new ArrayList<Throwable>();
                }
                es.add(e);
            }
        }
        m.n.b.d(es);
    }

    public void a(final m_2 s) {
    	// A subscription that is already unsubscribed is never stored.
    	if (s.e()) {
    		return;
    	}
        // The volatile flag is read once without the lock for the fast path, then checked again
        // under the lock, because f() may close the set in between.
        if (!b_3) {
            synchronized (this) {
                if (!b_3) {
                    if (a == null) {
                        a = new HashSet<m_2>(4);
                    }
                    a.add(s);
                    return;
                }
            }
        }
        // Adding to a closed set unsubscribes the new entry at once instead of keeping it.
        s.f();
    }

    public void b(final m_2 s) {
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
                s.f();
            }
        }
    }
    
    @Override
    public boolean e() {
        return b_3;
    }

    @Override
    public void f() {
        if (!b_3) {
        	Set<m_2> list;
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
