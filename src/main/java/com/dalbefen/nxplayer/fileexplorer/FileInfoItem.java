/*
 * Pairs a listed file with a display tag, empty by default, which the presenter extends with
 * bracketed playlist names.
 */
package com.dalbefen.nxplayer.fileexplorer;

import java.io.File;

class FileInfoItem {
    File mFile;
    String mTag;

    FileInfoItem(File file) {
        mFile = file;
        mTag = "";
    }

    FileInfoItem(File file, String tag) {
        mFile = file;
        mTag = tag;
    }

    public File getFile() {
        return mFile;
    }
}
