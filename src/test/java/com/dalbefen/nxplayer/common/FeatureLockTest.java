/*
 * Checks that a trial whose stored start time is older than its period stays locked when started
 * again, and that its remaining-time description is then the locked string.
 */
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

    @Test
    public void trialEndsAfterItsPeriod() {
        // A trial started eight days ago has ended, and starting it again changes nothing
        PreferencesHandler.putLong(context, "billing.adfree.fst", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        // The start time is stored under the feature key plus .fst; because one already exists,
        // starting the trial again keeps the eight-day-old start.
        FeatureLock.startTrial(context, "billing.adfree");
        assertTrue(FeatureLock.isLocked(context, "billing.adfree"));
        assertEquals(context.getString(com.dalbefen.nxplayer.R.string.locked), FeatureLock.getRemainedDurationDesc(context, "billing.adfree"));
    }
}
