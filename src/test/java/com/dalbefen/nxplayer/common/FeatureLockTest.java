package com.dalbefen.nxplayer.common;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FeatureLockTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final String CAST = "billing.castandsharingextension";

    @Test
    public void lockedUntilPurchased() {
        assertTrue(FeatureLock.isLocked(context, CAST));
        PreferencesHandler.putBoolean(context, "billing.unlockfeatures", true);
        assertFalse(FeatureLock.isLocked(context, "billing.adfree"));
        assertTrue(FeatureLock.isPurchased(context, CAST));
    }

    @Test
    public void trialUnlocksForItsPeriodOnly() {
        assertEquals(context.getString(com.dalbefen.nxplayer.R.string.notstarted), FeatureLock.getRemainedDurationDesc(context, CAST));
        FeatureLock.startTrial(context, CAST);
        assertTrue(FeatureLock.isTrialStarted(context, CAST));
        assertFalse(FeatureLock.isLocked(context, CAST));
        assertTrue(FeatureLock.isLocked(context, "billing.adfree"));
        assertFalse(TrialInfoParser.readInfo().isEmpty());
        // A trial started eight days ago has ended, and starting it again changes nothing
        PreferencesHandler.putLong(context, "billing.adfree.fst", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        FeatureLock.startTrial(context, "billing.adfree");
        assertTrue(FeatureLock.isLocked(context, "billing.adfree"));
        assertEquals(context.getString(com.dalbefen.nxplayer.R.string.locked), FeatureLock.getRemainedDurationDesc(context, "billing.adfree"));
    }
}
