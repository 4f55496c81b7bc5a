/*
 * Uploads one batch of stored events and deletes it when the server accepts it or rejects it for
 * good. It stops early when the database is closed or empty or no network is available.
 */
package com.cocos.analytics.storage;

import android.text.TextUtils;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.common.LogReporter;
import com.cocos.analytics.common.Logger;

final class LogUploadTask implements Runnable {
    LogUploadTask(EventQueue queue) {
    }

    @Override
    public final void run() {
        boolean bDelRecords = false;
        if (!EventDatabase.isOpen()) {
            return;
        }

        if (EventDatabase.countRecords() == 0) {
            return;
        }

        if (!LogReporter.isNetworkAvailable(CAAgent.sharedInstance().getContext())) {
            return;
        }

        // The ids queryRecords records for this batch are the ones deletePendingRecords removes
        // below.
        String records = EventDatabase.queryRecords(100);
        if (TextUtils.isEmpty(records)) {
            Logger.logDebug("data returned by queryRecordsByCount is empty!");
            return;
        }

        LogReporter response = LogReporter.postLog(records);
        // A null response leaves bDelRecords false, so the batch stays for a later run.
        if (response != null) {
            if (!response.isSuccess()) {
                Logger.logDebug("send log failed!");
                // A failure with one of the statuses 101 to 104 drops the rows as if they were
                // sent. Any other failure keeps them for a retry.
                bDelRecords = !response.isRetryable();
            } else {
                Logger.logDebug("send log succeeded!");
                bDelRecords = true;
            }
        }

        if (bDelRecords) {
            EventDatabase.deletePendingRecords();
        }
    }
}
