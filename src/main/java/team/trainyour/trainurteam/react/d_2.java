package team.trainyour.trainurteam.react;

import m.m_2;

/**
 * Subscription that represents a group of Subscriptions that are unsubscribed
 * together.
 */
public final class d_2 implements m_2 {

	/**
	 * All state lives in this holder; e() and f() only forward to it.
	 */
	final m.p.d.b a = new m.p.d.b();
	
    public m_2 a() {
    	return a.a();
    }

    /**
     * Adds a new subscription to this group.
     *
     * @param s
     *            the subscription to add
     */
    public void b(m_2 s) {
        // Null is rejected here, before it reaches the holder.
        if(s == null) {
            throw new IllegalArgumentException("Subscription can not be null");
        }
        a.c(s);
    }

    @Override
    public boolean e() {
        return a.e();
    }

    @Override
    public void f() {
    	a.f();
    }
}
