/*
 * Tests the options that SJIT.main handles itself. Each test runs the tool on files in the
 * temporary directory and checks output files, pixels or log text. Paths that end the process,
 * such as help and bad options, run in a child JVM so the exit status can be checked. Runs over
 * several files answer "yes" to the confirmation.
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
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The jobs that SJIT.main does itself: options, new images, QR codes, sizes, conditions, input
 * and output files.
 */
class SJITJobsTest extends JobTest {

	@Test
	void helpAndOptionErrorsExit() throws Exception {
		String log = child("--help");
		assertTrue(log.contains("SJIT - Simple Java Image Tool v1.5") && log.contains("-gifLoopCount [x]"), log);
		// Each bad option must print its message and exit with status 1: 200% as a size, xyz as a
		// color, and an unknown EXIF tag.
		log = child("-in", "a.png", "-resize", "200%");
		assertTrue(log.contains("The size pattern must match") && log.endsWith("status 1"), log);
		log = child("-in", "a.png", "-color", "xyz->red");
		assertTrue(log.contains("Cannot parse color 'xyz'") && log.endsWith("status 1"), log);
		log = child("-in", "a.jpg", "-setExif", "NOSUCHTAG=1");
		assertTrue(log.contains("EXIF tag 'NOSUCHTAG' is not supported!") && log.endsWith("status 1"), log);
	}

	@Test
	void createsImagesAndQrCodes() throws Exception {
		run("-new", "3x2", "-out", path("n.png"));
		assertEquals("3x2 0 0 0 0 0 0", pixels(file("n.png")));
		// A QR code drawn on a given 200x200 canvas keeps that size; without -new the image is
		// 100x100.
		run("-new", "200x200", "-newQr", "hello", "-out", path("big.png"));
		assertTrue(pixels(file("big.png")).startsWith("200x200 "));

		run("-newQr", "hello", "-out", path("q.png"));
		assertTrue(pixels(file("q.png")).startsWith("100x100 "));
		assertTrue(run("-in", path("q.png"), "-readQr").contains("code message:            hello"));
		// Adding -position prints the pixel at 10,10, which is white, in the same run as the
		// decode.
		String log = run("-in", path("q.png"), "-readQr", "-position", "10,10");
		assertTrue(log.contains("[10|10]:0xffffffff") && log.contains("code message:            hello"), log);
	}

	/**
	 * On a 40x30 input, 50% gives 20x15 and 100px sets the width to 100 at the same ratio, giving
	 * 100x75. -10px shrinks the width to 30, and the height of 22.5 becomes 22.
	 */
	@ParameterizedTest
	@CsvSource({ "50%, 20x15", "100px, 100x75", "-10px, 30x22" })
	void resizes(String size, String expected) throws Exception {
		png("in.png", 40, new int[40 * 30]);
		run("-in", path("in.png"), "-out", path("out.png"), "-resize", size);
		assertTrue(pixels(file("out.png")).startsWith(expected + " "));
	}

	@Test
	void resizesGrayWithAlpha() throws Exception {
		// A gray image with alpha and all-zero samples checks that this color model can be resized
		// and yields fully transparent pixels.
		ColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		ImageIO.write(new BufferedImage(model, model.createCompatibleWritableRaster(4, 2), false, null), "png", file("in.png"));
		run("-in", path("in.png"), "-out", path("out.png"), "-resize", "50%");
		assertEquals("2x1 0 0", pixels(file("out.png")));
	}

	@Test
	void splits() throws Exception {
		png("in.png", 4, RED, RED, GREEN, BLUE, RED, RED, GREEN, BLUE);
		// Splitting the 4x2 image at 50% vertically gives two 2x2 halves. The horizontal split
		// gives two 4x1 rows, which are equal here because both rows are the same.
		run("-in", path("in.png"), "-out", path("v.png"), "-splitV", "50%");
		assertEquals("2x2 ffff0000 ffff0000 ffff0000 ffff0000", pixels(file("v_left.png")));
		assertEquals("2x2 ff00ff00 ff0000ff ff00ff00 ff0000ff", pixels(file("v_right.png")));
		run("-in", path("in.png"), "-out", path("h.png"), "-splitH", "50%");
		assertEquals("4x1 ffff0000 ffff0000 ff00ff00 ff0000ff", pixels(file("h_top.png")));
		assertEquals("4x1 ffff0000 ffff0000 ff00ff00 ff0000ff", pixels(file("h_bottom.png")));
		// With slices, a 3px width cuts the 4 columns into a 3-wide and a 1-wide part, named by
		// index.
		run("-in", path("in.png"), "-out", path("s.png"), "-splitV", "3px", "-splitSlices");
		assertEquals("3x2 ffff0000 ffff0000 ff00ff00 ffff0000 ffff0000 ff00ff00", pixels(file("s_0.png")));
		assertEquals("1x2 ff0000ff ff0000ff", pixels(file("s_1.png")));
	}

	@Test
	void concatenates() throws Exception {
		png("in.png", 1, RED, RED);
		png("b.png", 1, BLUE);
		// With a 1x2 and a 1x1 image, -concatV places them side by side as 2x2, filling the gap
		// with transparency. -concatH stacks them into 1x3.
		run("-in", path("in.png"), "-out", path("v.png"), "-concatV", path("b.png"));
		assertEquals("2x2 ffff0000 ff0000ff ffff0000 0", pixels(file("v.png")));
		run("-in", path("in.png"), "-out", path("h.png"), "-concatH", path("b.png"));
		assertEquals("1x3 ffff0000 ffff0000 ff0000ff", pixels(file("h.png")));
		// A missing file to append is logged and skipped rather than failing the run.
		String log = run("-in", path("in.png"), "-out", path("x.png"), "-concatH", path("none.png"));
		assertTrue(log.contains("Ignoring -concatH command"), log);
	}

	@Test
	void printsPixelAtPosition() throws Exception {
		png("in.png", 2, RED, GREEN, BLUE, 0x80ffffff);
		assertTrue(run("-in", path("in.png"), "-position", "1,0").contains("[1|0]:0xff00ff00,a=255,r=0,g=255,b=0 \n"));
		// Negative coordinates count from the right and bottom edges, so -1,-1 on a 2x2 image is
		// 1,1.
		assertTrue(run("-in", path("in.png"), "-position", "-1,-1").contains("[1|1]:0x80ffffff,a=128,r=255,g=255,b=255 \n"));
	}

	/** Input: 40x30 PNG of less than 1 KB. */
	@ParameterizedTest
	@CsvSource({ "size_gt_1KB, false", "size_lt_1KB, true", "width_lt_50px, true", "width_gt_50px, false",
			"height_gt_10px, true", "height_lt_10px, false" })
	void processesOnlyWhatMeetsCondition(String condition, boolean processed) throws Exception {
		// Each condition is judged on the input; a skipped image writes no output and is counted
		// in the log.
		png("in.png", 40, new int[40 * 30]);
		String log = run("-in", path("in.png"), "-out", path("out.png"), "-if", condition);
		assertEquals(processed, file("out.png").exists());
		assertEquals(!processed, log.contains("1 image(s) were skipped"));
	}

	@Test
	void processesDirectoryAndPatternWhenConfirmed() throws Exception {
		Files.createDirectory(dir.resolve("in"));
		png("in/a1.png", 1, RED);
		png("in/a2.png", 1, GREEN);
		png("in/b.png", 1, BLUE);
		// A directory input maps every file into the output directory, while a name pattern
		// selects only the two matching files.
		answer("yes", "-in", path("in"), "-out", path("all"), "-invert");
		assertEquals(3, file("all").list().length);
		answer("yes", "-in", path("in/a*.png"), "-out", path("a"), "-invert");
		assertEquals("1x1 ff00ffff", pixels(file("a/a1.png")));
		assertEquals(2, file("a").list().length);

		// The child's stdin is closed, so the confirmation gets no answer. The run aborts with
		// status 0 and leaves the output directory empty.
		String log = child("-in", path("in"), "-out", path("none"), "-invert");
		assertTrue(log.contains("abort") && log.endsWith("status 0"), log);
		assertEquals(0, file("none").list().length);
	}

	@Test
	void replacesInputAndNamesOutputs() throws Exception {
		png("in.png", 1, RED);
		// Without -out the input is overwritten, and its original is kept in .SJIT.backup.
		run("-in", path("in.png"), "-invert");
		assertEquals("1x1 ff00ffff", pixels(file("in.png")));
		assertEquals("1x1 ffff0000", pixels(file(".SJIT.backup/in.png")));
		png("b.png", 1, RED);
		run("-in", path("b.png"), "-invert", "-removeInput");
		assertEquals("1x1 ff00ffff", pixels(file("b.png")));
		Files.copy(file("b.png").toPath(), dir.resolve("noext"));
		// A file without an extension keeps its red pixel after the run.
		run("-in", path("noext"), "-invert");
		assertEquals("1x1 ffff0000", pixels(file("noext")));

		run("-in", path("in.png"), "-out", path("out"), "-invert");
		// The second run into the same directory does not overwrite out/in.png but writes
		// in-1.png.
		run("-in", path("in.png"), "-out", path("out"), "-invert");
		assertEquals("1x1 ffff0000", pixels(file("out/in.png")));
		assertTrue(file("out/in-1.png").exists());

		// With -out, -removeInput deletes the input once the output is written.
		run("-in", path("in.png"), "-out", path("last.png"), "-removeInput");
		assertTrue(file("last.png").exists());
		assertFalse(file("in.png").exists());
	}

	@Test
	void writesGifAnimation() throws Exception {
		Files.createDirectory(dir.resolve("in"));
		png("in/f1.png", 1, RED);
		png("in/f2.png", 1, GREEN);
		png("in/f3.png", 1, BLUE);
		// The 500 ms delay is stored as 50 in the GIF's hundredths of a second. The loop count 3
		// sits in byte 1 of the looping extension's data, checked on every frame.
		answer("yes", "-in", path("in/f*.png"), "-out", path("anim.gif"), "-gifDelay", "500", "-gifLoopCount", "3");

		ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
		reader.setInput(ImageIO.createImageInputStream(file("anim.gif")));
		assertEquals(3, reader.getNumImages(true));
		for (int i = 0; i < 3; i++) {
			IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
			assertEquals("50", ((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
			IIOMetadataNode loop = (IIOMetadataNode) root.getElementsByTagName("ApplicationExtension").item(0);
			assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
			assertEquals(3, ((byte[]) loop.getUserObject())[1]);
		}
	}

	@Test
	void downloadsInput() throws Exception {
		File image = png("in.png", 1, RED);
		// A local HTTP server on a free port serves only /a.png, and any other path gets 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/a.png");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length() : -1);
			if (found)
				Files.copy(image.toPath(), exchange.getResponseBody());
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			run("-in", url + "/a.png", "-out", path("out.png"), "-invert");
			assertEquals("1x1 ff00ffff", pixels(file("out.png")));
			// A 404 download is a fatal input error with status 1, so that case runs in a child
			// JVM.
			String log = child("-in", url + "/missing.png", "-out", path("x.png"));
			assertTrue(log.contains("cannot read input file: missing.png") && log.endsWith("status 1"), log);
		} finally {
			server.stop(0);
		}
	}
}
