/*
 * Builds the pages of a slide show, one page for each ImageModel in the list. Each page is
 * inflated from slidingimages_layout, shows the model's drawable, and is itself the key the pager
 * uses to track it.
 */
package com.alvivel.livemotion;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Pages of the start screen's slide show: one page per ImageModel, each an ImageView (from
 * slidingimages_layout) showing the model's drawable.
 */
public class SlidingImage_Adapter extends PagerAdapter {
    private final ArrayList<ImageModel> imageModelArrayList;
    private final LayoutInflater inflater;

    public SlidingImage_Adapter(Context context, ArrayList<ImageModel> imageModelArrayList) {
        this.imageModelArrayList = imageModelArrayList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return imageModelArrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so comparing references is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(R.layout.slidingimages_layout, container, false);
        ImageView imageView = page.findViewById(R.id.image);
        imageView.setImageResource(imageModelArrayList.get(position).getImage_drawable());
        // The adapter must add the page to the container itself, and destroyItem undoes exactly
        // this step.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
