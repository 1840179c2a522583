/*
 * Stores the playlist catalogue as one XML file, playlists.xml, in the folder given by
 * FileUtils.getAppExternalFolder rather than in Context storage. Every reader parses the whole
 * file through readPlaylistsList and then filters the entries in memory by media type, subtype or
 * backup flag. For type and subtype, MediaType.ANY acts as a wildcard. Writers replace the whole
 * file: insertPlaylistsList reads, appends and rewrites, while writePlaylistsList stores the given
 * list as it is. Each entry is an "item" element with name, type, subtype and backup children.
 */
package com.dalbefen.nxplayer.common;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlPlaylistParser {

    private final static String TAG = "XmlPlaylistParser";
    private final static String PLAYLISTS_TITLE = "playlists";
    private final static String PLAYLISTS_FILENAME = "playlists.xml";

    /**
     * The path is rebuilt from FileUtils on each call, so reads and writes both use whatever
     * folder it returns at that moment.
     */
    private static File getPlaylistFile() {
        return new File(FileUtils.getAppExternalFolder() + "/" + PLAYLISTS_FILENAME);
    }

    /**
     * Items missing from dstList by contains are appended after the existing ones, in their given
     * order.
     */
    private static boolean insertList(final List<XmlPlaylistItem> dstList, final List<XmlPlaylistItem> srcList) {
        boolean modified = true;

        for (XmlPlaylistItem item : srcList) {
            if (!dstList.contains(item)) {
                dstList.add(item);
            }
        }

        return modified;
    }

    /**
     * Read, merge, then write the whole file; the result is the result of the write.
     */
    public static boolean insertPlaylistsList(final List<XmlPlaylistItem> itemList) {
        List<XmlPlaylistItem> items = readPlaylistsList();
        insertList(items, itemList);
        return writeListToXml(PLAYLISTS_TITLE, items, getPlaylistFile());
    }

    private static List<XmlPlaylistItem> readListFromXml(final File file) {
        List<XmlPlaylistItem> itemList = new ArrayList<XmlPlaylistItem>();
        if (FileUtils.fileExists(file)) {
            // try-with-resources closes the stream whether parsing finishes or throws.
            try (InputStream xmlStream = new FileInputStream(file)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(xmlStream, null);

                // get root of XML file
                parser.nextTag();

                int eventType = parser.getEventType();
                XmlPlaylistItem item = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = null;
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            // A record opens at each "item" start tag, and the child branches
                            // below fill it. It is added only at the matching end tag, so an entry
                            // cut short by an error is dropped.
                            if (name.equals("item")) {
                                item = new XmlPlaylistItem();
                            } else if (name.equals("name")) {
                                parser.next();
                                item.mName = parser.getText();
                            } else if (name.equals("backup")) {
                                parser.next();
                                // parseBoolean gives true only for "true" in any letter case, so
                                // any other backup text reads as false.
                                item.mBackuped = Boolean.parseBoolean(parser.getText());
                            } else if (name.equals("type")) {
                                parser.next();
                                item.mMediaType = MediaType.Companion.getType(parser.getText().toLowerCase());
                            } else if (name.equals("subtype")) {
                                parser.next();
                                item.mSubType = MediaType.Companion.getType(parser.getText().toLowerCase());
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            if (name.equals("item")) {
                                // An entry with no "subtype" element takes its media type as its
                                // subtype, so the subtype filters below and the writer get a
                                // value.
                                if (item.mSubType == null)
                                    item.mSubType = item.mMediaType;
                                itemList.add(item);
                                item = null;
                            }
                            break;

                        default:
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return itemList;
    }

    public static List<XmlPlaylistItem> readPlaylistsList() {
        return readListFromXml(getPlaylistFile());
    }

    public static List<XmlPlaylistItem> readPlaylistsList(final MediaType type, final MediaType subType) {
        List<XmlPlaylistItem> list = new ArrayList<>();
        for (XmlPlaylistItem item : readPlaylistsList()) {
            // An entry is kept only if it passes both checks. For example, type VIDEO with subType
            // ANY returns every video playlist whatever its subtype, and ANY with ANY returns all
            // entries.
            if ((type != MediaType.ANY && item.getMediaType() != type) ||
                    (subType != MediaType.ANY && item.getSubType() != subType))
                continue;

            list.add(item);
        }
        return list;
    }

    /**
     * The HashSet merges repeated names, and its iteration order does not follow the file order.
     */
    public static HashSet<String> readPlaylistsNameList() {
        HashSet<String> set = new HashSet<>();
        for (XmlPlaylistItem item : readPlaylistsList()) {
            set.add(item.getName());
        }
        return set;
    }

    public static List<String> readPlaylistsNameList(final MediaType type, final MediaType subType) {
        List<String> list = new ArrayList<String>();
        for (XmlPlaylistItem item : readPlaylistsList()) {
            if ((type != MediaType.ANY && item.getMediaType() != type) ||
                (subType != MediaType.ANY && subType != item.getSubType()))
                continue;
            list.add(item.getName());
        }
        return list;
    }

    /**
     * Filters like the two-argument version and also requires an exact match on the backup flag.
     */
    public static List<String> readPlaylistsNameList(final MediaType type, final MediaType subType, final boolean backup) {
        List<String> list = new ArrayList<String>();
        for (XmlPlaylistItem item : readPlaylistsList()) {
            if ((type != MediaType.ANY && item.getMediaType() != type) ||
                    (subType != MediaType.ANY && subType != item.getSubType())
                || item.getBackuped() != backup)
                continue;
            list.add(item.getName());
        }
        return list;
    }

    /**
     * Filters by backup flag only and keeps the file order.
     */
    public static List<String> readPlaylistsNameList(final boolean backup) {
        List<String> items = new ArrayList<String>();
        for (XmlPlaylistItem item : readPlaylistsList()) {
            if (item.getBackuped() == backup) items.add(item.getName());
        }
        return items;
    }

    private static boolean writeListToXml(final String title, final List<XmlPlaylistItem> itemList, final File file) {
        // FileOutputStream truncates the file, so itemList must be the whole catalogue.
        try (FileOutputStream xmlStream = new FileOutputStream(file)) {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(xmlStream, "utf-8");
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.startTag(null, title);

            for(XmlPlaylistItem item : itemList) {
                xmlSerializer.startTag(null, "item");

                xmlSerializer.startTag(null, "name");
                xmlSerializer.text(item.mName);
                xmlSerializer.endTag(null, "name");

                xmlSerializer.startTag(null, "type");
                xmlSerializer.text(item.mMediaType.typeName());
                xmlSerializer.endTag(null, "type");

                xmlSerializer.startTag(null, "subtype");
                xmlSerializer.text(item.mSubType.typeName());
                xmlSerializer.endTag(null, "subtype");

                xmlSerializer.startTag(null, "backup");
                xmlSerializer.text(Boolean.toString(item.mBackuped));
                xmlSerializer.endTag(null, "backup");

                xmlSerializer.endTag(null, "item");
            }

            xmlSerializer.endTag(null, title);
            xmlSerializer.endDocument();

            // Returns true only after all closing tags are written; any exception gives false.
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Replaces the stored catalogue with exactly itemList, skipping the merge in
     * insertPlaylistsList.
     */
    public static boolean writePlaylistsList(final List<XmlPlaylistItem> itemList) {
        return writeListToXml(PLAYLISTS_TITLE, itemList, getPlaylistFile());
    }
}
