package com.dalbefen.nxplayer.common;

import android.content.Context;

import com.dalbefen.nxplayer.R;

import java.util.List;

/**
 * The purchase and free-trial gate of a feature, named by its preference key ("billing.adfree", ...).
 * A feature is open once purchased (its key, or "billing.unlockfeatures" for all of them) or while
 * its trial runs. A trial starts once, is recorded in the "<key>.fst" preference and in the trial
 * file (the earlier record counts), and ends TRIAL_PERIOD later.
 */
public class FeatureLock {
    private static final String TRIAL_START_SUFFIX = ".fst";
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;
    private static final long TRIAL_PERIOD = 7 * DAY;

    public static boolean isPurchased(Context context, String key) {
        return PreferencesHandler.getBoolean(context, key, false)
                || PreferencesHandler.getBoolean(context, Constants.BillingUnlockFeaturesKey, false);
    }

    public static boolean isLocked(Context context, String key) {
        return !isPurchased(context, key) && getRemainedDuration(context, key) <= 0;
    }

    public static boolean isTrialStarted(Context context, String key) {
        return getTrialStartTime(context, key) > 0;
    }

    public static void startTrial(Context context, String key) {
        if (isTrialStarted(context, key))
            return;
        TrialInfo info = new TrialInfo();
        info.mFeatureId = key;
        info.mStartTime = System.currentTimeMillis();
        List<TrialInfo> entries = TrialInfoParser.readInfo();
        entries.add(info);
        TrialInfoParser.writeInfo(entries);
        PreferencesHandler.putLong(context, key + TRIAL_START_SUFFIX, info.mStartTime);
    }

    public static String getRemainedDurationDesc(Context context, String key) {
        return getRemainedDurationDesc(context, key, false);
    }

    /**
     * The time left of a running trial; before the trial, the whole period when periodIfNotStarted
     * is set, else "not started"; after it, "locked".
     */
    public static String getRemainedDurationDesc(Context context, String key, boolean periodIfNotStarted) {
        if (!isTrialStarted(context, key))
            return periodIfNotStarted ? formatDuration(TRIAL_PERIOD) : context.getString(R.string.notstarted);
        long remained = getRemainedDuration(context, key);
        return remained > 0 ? formatDuration(remained) : context.getString(R.string.locked);
    }

    private static String formatDuration(long duration) {
        return duration >= DAY ? String.format("%dd %dh", duration / DAY, duration % DAY / HOUR)
                : String.format("%dh %dm", duration / HOUR, duration % HOUR / 60000);
    }

    private static long getTrialStartTime(Context context, String key) {
        long start = PreferencesHandler.getLong(context, key + TRIAL_START_SUFFIX, 0);
        for (TrialInfo info : TrialInfoParser.readInfo()) {
            if (key.equals(info.mFeatureId) && info.mStartTime > 0 && (start == 0 || info.mStartTime < start))
                start = info.mStartTime;
        }
        return start;
    }

    // A clock set back before the start ends the trial.
    private static long getRemainedDuration(Context context, String key) {
        long start = getTrialStartTime(context, key);
        long now = System.currentTimeMillis();
        return start > 0 && now >= start ? Math.max(0, start + TRIAL_PERIOD - now) : 0;
    }
}
