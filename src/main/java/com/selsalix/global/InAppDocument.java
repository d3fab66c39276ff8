/*
 * Downloads a PDF over HTTP into a temporary cache file on the activity's worker thread, then
 * renders its pages to bitmaps and hands each one to the UI thread. The constructor builds a
 * scrolling column that shows a status line, then queues load(). addPage appends each page as an
 * image, and the status line is removed once every page is in. close() can run at any point. It
 * sets the shared closed flag, which the copy loop, the page loop and every posted callback check,
 * and it recycles the bitmaps already shown.
 */
package com.selsalix.global;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The Document screen: an https PDF fetched on the activity's worker into the cache and drawn
 * page by page with PdfRenderer. Results that arrive after close() are dropped.
 */
final class InAppDocument {
    private final MainActivity activity;
    private final ScrollView view;
    private final LinearLayout pages;
    private final TextView status;
    /**
     * Every bitmap that addPage puts on screen is kept here, so close can recycle each one.
     */
    private final List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Volatile because the worker thread reads it inside its loops while another thread sets it.
     */
    private volatile boolean closed;

    InAppDocument(MainActivity activity, Uri address) {
        this.activity = activity;
        pages = activity.column(); pages.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        status = activity.label("Opening document…", 15, MainActivity.MUTED);
        pages.addView(status);
        view = new ScrollView(activity); view.addView(pages);
        // Page width is the screen width minus the two 12dp paddings of pages, so each page fills
        // the column.
        int width = activity.getResources().getDisplayMetrics().widthPixels - activity.dp(24);
        activity.worker.execute(() -> load(address.toString(), width));
    }

    View view() { return view; }

    void close() {
        // The flag is set before views are cleared, so any page still being posted is recycled by
        // addPage instead of shown.
        closed = true;
        pages.removeAllViews();
        for (Bitmap bitmap : bitmaps) bitmap.recycle();
        bitmaps.clear();
    }

    private void load(String address, int width) {
        File file = null; HttpURLConnection connection = null;
        try {
            // The temporary file lives in the cache directory and is deleted in the finally block
            // on success and on failure.
            file = File.createTempFile("document", ".pdf", activity.getCacheDir());
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
            // Redirects are not followed, so a 3xx answer fails the HTTP_OK check below and shows
            // the error text.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Document unavailable");
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                // Copying stops early once closed is set; the rendering loop checks the same flag,
                // so a truncated file is not rendered.
                byte[] buffer = new byte[8192]; int count;
                while ((count = input.read(buffer)) != -1 && !closed) output.write(buffer, 0, count);
            }
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                for (int index = 0; index < renderer.getPageCount() && !closed; index++) {
                    try (PdfRenderer.Page page = renderer.openPage(index)) {
                        // Height keeps the page's aspect ratio by integer division, e.g. width
                        // 1000 and a 612 by 792 page give 792000 / 612 = 1294; the max keeps at
                        // least 1 pixel for very wide pages.
                        Bitmap bitmap = Bitmap.createBitmap(width,
                                Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                        // A new ARGB_8888 bitmap is transparent, so the page is first filled
                        // white.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        activity.runOnUiThread(() -> addPage(bitmap));
                    }
                }
            }
            activity.runOnUiThread(() -> { if (!closed) pages.removeView(status); });
        } catch (Exception | LinkageError failure) {
            // Pages already added stay on screen; only the status line changes.
            activity.runOnUiThread(() -> { if (!closed) status.setText(activity.tr("This document could not be opened.")); });
        } finally {
            if (connection != null) connection.disconnect();
            if (file != null) file.delete();
        }
    }

    private void addPage(Bitmap bitmap) {
        // A page that arrives after close() would never be recycled by it, so it is recycled here.
        if (closed) { bitmap.recycle(); return; }
        bitmaps.add(bitmap);
        ImageView page = new ImageView(activity); page.setImageBitmap(bitmap);
        // Adjusting bounds lets the full-width image take the height that matches the bitmap's
        // aspect ratio.
        page.setAdjustViewBounds(true); page.setContentDescription(activity.tr("Document page"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = activity.dp(12); pages.addView(page, params);
    }
}
