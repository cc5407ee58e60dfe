package cn.com.shptbm.idcr;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the native decoder of the ID card's WLT portrait, which can't be had here. It
 * decodes only a portrait already held in a picture format that Android reads (as the stand-in
 * card reader's cards carry it): that picture is written as the result. 1 on success, -1 when the
 * data is no such picture, -2 when the files can't be used.
 */
public class DecodeWlt {

	public int Wlt2Bmp(String wltPath, String bmpPath) {
		if (BitmapFactory.decodeFile(wltPath) == null) {
			return -1;
		}
		try (InputStream in = new FileInputStream(new File(wltPath)); OutputStream out = new FileOutputStream(bmpPath)) {
			in.transferTo(out);
			return 1;
		} catch (IOException e) {
			return -2;
		}
	}
}
