/*
 * Static helpers used across the app: loading typefaces and applying them over a view tree,
 * checking the network, HTTP calls through one shared OkHttpClient, digit and time formatting,
 * rounding and scaling bitmaps, copying files, and building a camera-or-gallery chooser. Every
 * network call passes its URL through address, so setting the shop.server system property sends
 * posts, uploads and downloads alike to another host. The HTTP helpers block the calling thread
 * and swallow failures: they log them and return an empty string or write nothing. File moves,
 * copies and downloads all go through copy, which closes both streams it is given.
 */
package com.elvovo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class Func {
    /**
     * One client serves every call, so its connection pool and threads are shared rather than
     * rebuilt for each request.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Builds a new Typeface from the asset path C.FONT_FARSI on each call. Load it once and pass
     * it to applyTypeface when many views need it.
     */
    static Typeface getTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), C.FONT_FARSI);
    }

    static void setFont(Context context, TextView textView, String font) {
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
    }

    // the outermost ViewGroup that holds the view
    static ViewGroup getParentView(View view) {
        // Climbs parent links while they are ViewGroups and stops at the top view, whose parent is
        // null or is not a view. The result is null only when that top view is not itself a
        // ViewGroup, such as a lone detached TextView.
        while (view.getParent() instanceof ViewGroup) {
            view = (View) view.getParent();
        }
        if (view instanceof ViewGroup) return (ViewGroup) view;
        return null;
    }

    /**
     * Walks the tree depth first. Containers are not styled themselves; only TextView leaves are,
     * which includes EditText and Button, and other views are skipped.
     */
    static void applyTypeface(View view, Typeface tf) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyTypeface(viewGroup.getChildAt(i), tf);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(tf);
        }
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no active network, which counts as
        // unavailable. A network that exists but is not yet connected also counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * With the system property "shop.server" set (for example http://127.0.0.1:8080), every
     * request goes to that server, with the path and query of the given address kept.
     */
    private static String address(String url) {
        // The default is empty, so redirection is off unless the property is set.
        String server = System.getProperty("shop.server", "");
        HttpUrl http_url = HttpUrl.parse(url);
        // The address comes back untouched when it cannot be parsed, such as one that is not http
        // or https. It also comes back untouched whenever no server is set.
        if (server.length() == 0 || http_url == null) return url;
        String query = http_url.encodedQuery();
        // Only the scheme, host and port are replaced: a path of /api/list with the query a=1
        // becomes the server string followed by /api/list?a=1. encodedPath always starts with a
        // slash, so a server string ending in a slash gives a double slash.
        return server + http_url.encodedPath() + (query == null ? "" : "?" + query);
    }

    /**
     * Posts to C.SEND_URL, with the same redirect and error handling as the two-argument form.
     */
    static String sendData(RequestBody body) {
        return sendData(body, C.SEND_URL);
    }

    // the reply of the server, or "" when there is none
    static String sendData(RequestBody body, String url) {
        // execute blocks the calling thread until the reply arrives or the call fails.
        Request request = new Request.Builder().url(address(url)).post(body).build();
        // try-with-resources closes the response, releasing its connection, on every path
        // including the early return.
        try (Response response = client.newCall(request).execute()) {
            // A reply outside 2xx falls through to the empty string. Callers therefore cannot tell
            // a server error from an empty body or a network failure.
            if (response.isSuccessful()) return response.body().string();
        } catch (Exception e) {
            // Any failure, in the network or in reading the body, is logged under the tag msg and
            // becomes an empty result.
            Log.e("msg", "error", e);
        }
        return "";
    }

    static void downloadFile(String url, String path) {
        Request request = new Request.Builder().url(address(url)).build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                // The FileOutputStream is created only after a successful reply, so a failed reply
                // creates no file. copy closes this stream together with the body stream.
                copy(response.body().byteStream(), new FileOutputStream(path));
            }
        } catch (Exception e) {
            Log.e("msg", "error", e);
        }
    }

    static String uploadFileTo(String url, File file) {
        // Sends the file as one multipart form field named file, always labelled image/jpeg
        // whatever its content, and returns the reply as sendData does.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("image/jpeg")))
                .build();
        return sendData(body, url);
    }

    static void showUrl(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // When no activity can handle the address, nothing starts and nothing is reported. This
        // check also keeps startActivity from throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    static String convertPersianToEnglishDigits(String text) {
        // Only the ten digits U+06F0 to U+06F9 are mapped. Every other character, including other
        // digit forms, is copied unchanged, so the length stays the same.
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Each digit keeps its offset from the first one: U+06F3 is three past U+06F0, so it
            // becomes '0' + 3, which is '3'.
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + c - '\u06F0');
            result.append(c);
        }
        return result.toString();
    }

    // 125 seconds give "2:05"
    static String converNumberIntoTime(int seconds) {
        // Minutes are not wrapped into hours, so 3600 gives 60:00. Locale.ENGLISH keeps the digits
        // Latin whatever the device locale.
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        if (bitmap == null) return null;
        // ARGB_8888 keeps an alpha channel, which the transparent corners need.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Draws the opaque rounded mask, with pixels as the corner radius in both directions.
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        // SRC_IN keeps the source only where the mask already has alpha, so the bitmap shows
        // inside the rounded rectangle and the corners stay transparent. It must come after the
        // mask is drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    static int dipToPixels(Context context, float dip) {
        // The cast truncates: at density 2, 10.3 dp gives 20.6 and returns 20.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    // scales the bitmap so that its longer side is size pixels
    static Bitmap resizeBitmap(Bitmap bitmap, int size) {
        // The aspect ratio is kept with integer math that multiplies before dividing: 400 by 200
        // with size 100 gives 100 by 50. A square bitmap takes the else branch and becomes size by
        // size, and smaller bitmaps are scaled up.
        int width = size;
        int height = size;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            height = size * bitmap.getHeight() / bitmap.getWidth();
        } else {
            width = size * bitmap.getWidth() / bitmap.getHeight();
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    static void moveFile(String from, String to) {
        // The source is deleted only after a successful copy, so a failed copy leaves it in place.
        // The result of the delete is ignored.
        if (copyFile(new File(from), new File(to))) {
            new File(from).delete();
        }
    }

    /**
     * Overwrites to if it exists. Returns false and logs when either file cannot be opened or the
     * copy fails.
     */
    static boolean copyFile(File from, File to) {
        try {
            copy(new FileInputStream(from), new FileOutputStream(to));
            return true;
        } catch (Exception e) {
            Log.e("msg", "error", e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        // Takes ownership of both streams and closes them on every path, so callers must not close
        // them again.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop. Each pass writes only
            // the bytes actually read.
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        }
    }

    // a chooser of the gallery, with the camera writing its picture to path
    static Intent cameraGalleryIntent(Context context, String path) {
        // The camera gets a content URI from the FileProvider with authority com.elvovo.provider.
        // getUriForFile throws IllegalArgumentException when path lies outside the paths that
        // provider declares.
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.elvovo.provider", new File(path)));
        // The write grant lets the camera app save into that URI.
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The gallery pick is the chooser's main intent and the camera is added through
        // EXTRA_INITIAL_INTENTS, so both appear as choices. The null title leaves the system
        // default.
        Intent chooser = Intent.createChooser(gallery, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }
}
