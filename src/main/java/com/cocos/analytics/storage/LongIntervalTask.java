/*
 * Makes the same call as EventAddedTask: EventQueue.checkAndUploadLog on the queue it was built
 * with.
 */
package com.cocos.analytics.storage;

final class LongIntervalTask implements Runnable {
    private final EventQueue queue;

    LongIntervalTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        EventQueue.checkAndUploadLog(queue);
    }
}
