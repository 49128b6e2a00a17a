package team.trainyour.trainurteam.react;

import java.util.concurrent.atomic.AtomicReference;

import m.m_2;

/**
 * Subscription that can be checked for status and that runs an optional action once when
 * unsubscribed.
 */
public final class a implements m_2 {

    /**
     * Creates and returns a new instance without an action.
     *
     * @return a new instance
     */
    public static a a() {
        return new a();
    }
    /**
     * Creates and returns an instance that invokes the given action when
     * unsubscribed, on the calling thread.
     * 
     * @param onUnsubscribe
     *            action to invoke on unsubscribe, on the calling thread.
     * @return a new instance
     */
    public static a b(m.o.a onUnsubscribe) {
        return new a(onUnsubscribe);
    }

    // Marker stored in place of the action once unsubscribed
    static final m.o.a b = new m.o.a() {
        @Override
        public void call() {

        }
    };
    final AtomicReference<m.o.a> a;

    public a() {
        a = new AtomicReference<m.o.a>();
    }
    private a(m.o.a action) {
        this.a = new AtomicReference<m.o.a>(action);
    }

    @Override
    public boolean e() {
        return a.get() == b;
    }

    @Override
    public void f() {
        // A plain read first lets an already unsubscribed instance skip the atomic write.
        m.o.a current = a.get();
        if (current != b) {
            // getAndSet hands the previous action to exactly one caller, so the action runs at
            // most once even when several threads unsubscribe together.
            current = a.getAndSet(b);
            // Null means the instance was created without an action.
            if (current != null && current != b) {
                current.call();
            }

        }
    }
}
