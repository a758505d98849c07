/*
 * Lets the user pick one image from the MediaStore and returns its content Uri as the result data.
 * onCreate requests the read permission that fits the SDK level, and loadImages fills the images
 * list newest first. The grid adapter and onItemClick both index that list by position. Tapping a
 * cell sets RESULT_OK with that Uri and finishes, and an empty hint shows whenever the list is
 * empty.
 */
package com.rentevio.smartclass.student.album;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.smartclass.student.BaseActivity;
import com.rentevio.smartclass.student.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 从系统相册选择一张图片，结果 Intent 的 data 为图片的 content uri
 */
public class ImagePicker extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Matched in onRequestPermissionsResult to recognise this request.
     */
    private static final int REQUEST_CODE_PERMISSION = 1;

    /**
     * Backs the grid, so list positions equal adapter positions and item ids.
     */
    private final List<Uri> images = new ArrayList<>();
    private ImageAdapter adapter;
    private View emptyHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentevio__activity_image_picker);
        emptyHint = findViewById(R.id.emptyHint);
        GridView gridView = findViewById(R.id.gridView);
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // From API 33, image access uses READ_MEDIA_IMAGES; below that level it uses
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_CODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Loads whatever the user answered. If the query is refused, the SecurityException is
        // caught below and the empty list shows the hint.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            loadImages();
        }
    }

    /**
     * 查询相册中的图片，最新的在前
     */
    private void loadImages() {
        // Cleared first so that a repeated call does not duplicate entries.
        images.clear();
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            // Only _ID is read, and each row becomes the base Uri with that id appended, for
            // example id 42 becomes base/42.
            cursor = getContentResolver().query(base, new String[]{MediaStore.Images.Media._ID},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    images.add(ContentUris.withAppendedId(base, cursor.getLong(0)));
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs even after a failure, so the grid and the hint always match the current list.
        adapter.notifyDataSetChanged();
        emptyHint.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // position comes from the grid, whose count is images.size(), so it indexes the list
        // directly.
        data.setData(images.get(position));
        setResult(RESULT_OK, data);
        finish();
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Uri getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids stay stable only until the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused. A new cell gets a square size from
            // default_grid_item_width and center-crop scaling.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(parent.getContext());
                int size = parent.getResources().getDimensionPixelSize(R.dimen.default_grid_item_width);
                imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // Glide loads asynchronously and, on a reused view, replaces the earlier request;
            // failures show ic_load_image_error.
            Glide.with(imageView.getContext())
                    .load(getItem(position))
                    .apply(new RequestOptions().centerCrop().error(R.drawable.ic_load_image_error))
                    .into(imageView);
            return imageView;
        }
    }
}
