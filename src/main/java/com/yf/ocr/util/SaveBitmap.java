/*
 * Writes a bitmap as full-quality JPEG into a folder on external storage and reports the file's
 * path.
 */
package com.yf.ocr.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.yf.ocr.Contracts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Saves pictures to the external storage. */
public class SaveBitmap {

	/** Saves the picture as NAME.jpg in the ocrhci folder; its path, or null when it can't be saved. */
	public static String saveBitmapToSD(String name, Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory(), Contracts.LUJING);
		// The result of mkdirs is ignored: if the folder can't be made, opening the file throws
		// and null is returned. An existing file with the same name is overwritten.
		dir.mkdirs();
		File file = new File(dir, name + ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}
}
