// Stand-in for the image cropper (com.canhub.cropper.CropImageActivity): shows the source image and
// a crop button (id android.R.id.button1). The button crops the initial window (padding ratio from
// each edge; 0 = the whole image, copied as is) into a cache file and returns it as the result;
// Back cancels.
package com.canhub.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private Uri source;
    private float padding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        padding = intent.getFloatExtra(CropImage.EXTRA_PADDING, 0.1f);
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) setTitle(title);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        CropImageView imageView = new CropImageView(this);
        imageView.setImageBitmap(preview());
        root.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button crop = new Button(this);
        crop.setId(android.R.id.button1);
        crop.setText(android.R.string.ok);
        // The window can't be moved or resized here; the library lets the user drag it first.
        crop.setOnClickListener(v -> cropAndFinish());
        root.addView(crop, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void cropAndFinish() {
        try {
            // With padding 0 the source bytes are copied unchanged, in their own format; the
            // library always writes a re-encoded bitmap, JPEG at quality 90 by default.
            File out = padding == 0f ? copyWhole() : cropWindow();
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
        } catch (IOException | RuntimeException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                    new Intent().putExtra(CropImage.EXTRA_ERROR, String.valueOf(e)));
        }
        finish();
    }

    /** The source scaled down to at most about 1024 px a side, or null when it can't be read. */
    private Bitmap preview() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = open()) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > 1024) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream in = open()) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private File copyWhole() throws IOException {
        String type = getContentResolver().getType(source);
        String extension = type == null
                ? MimeTypeMap.getFileExtensionFromUrl(source.toString())
                : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        File out = newCacheFile(extension == null || extension.isEmpty() ? "jpg" : extension);
        try (InputStream in = open(); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) os.write(buffer, 0, n);
        }
        return out;
    }

    private File cropWindow() throws IOException {
        Bitmap bitmap;
        try (InputStream in = open()) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IOException("Cannot decode " + source);
        int left = Math.round(bitmap.getWidth() * padding);
        int top = Math.round(bitmap.getHeight() * padding);
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top,
                bitmap.getWidth() - 2 * left, bitmap.getHeight() - 2 * top);
        File out = newCacheFile("jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return out;
    }

    private InputStream open() throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) throw new IOException("Cannot open " + source);
        return in;
    }

    private File newCacheFile(String extension) {
        return new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + "." + extension);
    }
}
