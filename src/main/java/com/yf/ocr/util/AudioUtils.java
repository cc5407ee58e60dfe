/*
 * Static volume hooks taking a Context; both bodies are empty.
 */
package com.yf.ocr.util;

import android.content.Context;

public class AudioUtils {

    public static void setVoiceMax(Context context) {
    }

    public static void setVoiceMin(Context context) {
    }
}
