/*
 * Runnable that runs EventQueue.checkAndUploadLog on the queue it was built with.
 */
package com.cocos.analytics.storage;

final class EventAddedTask implements Runnable {
    private final EventQueue queue;

    EventAddedTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        EventQueue.checkAndUploadLog(queue);
    }
}
