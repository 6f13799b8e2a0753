package com.hp.lyncqos.bl.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

/**
 * Runs tasks on the given executor so that tasks with the same key run one at a time, in the
 * order they were submitted. Tasks with different keys run in parallel.
 */
public class OrderedExecutor<K> {
    /**
     * Executor the tasks run on
     */
    private final ExecutorService executor;
    /**
     * Tasks waiting behind the running task of each key. A key is present only while one of its
     * tasks is running or waiting, and is removed when its queue is drained.
     */
    private final Map<K, Queue<Runnable>> pending = new HashMap<>();

    public OrderedExecutor(final ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Runs the task after all tasks submitted earlier with the same key have finished.
     *
     * @param key ordering key
     * @param task task to run
     */
    public void submit(final K key, final Runnable task) {
        synchronized (pending) {
            Queue<Runnable> queue = pending.get(key);
            if (queue != null) {
                queue.add(task);
                return;
            }
            pending.put(key, new LinkedList<Runnable>());
        }
        execute(key, task);
    }

    private void execute(final K key, final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    Runnable next;
                    synchronized (pending) {
                        next = pending.get(key).poll();
                        if (next == null) {
                            pending.remove(key);
                        }
                    }
                    if (next != null) {
                        execute(key, next);
                    }
                }
            }
        });
    }
}
