package de.mellatec.common;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.IntUnaryOperator;

/**
 * Pixel operations on buffered images. Operations that return an image leave their input as it
 * is; transform and overlay change the given image in place.
 */
public final class ColorUtil {

	/** Mask for the alpha bits of an ARGB value. */
	private static final int ALPHA_MASK = 0xff000000;

	/**
	 * Hidden constructor
	 */
	private ColorUtil() {}

	/**
	 * Parse a color from a hex code (RGB, RRGGBB or AARRGGBB, with or without a leading '#') or
	 * from the name of a color constant of java.awt.Color (e.g. red, lightGray).
	 *
	 * @param text
	 * 		The color text
	 * @return
	 * 		The color, or <code>null</code> if the text is no color
	 */
	public static Color parse(String text) {

		// The '#' is stripped only for the hex tests; the field lookup below uses the text as
		// given, so "#red" is no color. A null text throws here.
		String hex = text.startsWith("#") ? text.substring(1) : text;
		if (hex.matches("[0-9a-fA-F]{3}")) {
			// short form: each digit stands for two, e.g. F80 is FF8800
			hex = hex.replaceAll("(.)", "$1$1");
		}
		if (hex.matches("[0-9a-fA-F]{6}"))
			return new Color(Integer.parseInt(hex, 16));
		if (hex.matches("[0-9a-fA-F]{8}"))
			return new Color((int) Long.parseLong(hex, 16), true);

		try {
			// getField finds only public fields and matches case exactly, so "red" and "RED" work
			// but "Red" does not.
			Field field = Color.class.getField(text);
			// Only fields of type Color count as color names.
			if (field.getType() == Color.class)
				return (Color) field.get(null);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// not a color name
		}
		return null;
	}

	/**
	 * The color as 8 hex digits AARRGGBB, as parse reads them.
	 *
	 * @param color
	 * 		The color
	 * @return
	 * 		The hex code
	 */
	public static String hexCode(Color color) {

		// getRGB is negative for alpha of 80 or above; %08X still prints its 32 bits, e.g. opaque
		// red gives FFFF0000, which parse reads back.
		return String.format("%08X", color.getRGB());
	}

	/**
	 * Remove the alpha channel. Fully transparent pixels become white, all others keep their
	 * color.
	 *
	 * @param img
	 * 		The image
	 * @return
	 * 		A copy of type TYPE_3BYTE_BGR
	 */
	public static BufferedImage removeAlpha(BufferedImage img) {

		// The target has no alpha, so setRGB drops it: only alpha exactly 0 turns white, and
		// 0x80FF0000 becomes full red, not blended.
		BufferedImage dst = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int argb = img.getRGB(x, y);
				dst.setRGB(x, y, (argb & ALPHA_MASK) == 0 ? 0xffffff : argb);
			}
		}
		return dst;
	}

	/**
	 * Invert the image: 255 minus each color component, alpha is kept.
	 *
	 * @param img
	 * 		The image
	 * @return
	 * 		The inverted image
	 */
	public static BufferedImage invert(BufferedImage img) {

		// XOR with FF per color byte equals 255 minus the value, e.g. 0x80102030 becomes
		// 0x80EFDFCF; the alpha byte is untouched.
		return map(img, false, argb -> argb ^ 0x00ffffff);
	}

	/**
	 * Make the image grayscale (luminance of the color components), alpha is kept.
	 *
	 * @param img
	 * 		The image
	 * @return
	 * 		The grayscale image
	 */
	public static BufferedImage makeGrayScale(BufferedImage img) {

		return map(img, false, argb -> {
			Color c = new Color(argb);
			// The weights add up to 1, so gray stays within 0 and 255. new Color(argb) drops
			// alpha, which is why it is taken from argb.
			int gray = (int) Math.round(0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue());
			return (argb & ALPHA_MASK) | (gray << 16) | (gray << 8) | gray;
		});
	}

	/**
	 * Replace every pixel of one color by another, in place.
	 *
	 * @param img
	 * 		The image to change
	 * @param src
	 * 		The color to replace
	 * @param target
	 * 		The new color
	 */
	public static void transform(BufferedImage img, Color src, Color target) {

		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				// The full ARGB values must match, alpha included. getRGB of an image without
				// alpha reports alpha FF, so only an opaque src matches there.
				if (img.getRGB(x, y) == src.getRGB())
					img.setRGB(x, y, target.getRGB());
			}
		}
	}

	/**
	 * Add a value to one HSB component of each pixel. Saturation and brightness stay within 0 and
	 * 1, the hue goes round. Alpha is kept.
	 *
	 * @param img
	 * 		The image
	 * @param channel
	 * 		0 hue, 1 saturation, 2 brightness
	 * @param value
	 * 		The value to add
	 * @return
	 * 		The changed image
	 */
	public static BufferedImage addHSBValue(BufferedImage img, int channel, float value) {

		return map(img, false, argb -> {
			float[] hsb = Color.RGBtoHSB((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, null);
			// The channel must be 0, 1 or 2; any other value throws
			// ArrayIndexOutOfBoundsException.
			hsb[channel] += value;
			// The hue is not clamped: HSBtoRGB uses only its fractional part, so 1.2 acts like
			// 0.2.
			if (channel > 0)
				hsb[channel] = Math.max(0f, Math.min(1f, hsb[channel]));
			// HSBtoRGB sets alpha to FF, so it is masked off and the pixel's own alpha kept.
			return (argb & ALPHA_MASK) | (Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) & 0x00ffffff);
		});
	}

	/**
	 * Rescale each color component: value times factor plus offset, within 0 and 255. Alpha is
	 * kept.
	 *
	 * @param img
	 * 		The image
	 * @param factor
	 * 		The scale factor
	 * @param offset
	 * 		The offset
	 * @return
	 * 		The changed image
	 */
	public static BufferedImage rescale(BufferedImage img, float factor, float offset) {

		return map(img, false, argb -> {
			int result = argb & ALPHA_MASK;
			for (int shift = 0; shift < 24; shift += 8) {
				// Shifts 0, 8 and 16 cover blue, green and red, never alpha. E.g. 200 * 1.5 + 10 =
				// 310, clamped to 255.
				int c = Math.round(((argb >> shift) & 0xff) * factor + offset);
				result |= Math.max(0, Math.min(255, c)) << shift;
			}
			return result;
		});
	}

	/**
	 * Add a value to one ARGB channel of each pixel, within 0 and 255.
	 *
	 * @param img
	 * 		The image
	 * @param mask
	 * 		The channel: 0xff000000 alpha, 0x00ff0000 red, 0x0000ff00 green, 0x000000ff blue
	 * @param value
	 * 		The value to add
	 * @return
	 * 		The changed image
	 */
	public static BufferedImage addARGBValue(BufferedImage img, int mask, int value) {

		// The mask must be one whole byte; the shift is its bit position, e.g. 8 for green and 24
		// for alpha.
		int shift = Integer.numberOfTrailingZeros(mask);
		// Changing alpha forces an ARGB result, so the change is kept even if the input has no
		// alpha.
		return map(img, mask == ALPHA_MASK, argb -> {
			// >>> is needed because the alpha mask makes the masked value negative, and >> would
			// sign-extend it.
			int c = Math.max(0, Math.min(255, ((argb & mask) >>> shift) + value));
			return (argb & ~mask) | (c << shift);
		});
	}

	/**
	 * Rotate or mirror the image.
	 *
	 * @param img
	 * 		The image
	 * @param direction
	 * 		"left" or "right" (by 90 degrees), "half" (by 180 degrees), "horizontal" (mirror left
	 * 		to right) or "vertical" (mirror top to bottom)
	 * @return
	 * 		The new image
	 */
	public static BufferedImage rotateOrMirror(BufferedImage img, String direction) {

		int w = img.getWidth();
		int h = img.getHeight();
		boolean turn = direction.equals("left") || direction.equals("right");
		// A quarter turn swaps width and height.
		BufferedImage dst = newImage(img, turn ? h : w, turn ? w : h, false);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = img.getRGB(x, y);
				switch (direction) {
					// Left: (x, y) goes to column y, row w-1-x, so with w=4 the top left pixel
					// ends bottom left. Right sends it to column h-1, the top right.
					case "left":		dst.setRGB(y, w - 1 - x, argb); break;
					case "right":		dst.setRGB(h - 1 - y, x, argb); break;
					case "half":		dst.setRGB(w - 1 - x, h - 1 - y, argb); break;
					case "horizontal":	dst.setRGB(w - 1 - x, y, argb); break;
					case "vertical":	dst.setRGB(x, h - 1 - y, argb); break;
					// The direction is checked only inside the loop, so an image with no pixels
					// gives an empty result for any direction.
					default: throw new IllegalArgumentException("unknown direction: " + direction);
				}
			}
		}
		return dst;
	}

	/**
	 * Paint an image over another, in place, transparency respected.
	 *
	 * @param base
	 * 		The image to paint on
	 * @param top
	 * 		The image to paint
	 * @param x
	 * 		The column of the top left corner of top
	 * @param y
	 * 		The row of the top left corner of top
	 */
	public static void overlay(BufferedImage base, BufferedImage top, int x, int y) {

		// Parts of top outside base are clipped. A BufferedImage is drawn at once, so no observer
		// is needed.
		Graphics2D g = base.createGraphics();
		g.drawImage(top, x, y, null);
		g.dispose();
	}

	/**
	 * The difference image: per pixel the absolute difference of each color component, over the
	 * area that both images cover. Alpha is ignored, the result is opaque.
	 *
	 * @param img1
	 * 		The first image
	 * @param img2
	 * 		The second image
	 * @return
	 * 		The difference image
	 */
	public static BufferedImage diff(BufferedImage img1, BufferedImage img2) {

		// Only the overlap is compared, e.g. 100x50 against 80x60 gives 80x50.
		int w = Math.min(img1.getWidth(), img2.getWidth());
		int h = Math.min(img1.getHeight(), img2.getHeight());
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = img1.getRGB(x, y);
				int b = img2.getRGB(x, y);
				int result = 0;
				for (int shift = 0; shift < 24; shift += 8)
					result |= Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) << shift;
				dst.setRGB(x, y, result);
			}
		}
		return dst;
	}

	/**
	 * A new image for the result of a pixel operation: ARGB where the image has alpha (or the
	 * operation needs it), else RGB, so that the result can be written as BMP or JPG as before.
	 */
	private static BufferedImage newImage(BufferedImage img, int width, int height, boolean alpha) {

		// Without alpha in the input the result is RGB, so transparency written to it by an
		// operation is dropped.
		boolean hasAlpha = alpha || img.getColorModel().hasAlpha();
		return new BufferedImage(width, height, hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Apply an operation on the ARGB value of each pixel.
	 */
	private static BufferedImage map(BufferedImage img, boolean alpha, IntUnaryOperator op) {

		// The operation writes to a new image, so the input stays unchanged.
		BufferedImage dst = newImage(img, img.getWidth(), img.getHeight(), alpha);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++)
				dst.setRGB(x, y, op.applyAsInt(img.getRGB(x, y)));
		}
		return dst;
	}
}
