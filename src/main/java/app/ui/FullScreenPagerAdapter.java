/*
 * Pages through a list of image URLs full screen, one ImageView per page, loaded with Picasso. A
 * single shared progress bar is shown when a page is created and hidden by that page's load
 * callback. On an HTTP 504 failure, the page's URL is rewritten in place in imageUrls and loaded
 * once more. A second failure only logs and shows a message. Tapping an image finishes the host
 * activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import callback.ImageLoadCallback;

import com.squareup.picasso.Picasso;
import com.zalromex.R;

import java.util.ArrayList;

public class FullScreenPagerAdapter extends PagerAdapter {
    private Context context;
    private Activity activity;
    private ArrayList<String> imageUrls,retryUrls;
    private ProgressBar progressBar;

    public FullScreenPagerAdapter(Activity mactivity, Context actContext, ArrayList<String> imageUrlsList,ArrayList<String> retryUrlsList, ProgressBar pb) {
        this.context = actContext;
        this.imageUrls = imageUrlsList;
        this.retryUrls = retryUrlsList;
        this.progressBar = pb;
        this.activity = mactivity;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so an identity comparison
        // matches each page to its view.
        return (view == object);
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // The key is the ImageView added in instantiateItem, so removing it detaches exactly that
        // page.
        container.removeView((View) object);
    }


    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        ImageView imageView = new ImageView(context);

        // One bar serves all pages, so the first callback from any page hides it even if a
        // neighbouring page is still loading.
        progressBar.setVisibility(View.VISIBLE);

        Picasso.get().load(imageUrls.get(position)).error(R.drawable.ic_broken_image).into(imageView, new ImageLoadCallback() {

            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {

                Toast.makeText(context,"مشکلی پیش آمده است!", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);

                Log.e("FullScreenPagerAdapter", "onError: " , e);

                // On a gateway timeout, retry with the part after the last '-' cut off the file name
                if("HTTP 504".equals(e.getMessage()) && imageUrls.get(position).contains("-")){
                    // Only URLs containing '-' are retried: with none, lastIndexOf returns -1 and substring
                    // throws. Example: ".../photo-800x600.jpg" becomes ".../photo.jpg". The ".jpg"
                    // and ".jpeg" checks match anywhere in the URL.
                    if (imageUrls.get(position).contains(".jpg")){
                        // The rewritten URL is stored back into the list passed to the
                        // constructor, so this page keeps using it if it is created again later.
                        imageUrls.set(position, imageUrls.get(position).substring(0, imageUrls.get(position).lastIndexOf("-")) + ".jpg");
                    }else if(imageUrls.get(position).contains(".jpeg")){
                        imageUrls.set(position, imageUrls.get(position).substring(0, imageUrls.get(position).lastIndexOf("-")) + ".jpeg");
                    }else {
                        imageUrls.set(position, imageUrls.get(position).substring(0, imageUrls.get(position).lastIndexOf("-")) + ".png");
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    Toast.makeText(context,"در حال تلاش دوباره ...", Toast.LENGTH_SHORT).show();
                    // This second load has its own callback with no further retry, so each 504
                    // failure leads to at most one retry.
                    Picasso.get().load(imageUrls.get(position)).error(R.drawable.ic_broken_image).into(imageView, new ImageLoadCallback() {

                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            progressBar.setVisibility(View.GONE);
                            Log.e("FullScreenPagerAdapter", "onError: " , e);
                            Log.e("FullScreenPagerAdapter", "onError: " + imageUrls.get(position));
                            Toast.makeText(context,"مشکلی پیش آمده است!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        container.addView(imageView);
        // The listener does nothing; registering it only makes the container clickable.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image closes the whole full-screen activity, not just this page.
                activity.finish();
            }
        });

        return imageView;
    }
}
