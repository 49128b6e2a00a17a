/*
 * Checks that EventBus, given DefaultAndroidMainThreadSupport, does not deliver an event posted
 * from a background thread on that thread. The event is queued for the main looper and reaches the
 * MAIN-mode subscriber only when that looper runs.
 */
package org.greenrobot.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.greenrobot.eventbus.android.DefaultAndroidMainThreadSupport;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import team.trainyour.trainurteam.AppTestBase;

public class MainThreadSupportTest extends AppTestBase {
    public static class Subscriber {
        /**
         * Holds the thread of each delivery in order, so the test can check both how many
         * deliveries happened and where each one ran.
         */
        final List<Thread> threads = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(String event) {
            threads.add(Thread.currentThread());
        }
    }

    @Test
    public void backgroundPostIsDeliveredOnTheMainLooper() throws Exception {
        DefaultAndroidMainThreadSupport support = new DefaultAndroidMainThreadSupport();
        // The test thread counts as the main thread here, which is why the later call from the
        // poster thread must report false.
        assertTrue(support.isMainThread());
        EventBusBuilder builder = EventBus.builder();
        builder.mainThreadSupport = support;
        EventBus bus = builder.build();
        Subscriber subscriber = new Subscriber();
        bus.register(subscriber);

        // A one-element array lets the lambda hand back its result, and join() makes the write
        // visible to the test thread.
        boolean[] onMain = new boolean[1];
        Thread poster = new Thread(() -> {
            onMain[0] = support.isMainThread();
            bus.post("event");
        });
        poster.start();
        poster.join();
        assertFalse(onMain[0]);
        // The list is still empty after post returned, so delivery did not happen on the poster
        // thread.
        assertTrue(subscriber.threads.isEmpty());
        // Running the main looper's queued work performs the deferred delivery.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Looper.getMainLooper().getThread()), subscriber.threads);
    }
}
