/*
 * Plain record of a feature id and its start time, saved by TrialInfoParser.
 */
package com.dalbefen.nxplayer.common;

class TrialInfo {
    public String mFeatureId;           // feature id
    public long mStartTime;

    public TrialInfo() {
        mFeatureId = "none";
        mStartTime = 0;
    }
}
