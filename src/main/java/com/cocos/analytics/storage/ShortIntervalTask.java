/*
 * Runs EventQueue.sendHeartbeat on its queue, which queues a row only while heartbeat is enabled.
 */
package com.cocos.analytics.storage;

final class ShortIntervalTask implements Runnable {
    private final EventQueue queue;

    ShortIntervalTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        EventQueue.sendHeartbeat(queue);
    }
}
