/*
 * Saves a list of TrialInfo records as a small XML file in the app's external folder and reads it
 * back. Each record becomes an item element whose feature and starttime children hold
 * Base64-encoded text; reading decodes both and turns starttime back into a long. Reading returns
 * an empty list when the file cannot be read, and on the first parse error it returns the items
 * collected so far. writeInfo replaces the whole file with the given list, so a caller changes
 * entries by reading, editing the list and writing it back.
 */
package com.dalbefen.nxplayer.common;

import android.util.Base64;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class TrialInfoParser {
    private static final String INFO_TITLE = "info";
    private static final String INFO_FILE = ".infoft";

    private static File getInfoFile() {
        // The file name is joined to the external folder path with a slash.
        return new File(FileUtils.getAppExternalFolder() + "/" + INFO_FILE);
    }

    public static List<TrialInfo> readInfo() {
        return readInfoFromXml(getInfoFile());
    }

    private static List<TrialInfo> readInfoFromXml(File xmlfile) {
        List<TrialInfo> entries = new ArrayList<TrialInfo>();

        if (FileUtils.fileCanRead(xmlfile)) {
            try {
                FileInputStream fat = new FileInputStream(xmlfile);

                XmlPullParser xmlpp = Xml.newPullParser();
                xmlpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xmlpp.setInput(fat, null);
                // Moves to the root info element before the loop, so the loop's first event is
                // that START_TAG, which matches none of the names below.
                xmlpp.nextTag();

                TrialInfo entry = null;
                for (int nEvent = xmlpp.getEventType(); nEvent != XmlPullParser.END_DOCUMENT; nEvent = xmlpp.next()) {
                    switch (nEvent) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // An item start begins a new record. The feature and starttime
                            // branches write into it, so a feature or starttime element outside an
                            // item meets a null entry, and the exception that follows ends parsing
                            // through the catch.
                            if (xmlpp.getName().equals("item")) {
                                entry = new TrialInfo();
                            }
                            if (xmlpp.getName().equals("feature")) {
                                xmlpp.next();
                                // Steps to the text event, decodes the Base64 payload and builds a
                                // string with the platform default charset, the same charset
                                // getBytes uses in writeInfoToXml.
                                String feature = new String(Base64.decode(xmlpp.getText(), Base64.DEFAULT));
                                entry.mFeatureId = feature;
                            } else if (xmlpp.getName().equals("starttime")) {
                                xmlpp.next();
                                // The start time was written as a decimal string before encoding,
                                // so it is decoded first and then parsed; a value that is not a
                                // number throws and stops parsing.
                                long stime = Long.parseLong(new String(Base64.decode(xmlpp.getText(), Base64.DEFAULT)));
                                entry.mStartTime = stime;
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // A record is added only when its item closes, so an item cut off at
                            // the end of the file is dropped.
                            if (xmlpp.getName().equals("item")) {
                                entries.add(entry);
                                entry = null;
                            }
                            break;
                    }
                }
                fat.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return entries;
    }

    public static void writeInfo(List<TrialInfo> entries) {
        writeInfoToXml(entries, getInfoFile());
    }

    /**
     * Returns true once the closing tags are written and false on any exception; writeInfo ignores
     * the result. A null list writes an empty info root.
     */
    private static boolean writeInfoToXml(List<TrialInfo> entries, File xmlfile) {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            FileOutputStream fat = new FileOutputStream(xmlfile);
            serializer.setOutput(fat, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, INFO_TITLE);

            if (entries != null) {
                for (TrialInfo entry : entries) {
                    serializer.startTag(null, "item");

                    serializer.startTag(null, "feature");
                    // Both values are turned into platform-default bytes and Base64-encoded, which
                    // readInfoFromXml reverses.
                    serializer.text(Base64.encodeToString(entry.mFeatureId.getBytes(), Base64.DEFAULT));
                    serializer.endTag(null, "feature");

                    serializer.startTag(null, "starttime");
                    serializer.text(Base64.encodeToString(Long.toString(entry.mStartTime).getBytes(), Base64.DEFAULT));
                    serializer.endTag(null, "starttime");

                    serializer.endTag(null, "item");
                }
            }

            serializer.endTag(null, INFO_TITLE);
            serializer.endDocument();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
