/*
 * Feeds a ViewPager with one image page per entry of images. Each image is cached as
 * C.PATH/kind_name. An existing file is decoded at once. A missing file shows a blank placeholder
 * while DownloadImage fetches it in the background, and only when the network is available. The
 * url array runs in parallel with images, so it must be at least as long, and a non-empty url
 * turns its page into a link.
 */
package com.elvovo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.io.IOException;

class MainPager extends PagerAdapter {
    private final String[] images;
    private final String[] url;
    private final String kind;
    private final Context context;
    private final LayoutInflater inflater;

    MainPager(Context context, String[] images, String[] url, String kind) {
        this.kind = kind;
        this.images = images;
        this.url = url;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.main_pager, container, false);
        ImageView im = view.findViewById(R.id.image);
        // An empty image name leaves the page without an image source and without a click
        // listener.
        if (images[position].length() > 0) {
            File file = new File(C.PATH + "/" + kind + "_" + images[position]);
            // A name that resolves outside C.PATH gets the placeholder and is never downloaded.
            if (!isInsideFolder(new File(C.PATH), file)) {
                im.setImageResource(R.drawable.blank);
            } else if (file.exists()) {
                im.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } else if (!file.exists()) {
                // The placeholder stays if there is no network; the next instantiateItem for this
                // position will try again.
                im.setImageResource(R.drawable.blank);
                if (Func.isNetworkAvailable(context)) {
                    DownloadImage task = new DownloadImage(im);
                    task.execute(images[position]);
                }
            }

            // A null or empty url leaves the page not clickable.
            if (url[position] != null && url[position].length() > 0) {
                im.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Func.showUrl(url[position], context);
                    }
                });
            }
        }
        // The page view itself is returned as the key object, which is why isViewFromObject
        // compares with equals.
        container.addView(view, 0);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /**
     * Same canonical-path containment check as in the messaging service: "../" names or sibling
     * folders such as "/a/files2" against "/a/files" return false, and an IOException also returns
     * false.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads and decodes one image off the main thread, then sets it on the ImageView that was
     * captured when the task was built.
     */
    private class DownloadImage extends AsyncTask<String, Integer, Bitmap> {

        private final ImageView im;

        DownloadImage(ImageView im) {
            this.im = im;
        }

        @Override
        protected Bitmap doInBackground(String... s) {
            if (context == null) return null;

            File file = new File(C.PATH + "/" + kind + "_" + s[0]);
            // The containment check is repeated here because the task builds its own path from the
            // name it receives.
            if (!isInsideFolder(new File(C.PATH), file)) return null;

            Func.downloadFile("http://www.shop-server.example/images/" + kind + "/" + s[0], file.getAbsolutePath());
            // decodeFile gives null if the download failed or the file is not an image;
            // onPostExecute then keeps the placeholder.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (context == null) return;

            if (result != null) {
                im.setImageBitmap(result);
            }
        }
    }
}
