package com.elderia.android.widget;

/**
 * Read-only view of a YUV frame: its byte data, width and height.
 */
public interface YUVImage {
    byte[] getData();

    int getWidth();

    int getHeight();
}
