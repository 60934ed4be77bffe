package cz.obvator.sdk.utils;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Base64;

/**
 * Shared helpers of the SDK: base64, strings, rounding and signature images.
 */
public class Utils {

	/**
	 * Buffer size of the buffered output streams the documents are written through.
	 */
	public static final int bufferSize = 64 * 1024;

	/**
	 * Decodes standard base64; callers turn the spaces of a form-encoded value back into '+'.
	 */
	public static byte[] decodeBase64(String value) {
		return Base64.getDecoder().decode(value);
	}

	public static String encodeBase64(byte[] value) {
		return Base64.getEncoder().encodeToString(value);
	}

	/**
	 * True for null or blank.
	 */
	public static boolean empty(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Rounds half up to the given number of decimal places.
	 */
	public static float roundFloat(float value, int places) {
		return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
	}

	/**
	 * Trims the blank margins (transparent or white) around a drawn signature. An image without
	 * any drawn pixel is returned as it is.
	 */
	public static BufferedImage cropImage(BufferedImage image) {
		int minX = image.getWidth(), minY = image.getHeight(), maxX = -1, maxY = -1;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (!isBlank(image.getRGB(x, y))) {
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
				}
			}
		}
		if (maxX < 0) {
			return image;
		}
		return image.getSubimage(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

	/**
	 * True when the image is empty: it has fewer drawn pixels than the threshold.
	 */
	public static boolean checkImage(BufferedImage image, Integer treshold) {
		int drawn = 0;
		for (int y = 0; y < image.getHeight() && drawn < treshold; y++) {
			for (int x = 0; x < image.getWidth() && drawn < treshold; x++) {
				if (!isBlank(image.getRGB(x, y))) {
					drawn++;
				}
			}
		}
		return drawn < treshold;
	}

	private static boolean isBlank(int argb) {
		return (argb >>> 24) == 0 || (argb & 0xFFFFFF) == 0xFFFFFF;
	}
}
