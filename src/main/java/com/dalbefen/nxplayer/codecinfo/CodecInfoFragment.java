/*
 * Shows every audio and video decoder that CodecUtils reports as one HTML text block. onCreateView
 * inflates the layout, then onActivityCreated calls loadCodecInfo once the view exists.
 * loadCodecInfo builds one string: a title heading, then for each codec an h4 with its name and,
 * per capability, its MIME type and description. It then turns newlines into breaks and renders
 * the result with Html.fromHtml.
 */
package com.dalbefen.nxplayer.codecinfo;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.CodecInfo;
import com.dalbefen.nxplayer.common.CodecUtils;

import java.util.List;

public class CodecInfoFragment extends Fragment {
    private void loadCodecInfo() {
        // getView() is only non-null after onCreateView, which is why this runs from
        // onActivityCreated.
        TextView t = (TextView) getView().findViewById(R.id.textCodecInfo);

        String s = "<h3>" + getString(R.string.codecinfo_title) + "</h3><br><div>";

        List<CodecInfo> audioDecoderInfo = CodecUtils.getAudioDecoderInfo(getContext());
        // A null or empty list adds nothing, so only the title heading may remain.
        if (audioDecoderInfo != null && audioDecoderInfo.size() > 0) {
            for (CodecInfo info : audioDecoderInfo) {
                s += "<h4>" + info.mCodecName + "</h4>";
                for (CodecInfo.Capability capability : info.mCapabilities) {
                    s += getString(R.string.mimetype)+ ": " + capability.mMimeType + "<br>";
                    s += capability.mDescription + "<br>";
                    s += "<div>";
                }
            }
        }

        List<CodecInfo> videoDecoderInfo = CodecUtils.getVideoDecoderInfo(getContext());
        if (videoDecoderInfo != null && videoDecoderInfo.size() > 0) {
            for (CodecInfo info : videoDecoderInfo) {
                s += "<h4>" + info.mCodecName + "</h4>";
                for (CodecInfo.Capability capability : info.mCapabilities) {
                    s += getString(R.string.mimetype)+ ": " + capability.mMimeType + "<br>";
                    s += capability.mDescription+ "<br>";
                    s += "<div>";
                }
            }
        }

        // HTML collapses plain newlines into spaces, so multi-line descriptions would run together
        // without this swap to <br>.
        s = s.replaceAll("\n", "<br>");

        // On N and later the mode flag is required; FROM_HTML_MODE_LEGACY matches what the
        // one-argument form does on older releases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            t.setText(Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY));
        else
            t.setText(Html.fromHtml(s));
    }

    static CodecInfoFragment newInstance() { return new CodecInfoFragment(); }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadCodecInfo();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fm_codecinfo, container, false);
    }
}
