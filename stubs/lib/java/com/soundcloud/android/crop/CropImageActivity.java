// Replacement for the crop screen of com.soundcloud.android.crop, written from this project's
// callers: without a UI it cuts the centre to the asked aspect, scales it into the max size,
// writes the destination as JPEG and returns it (MediaStore.EXTRA_OUTPUT and data), or
// Crop.RESULT_ERROR with the exception in "error".
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Intent result = new Intent();
                int code;
                try {
                    crop(intent, output);
                    result.putExtra(MediaStore.EXTRA_OUTPUT, output);
                    result.setData(output);
                    code = RESULT_OK;
                } catch (Exception e) {
                    result.putExtra(Crop.EXTRA_ERROR, e);
                    code = Crop.RESULT_ERROR;
                }
                final int resultCode = code;
                final Intent data = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(resultCode, data);
                        finish();
                    }
                });
            }
        }, "CropImage").start();
    }

    private void crop(Intent intent, Uri output) throws IOException {
        if (intent.getData() == null || output == null) {
            throw new IOException("no source or destination");
        }
        Bitmap source;
        try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
            // The whole image is decoded at full size and its EXIF orientation is not applied,
            // unlike the library's crop screen, which subsamples large images and rotates by the
            // EXIF orientation.
            source = BitmapFactory.decodeStream(in);
        }
        if (source == null) {
            throw new IOException("cannot decode " + intent.getData());
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int ax = intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0);
        int ay = intent.getIntExtra(Crop.EXTRA_ASPECT_Y, 0);
        if (ax > 0 && ay > 0) {
            // 取中间与比例相符的最大区域
            if ((long) w * ay > (long) h * ax) {
                w = h * ax / ay;
            } else {
                h = w * ay / ax;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
        int maxX = intent.getIntExtra(Crop.EXTRA_MAX_X, 0);
        int maxY = intent.getIntExtra(Crop.EXTRA_MAX_Y, 0);
        if (maxX > 0 && maxY > 0 && (w > maxX || h > maxY)) {
            float scale = Math.min((float) maxX / w, (float) maxY / h);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        }
        // A file uri is written directly, as openInputStream reads one.
        try (OutputStream out = ContentResolver.SCHEME_FILE.equals(output.getScheme())
                ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
            if (out == null || !cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("cannot write " + output);
            }
        }
    }
}
