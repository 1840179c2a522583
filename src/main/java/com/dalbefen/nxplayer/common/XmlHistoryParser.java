/*
 * Maintains two capped, most-recent-first lists of HistoryItem records, each stored as an
 * app-private XML file. The playback history goes in history.xml and holds at most 20 items; the
 * opened-media history goes in open_history.xml and holds at most 10. Each insert reads the whole
 * file with readListFromXml and calls insertList, which puts the new item in front, drops older
 * entries for the same location and trims to the cap. writeListToXml then rewrites the file. Each
 * record is an "item" element with type, location, position and duration children, and a missing
 * or damaged file reads as an empty or partial list.
 */
package com.dalbefen.nxplayer.common;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlHistoryParser {
    private final static String TAG = "XmlHistoryParser";
    private final static String HISTORY_TITLE = "history";
    private final static String HISTORY_FILENAME = "history.xml";
    private final static String OPENMEDIA_HISTORY_TITLE = "openmedia_history";
    private final static String OPENMEDIA_HISTORY_FILENAME = "open_history.xml";

    /**
     * These are the caps passed to insertList; past them, the oldest entries at the tail are
     * dropped.
     */
    private static final int HISTORY_MAX = 20;
    private static final int OPENMEDIA_HISTORY_MAX = 10;

    public static boolean insertHistoryItem(final Context context, final HistoryItem item) {
        // For the check below: duration 60000 and position 59400 differ by 600, which is under
        // 1000, so 0 is stored as the position. A duration of 0 skips the check.
        List<HistoryItem> itemList = new ArrayList<HistoryItem>();
        // treat a position within one second of the end as finished
        if ((item.mDuration > 0) && (Math.abs(item.mDuration - item.mPosition) < 1000L))
            item.mPosition = 0;

        itemList.add(item);
        List<HistoryItem> readItemList = readHistoryList(context);

        insertList(readItemList, itemList, HISTORY_MAX);
        // The return value of insertList is not used, so the file is rewritten on every call and
        // the result reflects only the write.
        return writeListToXml(context, HISTORY_TITLE, readItemList, HISTORY_FILENAME);
    }

    /**
     * Each source item goes to index 0. The scan from the tail down to index 1 then removes every
     * entry whose location is null or equals the new item's location, and index 0 itself is never
     * touched. Example: [A, B, C] plus a new B becomes [B, A, B, C], then [B, A, C]; with maxSize
     * 2 the tail C is also removed, leaving [B, A].
     */
    private static boolean insertList(final List<HistoryItem> dstList, final List<HistoryItem> srcList, final int maxSize) {
        boolean modified = true;

        for (HistoryItem item : srcList) {
            dstList.add(0, item);
            if (dstList.size() > 1) {
                for (int i = dstList.size()-1; i > 0; i--) {
                    if (dstList.get(i).getLocation() == null || dstList.get(i).getLocation().equals(item.getLocation())) {
                        dstList.remove(i);
                    }
                }
            }
        }

        if (dstList.size() > maxSize) {
            while (dstList.size() > maxSize) {
                dstList.remove(dstList.size()-1);
            }
        }

        return modified;
    }

    /**
     * Same flow as insertHistoryItem, without the near-end position reset, and capped at 10
     * entries.
     */
    public static boolean insertOpenMediaHistoryItem(final Context context, final HistoryItem item) {
        List<HistoryItem> itemList = new ArrayList<HistoryItem>();
        itemList.add(item);

        List<HistoryItem> readItemList = readOpenMediaHistoryList(context);

        insertList(readItemList, itemList, OPENMEDIA_HISTORY_MAX);
        return writeListToXml(context, OPENMEDIA_HISTORY_TITLE, readItemList, OPENMEDIA_HISTORY_FILENAME);
    }

    public static List<HistoryItem> readHistoryList(final Context context) {
        return readListFromXml(context, HISTORY_FILENAME);
    }

    /**
     * Inserts put items in front, so the first match in file order is the most recently inserted
     * item of that type. Returns null when nothing matches or the file is empty or missing.
     */
    public static HistoryItem readLastFromHistory(final Context context, final MediaType type) {
        List<HistoryItem> readItemList = readHistoryList(context);
        if (readItemList.size() > 0) {
            for (HistoryItem item : readItemList) {
                if (item.getType() == type)
                    return item;
            }
        }

        return null;
    }

    private static List<HistoryItem> readListFromXml(final Context context, final String fileName) {
        List<HistoryItem> itemList = new ArrayList<HistoryItem>();
        File xmlfile = context.getFileStreamPath(fileName);
        if (FileUtils.fileExists(xmlfile)) {
            InputStream xmlStream = null;
            try {
                xmlStream = new FileInputStream(xmlfile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(xmlStream, null);

                // get root of XML file
                parser.nextTag();

                int eventType = parser.getEventType();
                HistoryItem item = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = null;
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            if (name.equals("item")) {
                                // A record opens at each "item" start tag, and the child branches
                                // below write into it. It joins the result only at the matching
                                // end tag, so a record cut short by an error is dropped.
                                item = new HistoryItem();;
                            } else if (name.equals("location")) {
                                // next() moves onto the element's text event, where getText reads
                                // the value. The type text is lowercased before the MediaType
                                // lookup, so any letter case in the file maps the same way.
                                parser.next();
                                item.mLocation = parser.getText();
                            } else if (name.equals("type")) {
                                parser.next();
                                item.mType = MediaType.Companion.getType(parser.getText().toLowerCase());
                            } else if (name.equals("position")) {
                                parser.next();
                                // A non-numeric value throws here, and the catch below then ends
                                // reading with the records completed so far.
                                item.mPosition = Integer.parseInt(parser.getText());
                            } else if (name.equals("duration")) {
                                parser.next();
                                item.mDuration = Integer.parseInt(parser.getText());
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            if (name.equals("item")) {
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
            } finally {
                if (xmlStream != null) {
                    try {
                        xmlStream.close();
                    } catch (final Exception ignored) {
                    }
                }
            }
        }

        return itemList;
    }

    public static List<HistoryItem> readOpenMediaHistoryList(final Context context) {
        return readListFromXml(context, OPENMEDIA_HISTORY_FILENAME);
    }

    public static boolean writeHistoryList(final Context context, final List<HistoryItem> itemList) {
        return writeListToXml(context, HISTORY_TITLE, itemList, HISTORY_FILENAME);
    }

    private static boolean writeListToXml(final Context context, final String title,
            final List<HistoryItem> itemList, final String fileName) {
        FileOutputStream xmlStream = null;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            // MODE_PRIVATE replaces the file contents, so itemList must be the full list.
            // writeHistoryList stores a caller's list this way, overwriting history.xml.
            xmlStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            xmlSerializer.setOutput(xmlStream, "utf-8");
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.startTag(null, title);

            for(HistoryItem item : itemList) {
                xmlSerializer.startTag(null, "item");

                xmlSerializer.startTag(null, "type");
                xmlSerializer.text(item.mType.typeName());
                xmlSerializer.endTag(null, "type");

                xmlSerializer.startTag(null, "location");
                // A null location is written as empty text, so every item still has all four child
                // elements.
                if (item.mLocation != null) {
                    xmlSerializer.text(item.mLocation);
                } else {
                    xmlSerializer.text("");
                }
                xmlSerializer.endTag(null, "location");

                xmlSerializer.startTag(null, "position");
                xmlSerializer.text(Long.toString(item.mPosition));
                xmlSerializer.endTag(null, "position");

                xmlSerializer.startTag(null, "duration");
                xmlSerializer.text(Long.toString(item.mDuration));
                xmlSerializer.endTag(null, "duration");

                xmlSerializer.endTag(null, "item");
            }

            xmlSerializer.endTag(null, title);
            xmlSerializer.endDocument();

            // Returns true only after endDocument; any exception returns false, and the stream is
            // still closed in finally.
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (xmlStream != null) {
                try {
                    xmlStream.close();
                } catch (final Exception ignored) {
                }
            }
        }

        return false;
    }
}
