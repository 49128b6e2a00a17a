package team.trainyour.trainurteam.react;

import m.m_2;

/**
 * Subscription factory methods.
 */
public final class e_2 {

    /**
     * Creates a subscription without an action.
     *
     * @return a new subscription
     */
    public static m_2 b() {
        return m.v.a.a();
    }
    /**
     * Converts an action to a subscription that runs it when unsubscribed.
     *
     * @param action
     *            the action to convert
     * @return the subscription wrapping the action
     */
    public static m_2 a(m.o.a action) {
        return m.v.a.b(action);
    }
    /**
     * Returns a shared subscription that does nothing and is always unsubscribed.
     *
     * @return an empty subscription
     */
    public static m_2 c() {
        // The same instance is returned on every call.
        return a_4;
    }
    private static final a a_4 = new a();

    /**
     * f() does nothing and e() is always true, so this reports itself unsubscribed from the start.
     */
    static final class a implements m_2 {
        @Override
        public void f() {
            // do nothing
        }

        @Override
        public boolean e() {
            return true;
        }
    }
}
