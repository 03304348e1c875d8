package com.evsadex.fortmonitor.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.evsadex.fortmonitor.crash.CrashReporter;
import com.evsadex.fortmonitor.utils.UrlUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the image at a URL into a view off the main thread. The view keeps the URL it waits for
 * as its tag, so a reused view shows only its latest image.
 */
public class ImagesProvider {
    private static final OkHttpClient client = new OkHttpClient();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void show(Context context, ImageView imageView, String url) {
        imageView.setImageDrawable(null);
        imageView.setTag(url);
        if (url == null || url.isEmpty())
            return;
        executor.execute(() -> {
            Bitmap bitmap = null;
            try (Response response = client.newCall(new Request.Builder()
                    .url(UrlUtils.withHttpProtocol(url)).build()).execute()) {
                if (response.isSuccessful() && response.body() != null)
                    bitmap = BitmapFactory.decodeStream(response.body().byteStream());
            } catch (Exception e) {
                CrashReporter.report(e);
            }
            final Bitmap result = bitmap;
            imageView.post(() -> {
                if (result != null && url.equals(imageView.getTag()))
                    imageView.setImageBitmap(result);
            });
        });
    }
}
