/*
 * Checks MyJobService's queue through a subclass that records what it runs. Three starts are
 * issued while the first item is held back; the one marked redundant is dropped, the other two run
 * in start order, and the stop hook runs last. After destroy, isRunning reports false.
 */
package tw.mivetra.easyreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyJobServiceTest {

    /**
     * log is a CopyOnWriteArrayList because the work runs off the test thread while the test reads
     * it. The queued latch holds the first item until every start is in; once counted down, it
     * lets later items pass at once.
     */
    public static class Recorder extends MyJobService {
        final List<String> log = new CopyOnWriteArrayList<>();
        final CountDownLatch stopped = new CountDownLatch(1);
        final CountDownLatch queued = new CountDownLatch(1);

        @Override
        protected void onHandleWork(Intent intent) {
            try {
                queued.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            log.add(intent.getStringExtra("n"));
        }

        @Override
        protected boolean isRedundantStart(Intent intent, int startId) {
            return intent.hasExtra("skip");
        }

        @Override
        protected void onJobStopped() {
            log.add("stopped");
            stopped.countDown();
        }
    }

    @Test
    public void runsQueuedWorkInOrderThenStops() throws Exception {
        ServiceController<Recorder> c = Robolectric.buildService(Recorder.class).create();
        Recorder s = c.get();
        assertTrue(MyJobService.isRunning(s, Recorder.class));
        s.onStartCommand(new Intent().putExtra("n", "a"), 0, 1);
        // The skip extra makes isRedundantStart return true, so "x" never reaches onHandleWork and
        // never appears in the log.
        s.onStartCommand(new Intent().putExtra("n", "x").putExtra("skip", true), 0, 2);
        s.onStartCommand(new Intent().putExtra("n", "b"), 0, 3);
        s.queued.countDown();
        assertTrue(s.stopped.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("a", "b", "stopped"), s.log);
        c.destroy();
        assertFalse(MyJobService.isRunning(s, Recorder.class));
    }
}
