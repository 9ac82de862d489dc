package com.syrefen.towniemeeting.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.syrefen.towniemeeting.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLImageParser implements Html.ImageGetter {
    Context c;
    View container;

    /***
     * Constructor
     * @param t - TextView. This is needed to refresh the container, so, the image
     *             can be shown after downloading it from server.
     * @param c - Context
     */
    public URLImageParser(View t, Context c) {
        this.c = c;
        this.container = t;
    }

    @Override
    public Drawable getDrawable(String source) {
        URLDrawable urlDrawable = new URLDrawable();

        // The marker is stripped so that only the URL is fetched; the flag makes the play icon
        // draw over the image.
        if (source.contains("!!!!!VIDEO!!!!!")) {
            source = source.replace("!!!!!VIDEO!!!!!", "");
            urlDrawable.setDrawVideoIcon(true);
        }

        // load the actual image in the background
        ImageGetterAsyncTask asyncTask =
                new ImageGetterAsyncTask(urlDrawable, c);

        // This returns at once; the placeholder has empty bounds until the download finishes.
        asyncTask.execute(source);

        // return reference to URLDrawable where I will change with actual image from
        // the src tag
        return urlDrawable;
    }

    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
        URLDrawable urlDrawable;
        Context c;
        private String source;

        public ImageGetterAsyncTask(URLDrawable d, Context c) {
            this.urlDrawable = d;
            this.c = c;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            this.source = params[0];
            return fetchDrawable(this.source);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // set the correct bound according to the result from HTTP call
            if (result != null) {
                Rect rect = getImageRect(result);
                // This runs on the UI thread. The placeholder already handed to the TextView takes
                // the loaded size here, so the text layout reserves the right space.
                this.urlDrawable.setBounds(0, 0, rect.width(), rect.height());
                this.urlDrawable.drawable = result;

                // The container passed to the constructor must be a TextView, or this cast throws.
                TextView t = (TextView) container;
                // redraw the image by invalidating the container
                t.invalidate();
                // re-set the text so the layout picks up the new bounds
                t.setText(t.getText());
            }

        }

        /***
         * Get the Drawable from URL
         */
        public Drawable fetchDrawable(String urlString){
            // Get the image; the stream is closed when this block ends
            try (InputStream is = fetch(urlString)) {
                // Create the drawable from the input stream
                Drawable drawable = Drawable.createFromStream(is, "src");
                // Set the image rect based on the width and height
                Rect rect = getImageRect(drawable);
                // Set the bounds
                drawable.setBounds(0, 0, rect.width(), rect.height());

                // return the drawable
                return  drawable;
            } catch (Exception e) {
                // Any failure ends here: a bad URL, a network error, or a stream that does not
                // decode (getImageRect then throws on null). The placeholder then stays empty and
                // draws nothing.
                return null;
            }
        }

        /***
         * Pulls the image from the URL and returns the input stream.
         * @param urlString - URL String for the image (src)
         * @return InputStream of the URL
         * @throws IOException
         */
        private InputStream fetch(String urlString) throws IOException {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Ensure the URL is connected and return the InputStream.
            connection.connect();
            return connection.getInputStream();
        }

        /***
         * Get the image rect for the image.
         * @param d - Drawable from URL (src)
         * @return The image rect for the drawable.
         */
        public Rect getImageRect(Drawable d) {

            Rect srcRect = new Rect();

            DisplayMetrics dm = c.getResources().getDisplayMetrics();

            // widthPixels / densityDpi is integer division, so the factor is truncated: 1080 px at
            // 480 dpi gives 2, not 2.25. With scaledDensity 3, a 100 px wide image becomes 600 px.
            int originalWidthScaled = (int)(d.getIntrinsicWidth() * dm.scaledDensity * (dm.widthPixels / dm.densityDpi));
            int originalHeightScaled = (int)(d.getIntrinsicHeight() * dm.scaledDensity * (dm.widthPixels / dm.densityDpi));

            int maxAdjustedWidth = dm.widthPixels - 80;

            // Images wider than the screen minus an 80 px margin are clamped to that width with
            // the aspect ratio kept. On a 1080 px screen, 1200x600 becomes 1000x500.
            if (originalWidthScaled > maxAdjustedWidth) {
                int maxAdjustedHeight = originalHeightScaled * maxAdjustedWidth / originalWidthScaled ;
                srcRect.set(0, 0, maxAdjustedWidth, maxAdjustedHeight);
            } else {
                srcRect.set(0, 0, originalWidthScaled, originalHeightScaled);
            }


            return srcRect;
        }

    }


    /**
     * Draws nothing until drawable is set by the finished download.
     */
    public class URLDrawable extends BitmapDrawable {
        // the drawable that you need to set, you could set the initial drawing
        // with the loading image if you need to
        protected Drawable drawable;
        private boolean drawVideoIcon = false;

        @Override
        public void draw(Canvas canvas) {
            // override the draw to facilitate refresh function later
            if(drawable != null) {
                drawable.draw(canvas);

                if (drawVideoIcon) {

                    Bitmap giganticBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.video_play_icon_large);
                    // The icon is centred on the image bounds: x = centerX minus half the icon
                    // width.
                    float x = drawable.getBounds().centerX() - (giganticBitmap.getWidth() / 2);
                    float y = drawable.getBounds().centerY() - (giganticBitmap.getHeight() / 2);

                    canvas.drawBitmap(giganticBitmap, x, y, null);
                }
            }

        }

        public void setDrawVideoIcon(boolean setIcon) {
            drawVideoIcon = setIcon;
        }
    }

}
