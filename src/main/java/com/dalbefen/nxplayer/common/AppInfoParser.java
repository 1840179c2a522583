/*
 * Saves and loads an AppInfo as a small XML file named .info in the app's external folder. Writing
 * nests version and starttime inside release inside info, each as Base64 text. Reading scans start
 * tags by name at any depth, decodes the text that follows, and fills a fresh AppInfo. A missing
 * file returns all defaults; a read error keeps whatever fields were set before it. writeInfo
 * ignores the boolean that writeInfoToXml returns.
 */
package com.dalbefen.nxplayer.common;

import android.util.Base64;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AppInfoParser {
    private static final String INFO_FILE = ".info";
    private static final String INFO_TITLE = "info";

    private static File getInfoFile() {
        return new File(FileUtils.getAppExternalFolder() + "/" + INFO_FILE);
    }

    public static AppInfo readInfo() {
        return readInfoFromXml(getInfoFile());
    }

    private static AppInfo readInfoFromXml(File file) {
        // The defaults double as the result when the file does not exist.
        AppInfo info = new AppInfo();
        if (!FileUtils.fileExists(file))
            return info;

        try {
            FileInputStream fileIS = new FileInputStream(file);
            XmlPullParser xmlPP = Xml.newPullParser();
            xmlPP.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPP.setInput(fileIS, null);
            // nextTag skips the XML declaration and whitespace up to the root tag, so the loop
            // starts on a START_TAG event.
            xmlPP.nextTag();
            for (int event = xmlPP.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlPP.next()) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (xmlPP.getName().equals("version")) {
                            // Advances to the element's text; an empty element yields no text,
                            // decoding fails, and the catch ends the read.
                            xmlPP.next();
                            info.mVersionName = new String(Base64.decode(xmlPP.getText(), Base64.DEFAULT));
                        } else if (xmlPP.getName().equals("starttime")) {
                            xmlPP.next();
                            // For example a start time of 1000 is stored as "MTAwMA==", which
                            // decodes to "1000" and parses back to 1000; non-numeric text throws
                            // and ends the read.
                            info.mStartTime = Long.parseLong(new String(Base64.decode(xmlPP.getText(), Base64.DEFAULT)));
                        }
                        break;
                    default:
                        break;
                }
            }
            fileIS.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    public static void writeInfo(AppInfo info) {
        writeInfoToXml(info, getInfoFile());
    }

    private static boolean writeInfoToXml(AppInfo info, File file) {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(new FileOutputStream(file), "utf-8");
            serializer.startDocument("utf-8", true); // <?xml version='1.0' encoding='utf-8' standalone='yes' ?>
            serializer.startTag(null, INFO_TITLE);
            serializer.startTag(null, "release");
            // version
            serializer.startTag(null, "version");
            // Bytes come from the platform default charset, and readInfoFromXml rebuilds the
            // string with the same default, so both sides match.
            serializer.text(Base64.encodeToString(info.mVersionName.getBytes(), Base64.DEFAULT));
            serializer.endTag(null, "version");
            // start time
            serializer.startTag(null, "starttime");
            // The number is written as decimal text first, so readInfoFromXml needs Long.parseLong
            // after decoding.
            serializer.text(Base64.encodeToString(Long.toString(info.mStartTime).getBytes(), Base64.DEFAULT));
            serializer.endTag(null, "starttime");

            serializer.endTag(null, "release");
            serializer.endTag(null, INFO_TITLE);
            serializer.endDocument();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
