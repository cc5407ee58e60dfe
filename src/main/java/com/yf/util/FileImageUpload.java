/*
 * Reads the whole file into memory and posts it under its own name through Util.submitPost; a
 * non-200 answer gives false, and read or network errors throw.
 */
package com.yf.util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/** Uploads a picture file to the server. */
public class FileImageUpload {

	/** Posts the file as a multipart form; true when the server took it. */
	public static boolean uploadFile(File file, String url) throws IOException {
		return Util.submitPost(url, FileUtils.readFileToByteArray(file), file.getName()) != null;
	}
}
