package team.trainyour.trainurteam.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Subscription;
import rx.exceptions.CompositeException;

public class SubscriptionsTest {

    private static Subscription failing(String message) {
        return e_2.a(() -> {
            throw new IllegalStateException(message);
        });
    }

    @Test
    public void actionRunsOnceOnUnsubscribe() {
        AtomicInteger runs = new AtomicInteger();
        a subscription = a.b(runs::incrementAndGet);
        assertFalse(subscription.isUnsubscribed());
        subscription.unsubscribe();
        subscription.unsubscribe();
        assertTrue(subscription.isUnsubscribed());
        assertEquals(1, runs.get());
    }

    @Test
    public void setUnsubscribesAllAndLateAdditions() {
        b set = new b();
        Subscription first = e_2.b();
        Subscription removed = e_2.b();
        set.a(first);
        set.a(removed);
        set.b(removed);
        assertTrue(removed.isUnsubscribed());
        set.unsubscribe();
        assertTrue(set.isUnsubscribed());
        assertTrue(first.isUnsubscribed());
        Subscription late = e_2.b();
        set.a(late);
        assertTrue(late.isUnsubscribed());
    }

    @Test
    public void setThrowsTheCollectedErrorsTogether() {
        b set = new b();
        Subscription plain = e_2.b();
        set.a(failing("one"));
        set.a(plain);
        set.a(failing("two"));
        try {
            set.unsubscribe();
            fail();
        } catch (CompositeException e) {
            assertEquals(2, e.getExceptions().size());
        }
        assertTrue(plain.isUnsubscribed());
    }

    @Test
    public void serialUnsubscribesThePreviousAndMultipleKeepsIt() {
        c_2 serial = new c_2();
        Subscription first = e_2.b();
        serial.a(first);
        serial.a(e_2.b());
        assertTrue(first.isUnsubscribed());

        d_2 multiple = new d_2();
        Subscription kept = e_2.b();
        Subscription current = e_2.b();
        multiple.b(kept);
        multiple.b(current);
        assertFalse(kept.isUnsubscribed());
        assertSame(current, multiple.a());
        multiple.unsubscribe();
        assertTrue(current.isUnsubscribed());
        assertFalse(kept.isUnsubscribed());
    }

    @Test
    public void emptySubscriptionIsSharedAndAlwaysUnsubscribed() {
        assertSame(e_2.c(), e_2.c());
        assertTrue(e_2.c().isUnsubscribed());
        assertFalse(e_2.b().isUnsubscribed());
    }
}
