/*
 * Checks that OrderedExecutor runs the tasks of one key one after another in submission order,
 * while a task of another key still runs when the first key's head task is blocked. Three latches
 * pace the test: release holds call-1 behind its first task, otherKeyRan proves call-2 was not
 * queued behind it, and done waits for all 50 ordered tasks before their recorded order is
 * compared with 0 to 49.
 */
package com.hp.lyncqos.bl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OrderedExecutorTest {

    @Test
    public void tasksOfOneKeyRunInOrderWhileAnotherKeyRunsBesideThem() throws Exception {
        // Several threads are needed so call-2 can get a thread while call-1's first task blocks
        // one.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        OrderedExecutor<String> executor = new OrderedExecutor<String>(pool);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch otherKeyRan = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(50);
        final List<Integer> order = new ArrayList<Integer>();

        // The first task of "call-1" blocks; the others of that key must wait behind it, in order,
        // while "call-2" runs.
        executor.submit("call-1", () -> await(release));
        for (int i = 0; i < 50; i++) {
            final int n = i;
            executor.submit("call-1", () -> {
                order.add(n);
                done.countDown();
            });
        }
        executor.submit("call-2", otherKeyRan::countDown);

        assertTrue(otherKeyRan.await(5, TimeUnit.SECONDS));
        // No numbered call-1 task may have run yet, since all of them wait behind the blocked
        // first task.
        assertTrue(order.isEmpty());
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        pool.shutdown();
        List<Integer> expected = new ArrayList<Integer>();
        for (int i = 0; i < 50; i++) {
            expected.add(i);
        }
        assertEquals(expected, order);
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
