/*
 * Gathers shared string keys and a few numbers: preference names, argument and extra names, URL
 * parameter names, trial and purchase keys, and sample stream locations. Every member is a public
 * static final String or int, so the compiler inlines the values into the classes that use them.
 * Changing a value therefore takes effect only once those classes are rebuilt. Where a key names
 * saved data, renaming the string leaves data saved under the old string unread.
 */
package com.dalbefen.nxplayer.common;

public class Constants {
    /**
     * Carries the app package prefix, so it stays distinct from the platform's own view action
     * string.
     */
    public static final String INTERNAL_ACTION_VIEW = "com.dalbefen.nxplayer.player.VIEW";

    /**
     * Plain text shown when a value is absent, not a key.
     */
    public static final String UNKNOWN = "Unknown";

    public static final String versionNameKey = "version_name";
    public static final String preferenceDownloadAddress = "download.address";
    public static final String preferenceRemoteIPAddress = "remote.ip";

    public static final String mediaTypeKey = "mediaType";
    public static final String currentTagKey = "currentTag";
    public static final String categoryKey  = "category";

    /**
     * Keys in this block use dotted lowercase names that need not match their Java names; the
     * background playback key, for one, begins with "web.".
     */
    public static final String preferenceCategoryFileInfoKey = "category.fileinfo.show";
    public static final String preferenceSearchKeywordKey   = "search.keyword";
    public static final String preferenceSearchMediaTypeKey   = "search.mediatype";
    public static final String preferenceSortingOrderKey = "sorting.order";
    public static final String preferenceRunningTimesKey = "review.runningtimes";
    public static final String preferenceRatedKey = "review.rated";
    public static final String preferencePlaylistSortingTypeKey = "playlist.sorting.type";
    public static final String preferenceCategoriesSortingTypeKey = "categories.sorting.type";
    public static final String preferenceFilesSortingTypeKey = "files.sorting.type";
    public static final String preferenceCategoryTypeForVideoKey = "classification.video.categorytype";
    public static final String preferenceCategoryTypeForAudioKey = "classification.audio.categorytype";
    public static final String preferenceCategoryTypeForImageKey = "classification.image.categorytype";
    public static final String preferenceFirstBootKey = "firstboot";
    public static final String preferenceFreeTrialKey = "freetrial";
    public static final String preferenceToolbarStatusKey= "toolbar.display";
    public static final String preferencePlayerHQKey = "player.hq";
    public static final String preferencePlayerTrackKey = "player.track";
    public static final String preferenceAllowBackgroundPlayback = "web.allowbackgroundplayback";

    /**
     * One key records that detection has run and four hold a result per format, so the result keys
     * mean something only once the first is set.
     */
    public static final String preferenceMediaFormatExtensionDetected = "mediaextension.detected";
    public static final String preferenceMediaFormatExtensionRVSupported = "mediaextension.rv";
    public static final String preferenceMediaFormatExtensionRASupported = "mediaextension.ra";
    public static final String preferenceMediaFormatExtensionWMVSupported = "mediaextension.wmv";
    public static final String preferenceMediaFormatExtensionWMASupported = "mediaextension.wma";

    /**
     * Unlike the parameter names below it, this value begins with '?', which in a URL opens the
     * query part.
     */
    public static final String URLExtensionKey = "?nxext=1";
    public static final String URLExtensionPositionKey = "position";
    public static final String URLExtensionIndexKey = "index";
    public static final String URLExtensionTitleKey = "title";
    public static final String URLExtensionStreamTypeKey = "type";
    public static final String URLExtensionDRMSchemeKey = "drm_scheme";
    public static final String URLExtensionDRMLicenseURLKey = "drm_license_url";

    /**
     * Short camel-case names used as keys for values passed in; their spelling must match on both
     * the writing and the reading side.
     */
    public static final String fileNameKey = "fileName";
    public static final String fileFilterKey = "fileFilter";
    public static final String subFragmentKey = "isSubFragment";
    public static final String pickerKey = "isPicker";
    public static final String remotePlaybackKey = "isRemote";
    public static final String playlistKey = "playlist";
    public static final String currentIdKey = "currentId";
    public static final String currentPositionKey = "currentPosition";
    public static final String iptvModeKey = "isIPTV";
    public static final String listPreferenceDataKey = "listPreferenceData";
    /**
     * The literal "root", kept apart from the keys above it.
     */
    public static final String STORAGE_ROOT = "root";

    public static final String preferenceDBBackupKey = "database.backup";
    public static final String preferenceDBCheckForGIFKey = "database.checkforgif";
    public static final String preferenceDBUpgradedKey = "database.upgraded";

    /**
     * Key names used together with the ExoPlayer-based player.
     */
    public static final String exoPlayerExtensionExtraKey = "extension";
    public static final String exoPlayerTrackSelectorKey = "exotrackselector";


    /**
     * The start-time and trial keys share the "noad.", "scanning." and "freetrial." prefixes,
     * while the purchase keys below use "billing.".
     */
    public static final String NoBottomAdStartTimeKey = "noad.start_time";
    public static final String NoPlayerAdStartTimeKey = "noad.player.start_time";
    public static final String ScanningStartTimeKey = "scanning.start_time";
    public static final String FreeTrialStartTimeKey = "freetrial.start_time";
    public static final String RatingToUnlockFeatureKey = "freetrial.ratingtounlockfeature";
    /**
     * Each purchase key names one feature or bundle, so a new product needs its own distinct
     * string.
     */
    public static final String BillingAdFreeKey = "billing.adfree";
    public static final String BillingVideoExtensionKey = "billing.videoplayerexension";
    public static final String BillingAudioEffectKey = "billing.audioeffect";
    public static final String BillingCaptionStyle= "billing.captionstyle";
    public static final String BillingCastAndSharingKey = "billing.castandsharingextension";
    public static final String BillingUnlockFeaturesKey= "billing.unlockfeatures";

    /**
     * A whole number whose unit is set by the code that reads it.
     */
    public static final int doubleClickInterval = 600;

    /**
     * Written as 10 * 1000 so the value reads as 10000 milliseconds.
     */
    public static final int playerSeekStepMin = 10 * 1000; // 10s
    public static final int playerSeekStepDiv = 20; // 1/20

    /**
     * Public test streams in the three adaptive formats DASH, SmoothStreaming and HLS, one per
     * constant.
     */
    public static final String DASH_SAMPLE = "https://storage.googleapis.com/wvmedia/clear/h264/tears/tears.mpd";
    public static final String SS_SAMPLE = "http://playready.directtaps.net/smoothstreaming/SSWSS720H264/SuperSpeedway_720.ism";
    public static final String HLS_SAMPLE = "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8";
}
