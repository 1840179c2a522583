/*
 * Keeps lists of folder path strings in private XML files in the app's files directory, with one
 * file for each favourite kind named by FAV_FOLDER_TYPE. Each change is a full read-modify-write.
 * The public insert and remove methods load the current file with readListFromXml and merge or
 * strip entries in memory. They rewrite the whole file with writeListToXml only when the list
 * changed. The file has a root "folders" element with one "item" child per path, and reading gives
 * an empty list when the file is missing.
 */
package com.dalbefen.nxplayer.common;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlFolderParser {

    public static enum FAV_FOLDER_TYPE {
        FAV_FOLDERS,
        FAV_AUDIOS,
        FAV_VIDEOS,
        FAV_IMAGES
    }

    private final static String TAG = "XmlFolderParser";
    private final static String FOLDERS_TITLE = "folders";

    /**
     * AUDIO, VIDEO and IMAGE get their own lists; every other MediaType value falls through to
     * FAV_FOLDERS, which is stored in folders.xml.
     */
    public static FAV_FOLDER_TYPE getFavoriteFolderType(final MediaType media) {
        FAV_FOLDER_TYPE type = FAV_FOLDER_TYPE.FAV_FOLDERS;

        switch (media) {
            case AUDIO:
                type = FAV_FOLDER_TYPE.FAV_AUDIOS;
                break;
            case VIDEO:
                type = FAV_FOLDER_TYPE.FAV_VIDEOS;
                break;
            case IMAGE:
                type = FAV_FOLDER_TYPE.FAV_IMAGES;
                break;
            default:
                break;
        }

        return type;
    }

    private static String getFileName(final FAV_FOLDER_TYPE type) {
        switch (type) {
            case FAV_AUDIOS:
                return "fav_audio_folders.xml";
            case FAV_VIDEOS:
                return "fav_video_folders.xml";
            case FAV_IMAGES:
                return "fav_image_folders.xml";
            default:
                return "folders.xml";
        }
    }

    /**
     * Returns false both when every given folder was already stored, in which case nothing is
     * written, and when the write fails; true means the merged list was rewritten.
     */
    public static boolean insertFoldersList(final Context context, final List<String> foldersList,
            final FAV_FOLDER_TYPE type) {
        List<String> items = readFoldersList(context, type);

        if (insertList(items, foldersList))
            return writeListToXml(context, FOLDERS_TITLE, items, getFileName(type));

        return false;
    }

    /**
     * Appends the source entries that are missing and keeps the existing order, so stored [a, b]
     * merged with [b, c] becomes [a, b, c] and returns true. Merging [a] alone returns false. A
     * string repeated in srcList is added once, because the copy added first is then found by
     * contains.
     */
    private static boolean insertList(final List<String> dstList, final List<String> srcList) {
        boolean modified = false;

        for (String item : srcList) {
            if (!dstList.contains(item)) {
                dstList.add(item);
                modified = true;
            }
        }

        return modified;
    }

    public static List<String> readFoldersList(final Context context, final FAV_FOLDER_TYPE type) {
        return readListFromXml(context, getFileName(type));
    }

    private static List<String> readListFromXml(final Context context, final String fileName) {
        List<String> itemsList = new ArrayList<String>();
        // getFileStreamPath resolves the name in the same private directory that openFileOutput
        // writes to in writeListToXml.
        File xmlfile = context.getFileStreamPath(fileName);

        if (FileUtils.fileExists(xmlfile)) {
            InputStream xmlStream = null;
            try {
                xmlStream = new FileInputStream(xmlfile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(xmlStream, null);

                String item = null;

                // nextTag moves to the root start tag, so the loop starts there and walks every
                // later event.
                parser.nextTag();
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Every element named "item" is collected at any depth. nextText
                            // returns its text and leaves the parser on the matching end tag, so
                            // the next() below continues after it.
                            if (parser.getName().equals("item")) {
                                item = parser.nextText();
                                itemsList.add(item);
                                Log.d(TAG, "item = " + item);
                            }
                            break;

                        default:
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(xmlStream);
            }
        }

        return itemsList;
    }

    public static boolean removeFoldersList(final Context context, final List<String> foldersList,
            final FAV_FOLDER_TYPE type) {
        List<String> items = readFoldersList(context, type);

        if (removeList(items, foldersList))
            return writeListToXml(context, FOLDERS_TITLE, items, getFileName(type));

        return false;
    }

    /**
     * List.remove(Object) drops only the first equal entry for each source string; the method
     * returns true if at least one was found.
     */
    private static boolean removeList(final List<String> dstList, final List<String> srcList) {
        boolean modified = false;

        for (String item : srcList) {
            if (dstList.contains(item)) {
                dstList.remove(item);
                modified = true;
            }
        }

        return modified;
    }

    private static boolean writeListToXml(final Context context, final String title,
            final List<String> listItems, final String fileName) {
        FileOutputStream xmlStream = null;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            // MODE_PRIVATE replaces any existing contents, so listItems must be the complete list,
            // not just the changes.
            xmlStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            xmlSerializer.setOutput(xmlStream, "utf-8");
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.startTag(null, title);

            for(String item : listItems) {
                xmlSerializer.startTag(null, "item");
                xmlSerializer.text(item);
                xmlSerializer.endTag(null, "item");
            }

            xmlSerializer.endTag(null, title);
            xmlSerializer.endDocument();

            return true;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(xmlStream);
        }

        return false;
    }

    /**
     * The null check covers a stream that was never assigned because opening it threw.
     */
    private static void closeQuietly(final java.io.Closeable stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
