/*
 * Shows a swipeable set of images in full screen, starting at a chosen index. onCreate reads two
 * URL lists and the start index from the intent, then initViews hands them to the pager adapter
 * with a shared progress bar. The page-drag callbacks required by ExtendedViewPager do nothing.
 */
package com.zalromex;

import app.ui.FullScreenPagerAdapter;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.zalromex.more.ExtendedViewPager;

import java.util.ArrayList;

public class FullScreenImage extends androidx.appcompat.app.AppCompatActivity implements ExtendedViewPager.PageDragListener {
    private ExtendedViewPager viewPager;
    private ProgressBar progressBar;
    private int startPosition = 0;
    private ArrayList imageUrls, littleImageUrls;
    private FullScreenPagerAdapter imageAdapter;

    private void initViews() {
        viewPager = findViewById(R.id.pager);
        progressBar = findViewById(R.id.title_image_progress);
        imageAdapter = new FullScreenPagerAdapter(FullScreenImage.this, FullScreenImage.this, imageUrls, littleImageUrls, progressBar);
        viewPager.setAdapter(imageAdapter);
        // Runs after setAdapter, since the pager can only move to an index once it knows how many
        // pages exist.
        viewPager.setCurrentItem( startPosition );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_image);
        // Assumes the intent carries extras: a null bundle throws on the next line.
        Bundle extras = getIntent().getExtras();
        imageUrls = extras.getStringArrayList("imageUrls");
        littleImageUrls = extras.getStringArrayList("littleImageUrls");
        // The index arrives as a string, so a missing or non-numeric value makes parseInt throw
        // and the activity fails to start.
        startPosition = Integer.parseInt(extras.getString("whichOne"));
        initViews();
    }

    @Override
    public void onPageDragStart() {
    }
    @Override
    public void onPageDragEnd() {
    }
}
