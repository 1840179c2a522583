package com.dalbefen.nxplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dalbefen.nxplayer.common.PicassoHandler;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * The image player's slider: keeps its slides so they can be counted and reached by index, and
 * loads them with the app's shared Picasso.
 */
public class ImageSliderLayout extends SliderLayout {
    private final List<BaseSliderView> mSliders = new ArrayList<>();

    public ImageSliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public <T extends BaseSliderView> void addSlider(T slider) {
        PicassoHandler.newInstance(getContext());   // sets the app's Picasso as the shared one
        slider.setPicasso(Picasso.get());
        mSliders.add(slider);
        super.addSlider(slider);
    }

    public int size() {
        return mSliders.size();
    }

    public BaseSliderView getSliderView(int index) {
        return mSliders.get(index);
    }

    /**
     * The image player's slide. The library hands Picasso a callback made for Picasso 2.5, which
     * has no onError(Exception); this slide loads its image as the library does, with a callback
     * that Picasso 2.71828 can end a failed load on, so a slide that can't load ends as the
     * library ends one and the show goes on.
     */
    public static class Slide extends DefaultSliderView {
        private ImageLoadListener mLoadListener;

        public Slide(Context context) {
            super(context);
        }

        @Override
        public void setOnImageLoadListener(ImageLoadListener listener) {
            super.setOnImageLoadListener(listener);
            mLoadListener = listener;
        }

        @Override
        protected void bindEventAndShow(final View v, ImageView targetImageView) {
            super.bindEventAndShow(v, null);    // with no target the library only sets the click listener
            if (mLoadListener != null) mLoadListener.onStart(this);
            RequestCreator rq = getPicasso().load(getUrl());
            if (getEmpty() != 0) rq.placeholder(getEmpty());
            if (getError() != 0) rq.error(getError());
            switch (getScaleType()) {
                case Fit:
                    rq.fit();
                    break;
                case CenterCrop:
                    rq.fit().centerCrop();
                    break;
                case CenterInside:
                    rq.fit().centerInside();
                    break;
            }
            final View loadingBar = v.findViewById(com.daimajia.slider.library.R.id.loading_bar);
            rq.into(targetImageView, new Callback() {
                @Override
                public void onSuccess() {
                    if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(Exception e) {
                    if (mLoadListener != null) mLoadListener.onEnd(false, Slide.this);
                    if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
