/*
 * Checks the rx-style subscription types in this package as plain JUnit without Robolectric.
 * BooleanSubscription must run its action once. CompositeSubscription must unsubscribe its
 * members, members removed from it and members added after it closed, and gather thrown errors
 * into one CompositeException. SerialSubscription and MultipleAssignmentSubscription differ in
 * what happens to a replaced subscription, and Subscriptions.unsubscribed() is a shared instance
 * that is always unsubscribed.
 */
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

    /**
     * Builds a subscription whose unsubscribe action throws, carrying the given message.
     */
    private static Subscription failing(String message) {
        return Subscriptions.create(() -> {
            throw new IllegalStateException(message);
        });
    }

    @Test
    public void actionRunsOnceOnUnsubscribe() {
        AtomicInteger runs = new AtomicInteger();
        BooleanSubscription subscription = BooleanSubscription.create(runs::incrementAndGet);
        assertFalse(subscription.isUnsubscribed());
        subscription.unsubscribe();
        // The second unsubscribe must not run the action again, so the count stays at 1.
        subscription.unsubscribe();
        assertTrue(subscription.isUnsubscribed());
        assertEquals(1, runs.get());
    }

    @Test
    public void setUnsubscribesAllAndLateAdditions() {
        CompositeSubscription set = new CompositeSubscription();
        Subscription first = Subscriptions.empty();
        Subscription removed = Subscriptions.empty();
        set.add(first);
        set.add(removed);
        // Removing a member also unsubscribes it.
        set.remove(removed);
        assertTrue(removed.isUnsubscribed());
        set.unsubscribe();
        assertTrue(set.isUnsubscribed());
        assertTrue(first.isUnsubscribed());
        Subscription late = Subscriptions.empty();
        // Adding to a set that is already unsubscribed unsubscribes the newcomer at once.
        set.add(late);
        assertTrue(late.isUnsubscribed());
    }

    @Test
    public void setThrowsTheCollectedErrorsTogether() {
        CompositeSubscription set = new CompositeSubscription();
        Subscription plain = Subscriptions.empty();
        set.add(failing("one"));
        set.add(plain);
        // Two of the three members throw, placed on either side of one that does not.
        set.add(failing("two"));
        try {
            set.unsubscribe();
            fail();
        } catch (CompositeException e) {
            // Both failures are collected rather than stopping at the first.
            assertEquals(2, e.getExceptions().size());
        }
        // The member between the failing ones was still unsubscribed, so one error does not cut
        // the pass short.
        assertTrue(plain.isUnsubscribed());
    }

    @Test
    public void serialUnsubscribesThePreviousAndMultipleKeepsIt() {
        SerialSubscription serial = new SerialSubscription();
        Subscription first = Subscriptions.empty();
        serial.set(first);
        // Replacing the value of a SerialSubscription unsubscribes the one it held.
        serial.set(Subscriptions.empty());
        assertTrue(first.isUnsubscribed());

        MultipleAssignmentSubscription multiple = new MultipleAssignmentSubscription();
        Subscription kept = Subscriptions.empty();
        Subscription current = Subscriptions.empty();
        multiple.set(kept);
        multiple.set(current);
        // A MultipleAssignmentSubscription drops the old value without unsubscribing it.
        assertFalse(kept.isUnsubscribed());
        assertSame(current, multiple.get());
        multiple.unsubscribe();
        assertTrue(current.isUnsubscribed());
        // Unsubscribing the holder reaches only its current value.
        assertFalse(kept.isUnsubscribed());
    }

    @Test
    public void emptySubscriptionIsSharedAndAlwaysUnsubscribed() {
        // Both calls return the same instance.
        assertSame(Subscriptions.unsubscribed(), Subscriptions.unsubscribed());
        assertTrue(Subscriptions.unsubscribed().isUnsubscribed());
        assertFalse(Subscriptions.empty().isUnsubscribed());
    }
}
