/*
 * Paces database revocation rounds: a round is due once revocationDuration milliseconds have
 * passed since the last one. A caller claims the round with beginRevocation, which returns the
 * stored sequence, and then passes rules and their sequence to revoke. revoke applies the rules,
 * notifies the listeners queued through addListener, and records the new sequence and time in
 * preferences. revocationDone marks a claimed round, revoking blocks overlapping revoke calls, and
 * notifying keeps new listeners out while a snapshot is being notified.
 */
package com.lanretro.starmobile.beryllium.querytask;

import android.content.Context;

import com.lanretro.starmobile.beryllium.StreamingFileReputationManager;
import com.lanretro.starmobile.beryllium.database.ReputationDatabaseHelper;
import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;
import com.lanretro.starmobile.beryllium.util.PreferenceStore;
import com.lanretro.starmobile.beryllium.util.RevocationRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class RevocationManager {
    private static RevocationManager instance;

    private Context context;
    private boolean revocationDone;
    private boolean notifying;
    private long revokedDelta = 0;
    private long revocationDuration;
    private long latestRevokeTime;
    private int latestRevokeSequence;
    private boolean revoking = false;
    /**
     * Raw list of StreamingFileReputationManager objects waiting for the next revoke; cleared each
     * time revoke takes its snapshot.
     */
    private List pendingListeners;

    private ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private Lock writeLock = rwLock.writeLock();

    private RevocationManager(Context context) {
        this.context = context;
        this.revocationDone = false;
        this.notifying = false;
        revocationDuration = PreferenceStore.getInstance(context).
                getLong("revocationDuration", 600000L);
        latestRevokeTime = PreferenceStore.getInstance(context).
                getLong("latestRevokeTime", 0L);
        latestRevokeSequence = PreferenceStore.getInstance(context).
                getInt("latestRevokeRuleSequence", -1);
        pendingListeners = new ArrayList();
    }

    public static synchronized RevocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new RevocationManager(context);
        }
        return instance;
    }

    //Lock here only protect the data in the revocation manager.
    public final SubscribeResult addListener(StreamingFileReputationManager manager) {
        // Fails when no round is due or listeners are being notified, and the result then reports
        // whether the last revoke removed anything, judged by revokedDelta. Otherwise the manager
        // is queued and receives revokePending in the next revoke.
        try {
            writeLock.lock();
            if (!needRevoke() || notifying) {
                //cannot revoke
                return revokedDelta > 0 ? SubscribeResult.FAIL_BUT_DB_REVOKED : SubscribeResult.FAIL_BUT_NO_DB_REVOKED;
            }
            pendingListeners.add(manager);
            return SubscribeResult.SUCCESS;
        } finally {
            writeLock.unlock();
        }
    }

    public final void setRevocationDuration(long duration) {
        try {
            writeLock.lock();
            revocationDuration = duration;
            PreferenceStore.getInstance(context).
                    putValue("revocationDuration", Long.valueOf(revocationDuration));
        } finally {
            writeLock.unlock();
        }
    }

    public final void revoke(List listOfRules, int newSequence) {
        int usingSeq;
        List pendingCopy;
        try {
            writeLock.lock();
            // revoke proceeds only after beginRevocation has set this flag, so a call without a
            // claimed round is ignored, and so is a second call after the round has finished and
            // cleared it.
            if (!revocationDone) {
                BerylliumLogger.getLogger().debug("this round of revocation had been done, ignore " + newSequence);
                return;
            }
            if (revoking) {
                BerylliumLogger.getLogger().debug("other thread is revoking, ignore this one with seq " + newSequence);
                return;
            }
            revoking = true;
            revokedDelta = 0;
            // Rules apply only when the sequence moves forward and the list has entries; otherwise
            // the stored sequence is kept, though listeners are still notified and the time is
            // still recorded. revokedDelta sums what each rule's revoke returns, e.g. 2 + 0 + 3
            // gives 5.
            if (newSequence > latestRevokeSequence && listOfRules != null && !listOfRules.isEmpty()) {
                Iterator it = listOfRules.iterator();
                while (it.hasNext()) {
                    RevocationRule revocationRule = (RevocationRule) it.next();
                    revokedDelta += revocationRule.revoke(context);
                }
                usingSeq = newSequence;
            } else {
                usingSeq = latestRevokeSequence;
            }
            notifying = true;
            // Listeners are copied and the list cleared under the lock, then notified after it is
            // released, so the callbacks do not run inside the write lock.
            pendingCopy = new ArrayList(pendingListeners);
            pendingListeners.clear();
        } finally {
            writeLock.unlock();
        }
        for (Object pendingListener : pendingCopy) {
            ((StreamingFileReputationManager) pendingListener).revokePending(revokedDelta > 0);
        }
        try {
            writeLock.lock();
            BerylliumLogger.getLogger().debug("set revoke done with new sequence " + usingSeq);
            latestRevokeSequence = usingSeq;
            PreferenceStore.getInstance(context).
                    putValue("latestRevokeRuleSequence", Integer.valueOf(latestRevokeSequence));
            // Recording the time restarts the revocationDuration wait that needRevoke checks.
            latestRevokeTime = System.currentTimeMillis();
            PreferenceStore.getInstance(context).
                    putValue("latestRevokeTime", Long.valueOf(latestRevokeTime));
            notifying = false;
            revoking = false;
            //After finishing the revoke, wait for the next beginRevocation() to do it again
            revocationDone = false;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Takes no lock itself; the callers in this class call it while holding the write lock. With
     * the default 600000 ms and a stored time of 0, the first check returns true.
     */
    public final boolean needRevoke() {
        long currentTime = System.currentTimeMillis();
        if (currentTime > (latestRevokeTime + revocationDuration)) {
            BerylliumLogger.getLogger().verbose("need revoke, duration is " + revocationDuration
                    + ", delta time is " + (currentTime - latestRevokeTime)
                    + ", latest sequence is 0x" + Integer.toHexString(latestRevokeSequence));
            return true;
        }
        return false;
    }

    /**
     * Returns null when no round is due or one is already claimed; otherwise it claims the round
     * and returns the stored sequence. The exception is no stored sequence (-1) with reputations
     * already in the database, which yields 0; an empty database with no sequence returns -1.
     */
    public final Integer beginRevocation() {
        try {
            writeLock.lock();
            if (!needRevoke()) {
                //no need to revoke
                return null;
            } else {
                boolean previousDone = revocationDone;
                revocationDone = true;
                if (previousDone) {
                    //if previous revoke has been done
                    return null;
                } else {
                    if (latestRevokeSequence == -1
                            && ReputationDatabaseHelper.getInstance(context).countReputations() > 0) {
                        //no stored sequence but existing reputations: start from zero
                        return 0;
                    }
                    return latestRevokeSequence;
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    public final boolean isRevocationDone() {
        return revocationDone;
    }
}
