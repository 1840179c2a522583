package com.dalbefen.nxplayer.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalbefen.nxplayer.common.PicassoHandler;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.squareup.picasso.Picasso;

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
}
