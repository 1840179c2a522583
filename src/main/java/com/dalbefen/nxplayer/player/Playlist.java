/*
 * Holds the ordered Sample list a player walks through, plus a current index and an initial
 * position. setSource builds the list from a single location string, an M3U playlist file, or an
 * array of URIs. Playlist entries become Samples with one-based play indexes. getNext and getPrev
 * move the index according to PlayMode: they wrap around at the ends, or in SHUFFLE pick a random
 * different entry. hasNext lets auto-play stop at the end of a LIST. Every read goes through
 * get(), which returns null for indexes outside the list.
 */
package com.dalbefen.nxplayer.player;

import android.content.Context;
import android.net.Uri;

import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.URLParameters;
import com.dalbefen.nxplayer.common.URLParser;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Playlist
{
    /**
     * The constructor replaces this initial value with 0. The index can still end up here, for
     * example after getPrev on an empty list, and prepare() turns it back into 0.
     */
    public static final int NO_INDEX = -1;

    private List<Sample> mItems;
    private int mCurIndexToPlay = NO_INDEX;
    /**
     * The start position parsed from the source URL; it stays set until clearInitPosition is
     * called.
     */
    private int mInitPositionToPlay = 0;
    private PlayMode mPlayMode = PlayMode.LIST;


    public Playlist()
    {
        mItems = new ArrayList<>();

        mCurIndexToPlay = 0;
    }


    /**
     * Always produces a one-item list. The item is built from the parsed URL parameters, and the
     * position comes from the same parse.
     */
    private void parseFilename(String sourceFilename)
    {
        URLParameters params = new URLParameters();
        URLParser.parseURL(sourceFilename, params);

        mCurIndexToPlay = 0;
        mInitPositionToPlay = params.mPosition;
        mItems.add(new Sample(params));
    }


    private void parseM3uPlaylist(String playlistFilename)
    {
        URLParameters params = new URLParameters();
        URLParser.parseURL(playlistFilename, params);

        // The start index and position come from parameters on the playlist URL, while the file is
        // read from the bare filename part.
        mCurIndexToPlay = params.mIndex;
        mInitPositionToPlay = params.mPosition;

        File playlistFile = new File(params.mFilename);

        if(FileUtils.fileExists(playlistFile) && FileUtils.isFile(playlistFile))
        {
            List<M3uItem> m3uItemList =
                    M3uPlaylistParser.readPlaylist(playlistFile);

            List<M3uItemMerge> m3uItemMergeList =
                    M3uItemMerge.importList(m3uItemList);

            if(m3uItemMergeList.size() > 0)
            {
                // Play indexes are one-based and count only added Samples, so a skipped entry with
                // a null filename does not leave a gap.
                int playIndex = 1;

                for(M3uItemMerge m3uItemMerge : m3uItemMergeList)
                {
                    // A merged group of several tracks becomes a single Sample, not one Sample per
                    // track.
                    if(m3uItemMerge.mTracks.size() > 1)
                    {
                        mItems.add(new Sample(m3uItemMerge, playIndex++));
                    }
                    else
                    {
                        M3uItem m3uItem = m3uItemMerge.mTracks.get(0);

                        if (m3uItem.getFilename() != null)
                        {
                            // A path starting with "/" or containing ":" is used as given. Any
                            // other path is resolved against the playlist's folder, so "b.mp3" in
                            // /sdcard/music/a.m3u becomes /sdcard/music/b.mp3.
                            if(m3uItem.mFileName.startsWith("/") || m3uItem.mFileName.contains(":"))
                            {
                                mItems.add(new Sample(m3uItem.mFileName, m3uItem, playIndex++));
                            }
                            else
                            {
                                File file = new File(playlistFile.getParent(),
                                        m3uItem.mFileName);

                                mItems.add(new Sample(file.getAbsolutePath(), m3uItem, playIndex++));
                            }
                        }
                    }
                }
            }
        }

        // An index past the end, including index 0 on an empty list, falls back to the first
        // entry.
        if(mCurIndexToPlay >= mItems.size())
        {
            mCurIndexToPlay = 0;
        }
    }


    /**
     * index is the one-based play index for the first Sample this URI adds; later Samples from the
     * same playlist continue from it.
     */
    private void parseUri(Context context, Uri uri, int index)
    {
        String filename = FileUtils.getFileNameByUri(context, uri);

        File file = new File(filename);

        // The playlist is read through the URI. Relative entries can only be resolved when the
        // resolved filename is a readable local file; otherwise they are dropped.
        if(FileUtils.isPlaylist(filename))
        {
            boolean localFile = FileUtils.fileCanRead(file);

            List<M3uItem> m3uItemList =
                    M3uPlaylistParser.readPlaylist(context, uri);

            List<M3uItemMerge> m3uItemMergeList =
                    M3uItemMerge.importList(m3uItemList);

            if(m3uItemMergeList.size() > 0)
            {
                int playIndex = index;

                for(M3uItemMerge m3uItemMerge : m3uItemMergeList)
                {
                    if(m3uItemMerge.mTracks.size() > 1)
                    {
                        mItems.add(new Sample(m3uItemMerge, playIndex++));
                    }
                    else
                    {
                        M3uItem m3uItem = m3uItemMerge.mTracks.get(0);

                        if (m3uItem.getFilename() != null)
                        {
                            if(m3uItem.mFileName.startsWith("/") || m3uItem.mFileName.contains(":"))
                            {
                                mItems.add(new Sample(m3uItem.mFileName, m3uItem, playIndex++));
                            }
                            else if(localFile)
                            {
                                File file1 = new File(file.getParent(),
                                        m3uItem.mFileName);

                                mItems.add(new Sample(file1.getAbsolutePath(), m3uItem, playIndex++));
                            }
                        }
                    }
                }
            }
        }
        else
        {
            mItems.add(new Sample(context, uri, index));
        }
    }


    /**
     * Draws again recursively until the result differs from the current index, except when there
     * is only one item. With one item it returns 0. The list must not be empty, because
     * Random.nextInt(0) throws.
     */
    private int randomPlayIndex()
    {
        Random random = new Random();

        int index = random.nextInt(mItems.size());

        if(mItems.size() > 1 && index == mCurIndexToPlay)
        {
            return randomPlayIndex();
        }

        return index;
    }


    public void clearInitPosition()
    {
        mInitPositionToPlay = 0;
    }


    public Sample get(int index)
    {
        if(index >= 0 && index < mItems.size())
        {
            return mItems.get(index);
        }

        return null;
    }


    public List<Sample> getAll()
    {
        // Returns the internal list itself, so changes made by callers change the playlist.
        return mItems;
    }


    public Sample getCurrent()
    {
        return get(mCurIndexToPlay);
    }


    public int getIndex()
    {
        return mCurIndexToPlay;
    }


    public int getInitPosition()
    {
        return mInitPositionToPlay;
    }


    /**
     * SINGLE and LOOP step forward exactly like LIST. Past the end the index wraps, so with 3
     * items index 2 becomes 0. An empty list returns null and leaves the index at 0.
     */
    public Sample getNext()
    {
        switch (mPlayMode)
        {
            case SINGLE:
            case LOOP:
            case LIST:
                ++mCurIndexToPlay;

                if (mCurIndexToPlay >= mItems.size())
                    mCurIndexToPlay = 0;
                break;

            case SHUFFLE:
                if(!mItems.isEmpty())
                    mCurIndexToPlay = randomPlayIndex();
                break;
        }

        if(mCurIndexToPlay < 0 || mCurIndexToPlay >= mItems.size())
        {
            mCurIndexToPlay = 0;
        }

        if(mItems.size() == 0)
        {
            return null;
        }

        return get(mCurIndexToPlay);
    }


    public PlayMode getPlayMode()
    {
        return mPlayMode;
    }


    /**
     * Steps back with wrap-around, so with 3 items index 0 becomes 2. On an empty list the index
     * becomes -1 (NO_INDEX) and null is returned.
     */
    public Sample getPrev()
    {
        switch (mPlayMode)
        {
            case SINGLE:
            case LOOP:
            case LIST:
                --mCurIndexToPlay;

                if(mCurIndexToPlay < 0)
                    mCurIndexToPlay = mItems.size() - 1;
                break;

            case SHUFFLE:
                if(!mItems.isEmpty())
                    mCurIndexToPlay = randomPlayIndex();
                break;
        }

        if(mCurIndexToPlay < 0 || mCurIndexToPlay >= mItems.size())
        {
            mCurIndexToPlay = mItems.size() - 1;
        }


        if(mItems.size() == 0)
        {
            return null;
        }

        return get(mCurIndexToPlay);
    }


    /**
     * Manual skips always succeed on a non-empty list. Auto-play stops only in LIST mode at the
     * last item: with 3 items at index 2, 3 < 3 is false.
     */
    public boolean hasNext(boolean autoPlay)
    {
        if (mItems.isEmpty())
            return false;

        return !autoPlay
                || mPlayMode != PlayMode.LIST
                || mCurIndexToPlay + 1 < mItems.size();
    }


    public boolean prepare()
    {
        if(mItems.isEmpty())
            return false;

        if(mCurIndexToPlay == NO_INDEX)
            mCurIndexToPlay = 0;

        return true;
    }


    /**
     * An index at or past the end falls back to 0; a smaller index, including a negative one, is
     * stored as given.
     */
    public void setIndex(int index)
    {
        if(index < size())
        {
            mCurIndexToPlay = index;
        }
        else
        {
            mCurIndexToPlay = 0;
        }
    }


    public void setPlayMode(PlayMode playMode)
    {
        mPlayMode = playMode;
    }


    /**
     * Marks one sample with the given state and resets every other sample to INITIAL. The call is
     * ignored when the state is outside INITIAL..PLAYING or the index is not below size().
     */
    public void setPlayState(int index, int playState)
    {
        if(index < size() && playState >= Sample.PLAY_STATE_INITIAL
                && playState <= Sample.PLAY_STATE_PLAYING)
        {
            for (int i = 0; i < size(); ++i)
            {
                Sample sample = get(i);

                if (i == index)
                {
                    sample.setPlayState(playState);
                } else
                {
                    sample.setPlayState(Sample.PLAY_STATE_INITIAL);
                }
            }
        }
    }


    public void setSource(Context context, Uri[] uris)
    {
        mCurIndexToPlay = 0;
        mItems.clear();

        if(uris != null && uris.length > 0)
        {
            for(int i = 0; i < uris.length; ++i)
            {
                // Each URI starts numbering at the current size plus one, so indexes stay
                // continuous. If the first URI is a playlist that adds 4 items, the next URI
                // starts at 5.
                parseUri(context , uris[i], mItems.size()+1);
            }
        }
    }


    public void setSource(String sourceFilename)
    {
        mCurIndexToPlay = 0;
        mItems.clear();

        if(sourceFilename != null)
        {
            // The test is case-insensitive and matches anywhere in the string. "list.M3U" is read
            // as a playlist, while "live.m3u8" is treated as one stream source. A null source
            // leaves the list empty.
            if(sourceFilename.toLowerCase().contains(".m3u") &&
                    !sourceFilename.toLowerCase().contains(".m3u8")) // HLS Playlist
            {
                parseM3uPlaylist(sourceFilename);
            }
            else
            {
                parseFilename(sourceFilename);
            }
        }
    }


    public int size()
    {
        return mItems.size();
    }


    /**
     * typeName() returns the same strings getType accepts, so a mode can be stored as text and
     * read back.
     */
    public enum PlayMode
    {
        SINGLE()
        {
            @Override
            public String typeName()
            {
                return "single";
            }
        },
        LOOP()
        {
            @Override
            public String typeName()
            {
                return "loop";
            }
        },
        LIST()
        {
            @Override
            public String typeName()
            {
                return "list";
            }
        },
        SHUFFLE()
        {
            @Override
            public String typeName()
            {
                return "shuffle";
            }
        };

        public abstract String typeName();


        public static PlayMode getDefault()
        {
            return LIST;
        }


        /**
         * Any unrecognised name maps to the default, LIST.
         */
        public static PlayMode getType(String name)
        {
            PlayMode playMode;

            switch (name)
            {
                case "single":
                    playMode = SINGLE;
                    break;
                case "loop":
                    playMode = LOOP;
                    break;
                case "list":
                    playMode = LIST;
                    break;
                case "shuffle":
                    playMode = SHUFFLE;
                    break;
                default:
                    playMode = getDefault();
                    break;
            }

            return playMode;
        }


        /**
         * Cycles SINGLE → SHUFFLE → LIST → LOOP → SINGLE; a null mode starts the cycle at LIST.
         */
        public static PlayMode switchNextMode(PlayMode curPlayMode)
        {
            if(curPlayMode == null)
                return getDefault();

            switch (curPlayMode)
            {
                case SINGLE:
                    return SHUFFLE;

                case SHUFFLE:
                    return LIST;

                case LIST:
                    return LOOP;

                case LOOP:
                    return SINGLE;

                default:
                    return getDefault();
            }
        }
    }

}
