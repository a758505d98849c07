package com.rentevio.smartclass.student;

import android.support.v4.content.FileProvider;

/**
 * Adds no behaviour; everything comes from the support library's FileProvider.
 */
public class TestFileProvider extends FileProvider {
}
