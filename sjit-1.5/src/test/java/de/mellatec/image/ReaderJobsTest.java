/*
 * Round-trips images through the readers. Each test writes an input in one format, converts it
 * with the tool and compares pixels. The tests also check the logged image type, the splitting of
 * animated GIFs into frames, metadata printing, and how an unreadable file in a directory is
 * reported.
 */
package de.mellatec.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICOEncoder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The image readers of SJIT 1.5: each format read and written to another.
 */
class ReaderJobsTest extends JobTest {

	@ParameterizedTest
	@CsvSource({ "png, gif", "gif, png", "bmp, png", "jpg, bmp", "png, tiff" })
	void convertsKeepingPixels(String in, String out) throws Exception {
		// The image has two flat halves, black and red. Pixels are compared with the input as read
		// back from disk, so JPEG losses in the input do not break equality.
		BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(8, 0, 8, 8);
		ImageIO.write(img, in, file("in." + in));
		String log = run("-in", path("in." + in), "-out", path("out." + out));
		assertTrue(log.contains("image type:              " + in), log);
		assertEquals(pixels(file("in." + in)), pixels(file("out." + out)));
	}

	@Test
	void readsIcoSvgAndPnm() throws Exception {
		BufferedImage icon = new BufferedImage(8, 1, BufferedImage.TYPE_INT_ARGB);
		icon.setRGB(0, 0, RED);
		ICOEncoder.write(icon, file("in.ico"));
		// The SVG is 2x1 with only the left pixel filled, so the right pixel stays transparent.
		Files.writeString(dir.resolve("in.svg"), "<svg xmlns='http://www.w3.org/2000/svg' width='2' height='1'>"
				+ "<rect width='1' height='1' fill='#00ff00'/></svg>");
		// A plain-text gray map of two pixels, 0 and 255, which must come back as opaque black and
		// white.
		Files.writeString(dir.resolve("in.pgm"), "P2\n2 1\n255\n0 255\n");

		run("-in", path("in.ico"), "-out", path("ico.png"));
		run("-in", path("in.svg"), "-out", path("svg.png"));
		run("-in", path("in.pgm"), "-out", path("pgm.png"));
		assertEquals("8x1 ffff0000 0 0 0 0 0 0 0", pixels(file("ico.png")));
		assertEquals("2x1 ff00ff00 0", pixels(file("svg.png")));
		assertEquals("2x1 ff000000 ffffffff", pixels(file("pgm.png")));
	}

	@Test
	void splitsAnimatedGifIntoFrames() throws Exception {
		png("f1.png", 1, RED);
		png("f2.png", 1, BLUE);
		// Several inputs written to one GIF build an animation, and "yes" answers the confirmation
		// for the pattern.
		answer("yes", "-in", path("f*.png"), "-out", path("anim.gif"));
		run("-in", path("anim.gif"), "-out", path("o.png"));
		String frames = pixels(file("o-frame1.png")) + pixels(file("o-frame2.png"));
		// Either frame order is accepted, because the order depends on how the pattern's files are
		// listed.
		assertTrue(frames.equals("1x1 ffff00001x1 ff0000ff") || frames.equals("1x1 ff0000ff1x1 ffff0000"), frames);
		// Changing a multi-frame GIF in place writes numbered frame files and backs up the
		// original.
		run("-in", path("anim.gif"), "-invert");
		assertTrue(file("anim-frame2.gif").exists() && file(".SJIT.backup/anim.gif").exists());
	}

	@Test
	void printsPngMetadata() throws Exception {
		png("in.png", 1, RED);
		String log = run("-in", path("in.png"), "-printMeta");
		assertTrue(log.contains("<javax_imageio_png_1.0>") && log.contains("<IHDR width=\"1\""), log);
	}

	@Test
	void listsUnreadableFileAndGoesOn() throws Exception {
		Files.createDirectory(dir.resolve("in"));
		Files.writeString(dir.resolve("in/bad.png"), "no image");
		png("in/good.png", 1, RED);
		String log = answer("yes", "-in", path("in"), "-out", path("out"));
		assertTrue(log.contains("1 image(s) could not be processed:\nbad.png"), log);
		assertEquals("1x1 ffff0000", pixels(file("out/good.png")));
	}
}
