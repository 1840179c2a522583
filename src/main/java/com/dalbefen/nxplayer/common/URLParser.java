/*
 * Builds and parses playback URLs that carry extra options in the query string, marked by
 * "?nxext=1". Each of the two builders adds the marker when any of its options is present, then
 * appends either index, position and title, or stream type, DRM scheme, DRM license URL and title.
 * parseURL reads those same keys back into a URLParameters, but only when the marker appears in
 * the URL.
 */
package com.dalbefen.nxplayer.common;

import android.net.Uri;

public class URLParser {

    /**
     * Example: url "a.mp4", index 2, position 0 and title "T" give
     * "a.mp4?nxext=1&index=2&title=T". Options that are zero, null or empty are left out, and with
     * none of them the URL comes back unchanged.
     */
    public static String getFileNameWithExtensionPosition(String url, int index, int position, String title) {
        String fileName = url;
        if ((index > 0) || (position > 0) || ((title != null) && !title.isEmpty())) {
            // The marker is added only if it is not already in the URL, so it appears once even
            // when an extended URL is built again.
            if (!fileName.contains("?nxext=1")) {
                fileName += "?nxext=1";
            }
        }

        if (index > 0) {
            fileName += "&index=" + index;
        }

        if (position > 0) {
            fileName += "&position=" + position;
        }

        if ((title != null) && !title.isEmpty()) {
            fileName += "&title=" + title;
        }

        return fileName;
    }

    /**
     * Same scheme as getFileNameWithExtensionPosition, with the keys type, drm_scheme,
     * drm_license_url and title.
     */
    public static String getFileNameWithExtensionStreamDRM(String url, String streamType, String drmScheme, String drmLicenseUrl, String title) {
        String fileName = url;
        if (((streamType != null) && !streamType.isEmpty()) ||
                ((drmScheme != null) && !drmScheme.isEmpty()) ||
                ((drmLicenseUrl != null) && !drmLicenseUrl.isEmpty()) ||
                ((title != null) && !title.isEmpty())) {
            if (!fileName.contains("?nxext=1")) {
                fileName += "?nxext=1";
            }
        }

        if ((streamType != null) && !streamType.isEmpty()) {
            fileName += "&type=" + streamType;
        }

        if ((drmScheme != null) && !drmScheme.isEmpty()) {
            fileName += "&drm_scheme=" + drmScheme;
        }

        if ((drmLicenseUrl != null) && !drmLicenseUrl.isEmpty()) {
            fileName += "&drm_license_url=" + drmLicenseUrl;
        }

        if ((title != null) && !title.isEmpty()) {
            fileName += "&title=" + title;
        }

        return fileName;
    }

    /**
     * Leaves urlParam untouched when url is null. For any other url, mFilename is set from the
     * parsed URI, and the option fields are read only when the marker is present.
     */
    public static void parseURL(String url, URLParameters urlParam) {
        if (url == null) {
            return;
        }

        Uri uri = Uri.parse(url);
        urlParam.mFilename = FileUtils.getFileName(uri);

        if(url.contains("?nxext=1")) {
            String title = uri.getQueryParameter("title");
            if ((title != null) && !title.isEmpty()) {
                urlParam.mTitle = title;
            }

            // index and position fall back to 0 when missing or not an int, so "index=abc" gives
            // 0. Title, type and the DRM fields are set only when non-empty and otherwise keep
            // their previous value.
            String index = uri.getQueryParameter("index");
            if (index != null) {
                try {
                    urlParam.mIndex = Integer.parseInt(index);
                } catch (Exception e) {
                    urlParam.mIndex = 0;
                }
            } else {
                urlParam.mIndex = 0;
            }

            String position = uri.getQueryParameter("position");
            if (position != null) {
                try {
                    urlParam.mPosition = Integer.parseInt(position);
                } catch (Exception e) {
                    urlParam.mPosition = 0;
                }
            } else {
                urlParam.mPosition = 0;
            }

            String type = uri.getQueryParameter("type");
            if ((type != null) && !type.isEmpty())
               urlParam.mStreamType = type;

            String drm_scheme = uri.getQueryParameter("drm_scheme");
            if ((drm_scheme != null) && !drm_scheme.isEmpty())
                urlParam.mDRMScheme = drm_scheme;

            String drm_license_url = uri.getQueryParameter("drm_license_url");
            if ((drm_license_url != null) && !drm_license_url.isEmpty())
                urlParam.mDRMLicenseURL = drm_license_url;
        }
    }

}
