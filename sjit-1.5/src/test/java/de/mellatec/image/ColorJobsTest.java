/*
 * Checks the pixel-changing options end to end. Each case writes a small PNG, runs the tool on it
 * and compares the output's size and ARGB pixels with an expected string. The strings use
 * JobTest's pixels format, so a fully transparent pixel prints as 0 and leading zeros are dropped.
 */
package de.mellatec.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The pixel jobs of SJIT 1.5 (ColorUtil).
 */
class ColorJobsTest extends JobTest {

	/** Input: 3x2, red blue transparent / transparent transparent green. */
	@ParameterizedTest
	@CsvSource({
		"-color FF0000->00FF00,  3x2 ff00ff00 ff0000ff 0 0 0 ff00ff00",
		"-color red->transparent, 3x2 ff0000 ff0000ff 0 0 0 ff00ff00",
		"-brightness -0.5,       3x2 ff800000 ff000080 0 0 0 ff008000",
		"-saturation -1.0,       3x2 ffffffff ffffffff 0 0 0 ffffffff",
		"-hue 0.3333333,         3x2 ff00ff00 ffff0000 0 0 0 ff0000ff",
		"-contrast 0.5,          3x2 ffe90000 ff0000e9 0 0 0 ff00e900",
		"-red -0.5,              3x2 ff800000 ff0000ff 0 0 0 ff00ff00",
		"-green 0.5,             3x2 ffff7f00 ff007fff 7f00 7f00 7f00 ff00ff00",
		"-blue 0.2,              3x2 ffff0033 ff0000ff 33 33 33 ff00ff33",
		"-alpha -0.5,            3x2 80ff0000 800000ff 0 0 0 8000ff00",
		"-gray,                  3x2 ff4c4c4c ff1d1d1d 0 0 0 ff969696",
		"-invert,                3x2 ff00ffff ffffff00 ffffff ffffff ffffff ffff00ff",
		"-removeAlpha,           3x2 ffff0000 ff0000ff ffffffff ffffffff ffffffff ff00ff00",
		"-rotate left,           2x3 0 ff00ff00 ff0000ff 0 ffff0000 0",
		"-rotate right,          2x3 0 ffff0000 0 ff0000ff ff00ff00 0",
		"-rotate half,           3x2 ff00ff00 0 0 0 ff0000ff ffff0000",
		"-mirrorH,               3x2 0 ff0000ff ffff0000 ff00ff00 0 0",
		"-mirrorV,               3x2 0 0 ff00ff00 ffff0000 ff0000ff 0",
	})
	void changesPixels(String option, String expected) throws Exception {
		png("in.png", 3, RED, BLUE, 0, 0, 0, GREEN);
		// The option is joined in and then split on spaces, so two-word options such as "-rotate
		// left" become separate arguments.
		run(String.join(" ", "-in", path("in.png"), "-out", path("out.png"), option).split(" "));
		assertEquals(expected, pixels(file("out.png")));
	}

	@Test
	void diffsAndAddsImages() throws Exception {
		png("in.png", 3, RED, BLUE, 0, 0, 0, GREEN);
		// The other image is 2x2, and the diff comes out 2x2 too. For example, red ff0000 minus
		// 800000 gives 7f0000, blue minus blue gives opaque black, and transparent against
		// ff000010 gives ff000010.
		png("other.png", 2, 0xff800000, BLUE, 0xff000010, GREEN);
		run("-in", path("in.png"), "-out", path("diff.png"), "-diff", path("other.png"));
		assertEquals("2x2 ff7f0000 ff000000 ff000010 ff00ff00", pixels(file("diff.png")));

		png("mark.png", 1, 0x80ffffff);
		// A half-transparent white 1x1 mark is placed at 2,1, on the green pixel. Blending turns
		// that pixel into ff80ff80 and leaves the others unchanged.
		run("-in", path("in.png"), "-out", path("add.png"), "-add", path("mark.png"), "-position", "2,1");
		assertEquals("3x2 ffff0000 ff0000ff 0 0 0 ff80ff80", pixels(file("add.png")));
	}

	@Test
	void jpgHasNoAlpha() throws Exception {
		png("in.png", 1, 0);
		run("-in", path("in.png"), "-out", path("out.jpg"));
		BufferedImage img = ImageIO.read(file("out.jpg"));
		assertFalse(img.getColorModel().hasAlpha());
		// ORing in 0x0f0f0f allows for small JPEG rounding, so the transparent input pixel only
		// has to come out close to opaque white.
		assertEquals(0xffffffff, img.getRGB(0, 0) | 0x0f0f0f);

		File out = file("out2.png");
		// Asking for a transparent color on a JPG input must log the warning and still write a PNG
		// without alpha.
		String log = run("-in", path("out.jpg"), "-out", out.getPath(), "-color", "white->transparent");
		assertTrue(log.contains("transparency is not applicable for JPG images!"));
		assertFalse(ImageIO.read(out).getColorModel().hasAlpha());
	}
}
