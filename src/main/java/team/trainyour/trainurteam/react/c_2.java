package team.trainyour.trainurteam.react;

import m.m_2;

/**
 * Subscription that represents a group of Subscriptions that are unsubscribed
 * together.
 */
public final class c_2 implements m_2 {

	final m.p.d.b a = new m.p.d.b();

	/**
	 * Adds a new subscription to this group.
	 *
	 * @param s
	 *            the subscription to add
	 */
	public void a(m_2 s) {
		// Null is rejected here, before it can reach the shared holder.
		if(s == null) {
			throw new IllegalArgumentException("Subscription can not be null");
		}
		a.b(s);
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
