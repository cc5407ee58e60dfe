/*
 * Shrinks images by re-encoding them as low-quality JPEG. bitmapToByte reads a whole file into
 * memory and passes the bytes to compressImgByte, which decodes them and returns quality-20 JPEG
 * bytes. compressImg instead starts from a path, turns landscape images upright and writes a
 * quality-15 JPEG into the directory named by Contracts.path.
 */
package com.yf.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.yf.ocr.Contracts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class NativeImgCompressUtils {
	/**
	 * Returns null for a null file or any read error; otherwise copies the file in 1 KB chunks
	 * until read returns -1.
	 */
	public static byte[] bitmapToByte(File file){
		try {
			if(file != null){
				FileInputStream fis = new FileInputStream(file);
			    ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
			    byte[] b = new byte[1024]; 
			    int n;
			    while ((n = fis.read(b)) != -1)
			    {
			        bos.write(b, 0, n);
			    }
			    fis.close();
			    bos.close();
			    return compressImgByte(bos.toByteArray());
			}
		} catch (IOException e) {
		}
		return null;
	}

	public static byte[] compressImgByte(byte[] b) {
		long start = System.currentTimeMillis();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
		
		// Logs input size, output size and elapsed milliseconds.
		System.out.println("==="+b.length+"=="+baos.toByteArray().length+"========"+(System.currentTimeMillis()-start));
		return baos.toByteArray();// 返回 Byte 数组
	}
	
	public static boolean compressImg(String picPath) {
		Bitmap bit;
		try {
			Matrix matrix = new Matrix();
			bit = BitmapFactory.decodeFile(picPath);
			// A landscape image, e.g. 4000x3000, is turned 270 degrees into 3000x4000, while
			// portrait images get an identity rotation.
			if (bit.getWidth() > bit.getHeight()) {
				matrix.postRotate(270);
			} else {
				matrix.postRotate(0);
			}
			bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(),matrix, true);//调整角度
			// The directory is Contracts.path without its last character, and the file keeps only
			// the name after the last "/" of picPath, so "/a/b/c.jpg" is written as "c.jpg" there.
			String path = Contracts.path.substring(0, Contracts.path.length() - 1);
			File originalFile = new File(path, picPath.substring(picPath
					.lastIndexOf("/") + 1, picPath.length()));
			try (FileOutputStream fos = new FileOutputStream(originalFile)) {
				bit.compress(Bitmap.CompressFormat.JPEG, 15, fos);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("false=" + e.getMessage());
		}
		return false;
	}
}
