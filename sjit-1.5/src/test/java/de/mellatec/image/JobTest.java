package de.mellatec.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs of SJIT 1.5 through SJIT.main, on images in a temporary directory.
 */
abstract class JobTest {

	/**
	 * These are opaque ARGB colours, which pixels() prints as ffff0000, ff00ff00 and ff0000ff.
	 */
	static final int RED = 0xffff0000;
	static final int GREEN = 0xff00ff00;
	static final int BLUE = 0xff0000ff;

	/**
	 * JUnit gives each test its own empty directory, so file names need not differ between tests.
	 */
	@TempDir
	Path dir;

	/** Runs SJIT.main in this JVM and returns what it printed. */
	static String run(String... args) throws Exception {
		// An empty answer still sends a newline, so a prompt reads an empty line instead of
		// waiting.
		return answer("", args);
	}

	/** Runs SJIT.main in this JVM, answering the summary, and returns what it printed. */
	static String answer(String answer, String... args) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		InputStream in = System.in;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Auto-flush, with stderr sent to the same stream, keeps errors in the log in the order
		// they were printed.
		System.setOut(new PrintStream(buffer, true));
		System.setErr(System.out);
		System.setIn(new ByteArrayInputStream((answer + "\n").getBytes()));
		try {
			SJIT.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
			System.setIn(in);
		}
		return buffer.toString();
	}

	/** Runs SJIT in a child JVM (for the paths that end with System.exit); the output ends with the status. */
	static String child(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// The child gets the same JVM arguments as this one.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), SJIT.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// With stdin closed, a confirmation prompt reads end of input instead of blocking, and
		// SJIT aborts.
		p.getOutputStream().close();
		// All output is read before waitFor, so a full pipe cannot block the child.
		String output = new String(p.getInputStream().readAllBytes());
		return output + "status " + p.waitFor();
	}

	File file(String name) {
		return dir.resolve(name).toFile();
	}

	String path(String name) {
		return file(name).getPath();
	}

	/** Writes a PNG of the given width with these ARGB pixels, row by row. */
	File png(String name, int width, int... argb) throws Exception {
		// The height is argb.length / width. Pixels beyond the last full row are ignored.
		BufferedImage img = new BufferedImage(width, argb.length / width, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, width, argb.length / width, argb, 0, width);
		ImageIO.write(img, "png", file(name));
		return file(name);
	}

	/** Copies the test JPEG: 40x30, EXIF with Model TestCam, DateTimeOriginal 2019:06:15 10:20:30, GPS 40.713,-74.0135. */
	File photo(String name) throws Exception {
		// Files.copy fails if the target exists, so each name can be used only once per test.
		Files.copy(getClass().getResourceAsStream("/exif.jpg"), file(name).toPath());
		return file(name);
	}

	/** Size and ARGB pixels of an image file, e.g. "2x1 ffff0000 0". */
	static String pixels(File f) throws Exception {
		BufferedImage img = ImageIO.read(f);
		StringBuilder text = new StringBuilder(img.getWidth() + "x" + img.getHeight());
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++)
				text.append(' ').append(Integer.toHexString(img.getRGB(x, y)));
		}
		return text.toString();
	}

	/** The EXIF metadata of a JPG file, null where there is none. */
	static TiffImageMetadata exif(File f) throws Exception {
		// The cast only holds for JPG files.
		JpegImageMetadata meta = (JpegImageMetadata) Sanselan.getMetadata(f);
		return meta == null ? null : meta.getExif();
	}

	/** The value of an EXIF tag of a JPG file, null where there is none. */
	static String exif(File f, TagInfo tag) throws Exception {
		TiffField field = exif(f) == null ? null : exif(f).findField(tag);
		return field == null ? null : field.getValue().toString().trim();
	}
}
