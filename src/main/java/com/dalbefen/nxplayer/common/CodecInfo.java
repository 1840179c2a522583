/*
 * Holds one codec's name and a list of MIME-type and description pairs. addCapability appends them
 * in call order. Capability is a non-static inner class, so each instance belongs to an enclosing
 * CodecInfo.
 */
package com.dalbefen.nxplayer.common;

import java.util.ArrayList;
import java.util.List;

public class CodecInfo {
    public class Capability {
        public String mMimeType;
        public String mDescription;

        public Capability(String mimeType, String description) {
            mMimeType = mimeType;
            mDescription = description;
        }
    }

    public String mCodecName;
    public List<Capability> mCapabilities = new ArrayList<Capability>();

    public CodecInfo(String codecName) {
        mCodecName = codecName;
    }

    public void addCapability(String mimeType, String description) {
        mCapabilities.add(new Capability(mimeType, description));
    }
}
