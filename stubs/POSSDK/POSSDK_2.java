package POSSDK;

import android.graphics.Bitmap;
import android.graphics.Color;

import POSAPI.POSInterfaceAPI;

/**
 * Stand-in for the receipt printer SDK's command set: it turns what the app prints into ESC/POS
 * commands and sends them through the printer link it was made with.
 */
public class POSSDK_2 {

	private final POSInterfaceAPI link;

	public POSSDK_2(POSInterfaceAPI link) {
		this.link = link;
	}

	/** Prints the image scaled to the given width in dots, as a GS v 0 raster of black dots. */
	public int imageStandardModeRasterPrint(Bitmap image, int width) {
		int height = Math.max(1, image.getHeight() * width / Math.max(1, image.getWidth()));
		Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, false);
		int rowBytes = (width + 7) / 8;
		byte[] data = new byte[8 + rowBytes * height];
		data[0] = 0x1D;
		data[1] = 'v';
		data[2] = '0';
		data[3] = 0;
		data[4] = (byte) rowBytes;
		data[5] = (byte) (rowBytes >> 8);
		data[6] = (byte) height;
		data[7] = (byte) (height >> 8);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = scaled.getPixel(x, y);
				int grey = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
				if (Color.alpha(pixel) > 127 && grey < 128) {
					data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return link.WriteBuffer(data);
	}

	/** Feeds the paper by the given number of lines (ESC d n). */
	public int systemFeedLine(int lines) {
		return link.WriteBuffer(new byte[] { 0x1B, 'd', (byte) lines });
	}
}
