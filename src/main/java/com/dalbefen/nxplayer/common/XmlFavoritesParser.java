/*
 * Stores favorite media categories in favorites.xml in the app's private files directory, and
 * filters them by media and category type. Inserts and removals read the whole list, change it in
 * memory using List.contains, which relies on MediaCategoryItem equality, and write it back only
 * if something changed. Each entry becomes an item element with name, categorytype, mediatype,
 * subtype and storage children, from which reading rebuilds MediaCategoryItem objects. A read
 * error yields null, so insert and remove return false without writing; a missing file yields an
 * empty list.
 */
package com.dalbefen.nxplayer.common;

import android.content.Context;
import android.util.Xml;

import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.sort.CategoryType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlFavoritesParser {
    private static final String TAG = "XmlFavoritesParser";

    private static final String FAVORITES_TITLE = "favorites";

    private static String getFileName() {
        return "favorites.xml";
    }

    /**
     * Returns false both when nothing was new and when reading failed. Example: stored [A, B] and
     * given [B, C], it writes [A, B, C] and returns the result of the write.
     */
    public static boolean insertCategoriesList(Context context, List<MediaCategoryItem> entries) {
        // read data and insert list
        List<MediaCategoryItem> entriesTotal  = readCategoriesList(context);
        if (entriesTotal != null && insertList(entriesTotal, entries)) {
            // write data
            return writeListToXml(context, FAVORITES_TITLE, entriesTotal, getFileName());
        }
        return false;
    }

    /**
     * An item repeated within srcList is added once, since each add is seen by the next contains
     * check.
     */
    private static boolean insertList(List<MediaCategoryItem> dstList, List<MediaCategoryItem> srcList) {
        boolean changed = false;
        for (MediaCategoryItem item : srcList) {
            if (!dstList.contains(item)) {
                dstList.add(item);
                changed = true;
            }
        }
        return changed;
    }

    private static List<MediaCategoryItem> readCategoriesList(Context context) {
        return readListFromXml(context, getFileName());
    }

    /**
     * Keeps items whose category type matches and whose media type equals the request or is
     * MediaType.ANY. After a read error it returns an empty list instead of null.
     */
    public static List<MediaCategoryItem> readCategoriesList(Context context, MediaType mediaType, CategoryType categoryType) {
        List<MediaCategoryItem> entriesTotal = readListFromXml(context, getFileName());
        List<MediaCategoryItem> result = new ArrayList<MediaCategoryItem>();
        if (entriesTotal == null) {
            return result;
        }

        for(MediaCategoryItem item : entriesTotal) {
            if ((item.getCategoryType() == categoryType) &&
                    ((item.getMediaType() == mediaType) || (item.getMediaType() == MediaType.ANY))) {
                result.add(item);
            }
        }

        return result;
    }

    private static List<MediaCategoryItem> readListFromXml(Context context, String xmlname) {
        List<MediaCategoryItem> entries = new ArrayList<MediaCategoryItem>();

        // getFileStreamPath resolves the same private file that openFileOutput writes in
        // writeListToXml.
        File xmlfile = context.getFileStreamPath(xmlname);

        if (FileUtils.fileExists(xmlfile)) {
            try (FileInputStream inputStream = new FileInputStream(xmlfile)) {

                XmlPullParser xmlpp = Xml.newPullParser();
                xmlpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xmlpp.setInput(inputStream, null);
                xmlpp.nextTag();

                // Values are collected across the child elements and become one entry at the
                // item's end tag.
                String name = null;
                MediaType mediaType = null;
                MediaType subType = null;
                CategoryType categoryType = null;
                String storage = null;

                for (int nEvent = xmlpp.getEventType(); nEvent != XmlPullParser.END_DOCUMENT; nEvent = xmlpp.next()) {
                    switch (nEvent) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            switch (xmlpp.getName()) {
                                case "item":
                                    name = null;
                                    mediaType = null;
                                    categoryType = null;
                                    storage = null;
                                    break;
                                case "name":
                                    // Each value element is followed by next() to reach its text.
                                    // If name, categorytype, mediatype or subtype is empty,
                                    // getText returns null, new String throws, and the whole read
                                    // returns null.
                                    xmlpp.next();
                                    name = new String(xmlpp.getText());
                                    break;
                                case "categorytype":
                                    xmlpp.next();
                                    categoryType = CategoryType.Companion.getType(new String(xmlpp.getText()));
                                    break;
                                case "mediatype":
                                    xmlpp.next();
                                    mediaType = MediaType.Companion.getType(new String(xmlpp.getText()));
                                    break;
                                case "subtype":
                                    xmlpp.next();
                                    subType = MediaType.Companion.getType(new String(xmlpp.getText()));
                                    break;
                                case "storage":
                                    // A null storage is written as empty text, so the next event
                                    // can be an END_TAG; the TEXT check keeps storage null in that
                                    // case.
                                    if (xmlpp.next() == XmlPullParser.TEXT) {
                                        storage = new String(xmlpp.getText());
                                    }
                                    break;
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            switch (xmlpp.getName()) {
                                case "item":
                                    // A child missing from an item leaves its field null; while no
                                    // subtype has been read, subtype falls back to mediatype.
                                    MediaCategoryItem entry =
                                            new MediaCategoryItem(name, 0, mediaType, (subType != null) ? subType : mediaType, categoryType, storage, null);
                                    entries.add(entry);
                                    break;
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Returns null rather than a partial list, so callers can tell a failed read from
                // an empty one.
                return null;
            }
        }

        return entries;
    }

    /**
     * Works like insertCategoriesList and returns false when none of the given entries were
     * stored.
     */
    public static boolean removeCategoriesList(Context context, List<MediaCategoryItem> entries) {
        // read data and remove list
        List<MediaCategoryItem> entriesTotal  = readCategoriesList(context);
        if (entriesTotal != null && removeList(entriesTotal, entries)) {
            // write data
            return writeListToXml(context, FAVORITES_TITLE, entriesTotal, getFileName());
        }
        return false;
    }

    private static boolean removeList(List<MediaCategoryItem> dstList, List<MediaCategoryItem> srcList) {
        boolean changed = false;
        for (MediaCategoryItem item : srcList) {
            if (dstList.contains(item)) {
                // List.remove(Object) drops only the first equal element, so an item stored twice
                // keeps one copy.
                dstList.remove(item);
                changed = true;
            }
        }
        return changed;
    }

    private static boolean writeListToXml(Context context, String groupName, List<MediaCategoryItem> entries, String xmlname) {
        // MODE_PRIVATE truncates and rewrites the file, so entries must be the complete list;
        // try-with-resources closes the stream.
        try (FileOutputStream outputStream = context.openFileOutput(xmlname, Context.MODE_PRIVATE)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outputStream, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, groupName);

            for (MediaCategoryItem entry : entries) {
                serializer.startTag(null, "item");

                serializer.startTag(null, "name");
                serializer.text(entry.getName());
                serializer.endTag(null, "name");

                serializer.startTag(null, "categorytype");
                // typeName() is the text that readListFromXml later passes to
                // CategoryType.Companion.getType and MediaType.Companion.getType.
                serializer.text(entry.getCategoryType().typeName());
                serializer.endTag(null, "categorytype");

                serializer.startTag(null, "mediatype");
                serializer.text(entry.getMediaType().typeName());
                serializer.endTag(null, "mediatype");

                serializer.startTag(null, "subtype");
                serializer.text(entry.getSubType().typeName());
                serializer.endTag(null, "subtype");

                serializer.startTag(null, "storage");
                // A null storage is written as empty text, which reads back as null.
                if (entry.getStorage() == null) {
                    serializer.text("");
                } else {
                    serializer.text(entry.getStorage());
                }
                serializer.endTag(null, "storage");

                serializer.endTag(null, "item");
            }

            serializer.endTag(null, groupName);
            serializer.endDocument();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
