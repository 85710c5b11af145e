/*
 * Tests drive SJIT's command-line entry point with argument lists and check the printed text and
 * the files written into a per-test temporary directory. Jobs that end the JVM run in a child
 * process through child, which feeds an answer to standard input and appends the exit status. All
 * other jobs run in this JVM through run, which captures System.out. The photo and png helpers
 * create the input files.
 */
package de.mellatec.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs of SJIT 1.2 through its main method.
 */
class SJITTest {

	/**
	 * JUnit injects a fresh temporary directory for each test, so output names such as b.png never
	 * clash between tests.
	 */
	@TempDir
	Path dir;

	/** Runs SJIT.main in this JVM and returns what it printed. */
	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			SJIT.main(args);
		} finally {
			// Restored in finally so that a main that throws does not leave later tests printing
			// into this buffer.
			System.setOut(out);
		}
		return buffer.toString();
	}

	/** Runs SJIT in a child JVM (for the paths that call System.exit), answering with the given input. */
	private static String child(String answer, String... args) throws Exception {
		// There are four fixed slots (java executable, -cp, class path, main class), and the tool
		// arguments are copied in from index 4.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = SJIT.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Merging stderr into stdout lets tests find error messages in the returned text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().write(answer.getBytes());
		// Closing stdin after the answer gives the child end of input instead of leaving a further
		// read waiting.
		p.getOutputStream().close();
		// All output is read before waitFor, so the child cannot stall on a full output pipe.
		String output = new String(p.getInputStream().readAllBytes());
		// The trailing "status N" lets tests check the exit code with endsWith.
		return output + "status " + p.waitFor();
	}

	/** Copies the test JPEG (with EXIF DateTimeOriginal 2019-06-15 10:20:30) to the given name. */
	private File photo(String name) throws Exception {
		File f = dir.resolve(name).toFile();
		try (InputStream in = getClass().getResourceAsStream("/exif.jpg")) {
			// Files.copy fails if the target already exists, so each name can be used once per
			// test.
			Files.copy(in, f.toPath());
		}
		return f;
	}

	/** Writes a 2x1 PNG of the given ARGB pixels. */
	private File png(String name, int... argb) throws Exception {
		// The image is one row high and as wide as the number of pixel values given.
		BufferedImage img = new BufferedImage(argb.length, 1, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, argb.length, 1, argb, 0, argb.length);
		File f = dir.resolve(name).toFile();
		ImageIO.write(img, "png", f);
		return f;
	}

	@Test
	void unknownOptionPrintsUsage() throws Exception {
		String out = child("", "-bogus");
		assertTrue(out.contains("unknown option '-bogus'"));
		assertTrue(out.contains("SJIT - Simple Java Image Tool v1.2"));
		// Even an unknown option prints the usage and exits with status 0.
		assertTrue(out.endsWith("status 0"));
	}

	@Test
	void resizesJpgWithQualityAndFixesMetadata() throws Exception {
		File in = photo("p.jpg");
		File q = dir.resolve("q.jpg").toFile();
		String out = run("-in", in.getPath(), "-out", q.getPath(), "-resize", "50%", "-jpgQuality", "80%");
		BufferedImage img = ImageIO.read(q);
		// The source is 40 pixels wide (as the check below shows), so 50% gives 20.
		assertEquals(20, img.getWidth());
		assertEquals(15, img.getHeight());
		assertTrue(out.contains("has been fixed:\np.jpg"), out);

		// With -dontFixMeta and no -resize, no fix message is printed and the width stays at 40.
		out = run("-in", in.getPath(), "-out", dir.resolve("r.jpg").toString(), "-dontFixMeta");
		assertFalse(out.contains("has been fixed"));
		assertEquals(40, ImageIO.read(dir.resolve("r.jpg").toFile()).getWidth());
	}

	@Test
	void resizesGrayWithAlpha() throws Exception {
		// An 8-bit gray image with alpha checks that resizing copes with an image that is neither
		// RGB nor opaque; 4 pixels wide at 50% gives 2.
		ColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		File in = dir.resolve("in.png").toFile();
		ImageIO.write(new BufferedImage(model, model.createCompatibleWritableRaster(4, 2), false, null), "png", in);
		run("-in", in.getPath(), "-out", dir.resolve("out.png").toString(), "-resize", "50%");
		assertEquals(2, ImageIO.read(dir.resolve("out.png").toFile()).getWidth());
	}

	@Test
	void makesColorTransparent() throws Exception {
		File in = png("a.png", 0xffff0000, 0xff0000ff);
		File out = dir.resolve("b.png").toFile();
		run("-in", in.getPath(), "-out", out.getPath(), "-tcolor", "FF0000");
		BufferedImage img = ImageIO.read(out);
		// The top byte of getRGB is alpha, so 0 means the red pixel became fully transparent,
		// while the blue one is unchanged.
		assertEquals(0, img.getRGB(0, 0) >>> 24);
		assertEquals(0xff0000ff, img.getRGB(1, 0));
	}

	@Test
	void removesAlphaAndMetaToJpg() throws Exception {
		// One half-transparent pixel and one fully transparent pixel; the JPG read back must have
		// no alpha channel.
		File in = png("a.png", 0x80ff0000, 0);
		File out = dir.resolve("b.jpg").toFile();
		run("-in", in.getPath(), "-out", out.getPath(), "-removeAlpha", "-removeMeta");
		BufferedImage img = ImageIO.read(out);
		assertEquals(2, img.getWidth());
		assertFalse(img.getColorModel().hasAlpha());
	}

	@Test
	void printsMetaAndDateAndNamesOutputByThem() throws Exception {
		File in = photo("p.jpg");
		// {date} is filled from the EXIF creation date in the -dateFormat pattern, and {name} with
		// the input name without its extension.
		String out = run("-in", in.getPath(), "-out", dir.resolve("{date}_{name}.jpg").toString(),
				"-printMeta", "-printDate", "-dateFormat", "yyyyMMdd");
		assertTrue(out.contains("<javax_imageio_jpeg_image_1.0>"));
		assertTrue(out.contains("image creation date: 20190615"));
		assertTrue(dir.resolve("20190615_p.jpg").toFile().exists());
	}

	@Test
	void processesDirectoryOnlyWhenConfirmed() throws Exception {
		File in = Files.createDirectory(dir.resolve("in")).toFile();
		File out = Files.createDirectory(dir.resolve("out")).toFile();
		png("in/a.png", 0xff00ff00);
		png("in/b.png", 0xff0000ff);
		String pattern = out.getPath() + "/{name}.png";

		// Answering "no" aborts before anything is written, so out stays empty.
		String answer = child("no\n", "-in", in.getPath(), "-out", pattern);
		assertTrue(answer.contains("abort"));
		assertEquals(0, out.list().length);

		// With "yes" and -removeInput, each input is written under the {name} pattern and then
		// deleted, leaving in empty.
		answer = child("yes\n", "-in", in.getPath(), "-out", pattern, "-removeInput");
		assertTrue(answer.endsWith("status 0"));
		assertTrue(new File(out, "a.png").exists() && new File(out, "b.png").exists());
		assertEquals(0, in.list().length);
	}
}
