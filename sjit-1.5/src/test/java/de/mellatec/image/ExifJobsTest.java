/*
 * Runs the EXIF options on the bundled test photo and on plain JPEGs, then reads the results back
 * with Sanselan through JobTest's exif helpers. Most tests copy the photo once and reuse that copy
 * by path in later runs. The order of runs within a test therefore matters.
 */
package de.mellatec.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.sanselan.formats.tiff.constants.AllTagConstants;
import org.junit.jupiter.api.Test;

/**
 * The EXIF jobs of SJIT 1.5 on JPG files (ExifHandler).
 */
class ExifJobsTest extends JobTest {

	@Test
	void keepsExifAndSetsNewSize() throws Exception {
		// Halving the 40x30 photo gives 20x15. The EXIF width and length tags must follow the new
		// size while the model tag is kept.
		run("-in", photo("p.jpg").getPath(), "-out", path("q.jpg"), "-resize", "50%");
		assertEquals("TestCam", exif(file("q.jpg"), AllTagConstants.TIFF_TAG_MODEL));
		assertEquals("20", exif(file("q.jpg"), AllTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH));
		assertEquals("15", exif(file("q.jpg"), AllTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH));
		assertEquals(20, ImageIO.read(file("q.jpg")).getWidth());
	}

	@Test
	void printsDateAndNamesOutputByIt() throws Exception {
		String log = run("-in", photo("p.jpg").getPath(), "-printDate");
		assertTrue(log.contains("image creation date:     2019-06-15_10-20-30"), log);

		// The output name placeholders are filled with the photo's date in the given format and
		// the input's base name.
		run("-in", path("p.jpg"), "-out", path("{date}_{name}.jpg"), "-dateFormat", "yyyyMMdd");
		assertTrue(file("20190615_p.jpg").exists());
	}

	@Test
	void setsDate() throws Exception {
		// A leading plus shifts the original date by that many seconds, here 3600, so the hour
		// goes from 10 to 11. A full date string replaces the date instead.
		run("-in", photo("p.jpg").getPath(), "-out", path("a.jpg"), "-setDate", "+3600");
		assertEquals("2019:06:15 11:20:30", exif(file("a.jpg"), AllTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
		run("-in", path("p.jpg"), "-out", path("b.jpg"), "-setDate", "2016-12-31_12-59-00");
		assertEquals("2016:12:31 12:59:00", exif(file("b.jpg"), AllTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
	}

	@Test
	void setsAndRemovesExifTag() throws Exception {
		run("-in", photo("p.jpg").getPath(), "-out", path("a.jpg"), "-setExif", "MODEL=Cam1");
		assertEquals("Cam1", exif(file("a.jpg"), AllTagConstants.TIFF_TAG_MODEL));
		// The tag name is given here in lower case. Removing one tag must leave the others, such
		// as the original date, in place.
		run("-in", path("a.jpg"), "-out", path("b.jpg"), "-removeExif", "model");
		assertNull(exif(file("b.jpg"), AllTagConstants.TIFF_TAG_MODEL));
		assertEquals("2019:06:15 10:20:30", exif(file("b.jpg"), AllTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
	}

	@Test
	void setsRemovesAndPrintsGps() throws Exception {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR);
		ImageIO.write(img, "jpg", file("plain.jpg"));
		// Decimal coordinates are stored as degrees, minutes and seconds, and the negative
		// longitude becomes W.
		run("-in", path("plain.jpg"), "-out", path("gps.jpg"), "-setGps", "40.713,-74.0135");
		assertEquals("[GPS. Latitude: 40 degrees, 42 minutes, 46.8 seconds N, Longitude: 74 degrees, 0 minutes, 48.6 seconds W]",
				exif(file("gps.jpg")).getGPS().toString());

		run("-in", photo("p.jpg").getPath(), "-out", path("nogps.jpg"), "-removeGps");
		assertNull(exif(file("nogps.jpg")).getGPS());
		assertEquals("TestCam", exif(file("nogps.jpg"), AllTagConstants.TIFF_TAG_MODEL));

		String log = run("-in", path("gps.jpg"), "-printGps");
		// The GPS print logs a map address built from the stored coordinates, checked against the
		// decimal values.
		assertTrue(log.contains("https://www.openstreetmap.org/?mlat=40.713&mlon=-74.0135"), log);
	}

	@Test
	void printsExifOfJpg() throws Exception {
		String log = run("-in", photo("p.jpg").getPath(), "-printMeta");
		assertTrue(log.contains("Model: 'TestCam'") && log.contains("Date Time Original: '2019:06:15 10:20:30'"), log);
	}

	@Test
	void removesMetaAtOutputPath() throws Exception {
		run("-in", photo("p.jpg").getPath(), "-out", path("q.jpg"), "-removeMeta");
		assertNull(exif(file("q.jpg")));
		assertEquals(40, ImageIO.read(file("q.jpg")).getWidth());

		// Without -out the input is rewritten in place. The original moves into .SJIT.backup,
		// where it still has its EXIF.
		run("-in", path("p.jpg"), "-removeMeta");
		assertNull(exif(file("p.jpg")));
		assertEquals("TestCam", exif(file(".SJIT.backup/p.jpg"), AllTagConstants.TIFF_TAG_MODEL));
	}

	@Test
	void lowerQualityGivesSmallerFile() throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR);
		Random random = new Random(1);
		// Seeded random pixels compress poorly, so the 30% quality file is reliably smaller than
		// the default one.
		for (int i = 0; i < 64 * 64; i++)
			img.setRGB(i % 64, i / 64, random.nextInt());
		ImageIO.write(img, "png", file("in.png"));
		run("-in", path("in.png"), "-out", path("default.jpg"));
		run("-in", path("in.png"), "-out", path("low.jpg"), "-jpgQuality", "30%");
		File low = file("low.jpg");
		assertTrue(low.length() < file("default.jpg").length(), low.length() + " " + file("default.jpg").length());
	}

	@Test
	void listsExifTags() throws Exception {
		// Listing tags ends the process, so it runs in a child JVM. The regex checks the name and
		// type columns of three tags.
		String log = child("-listExifTags");
		assertTrue(log.matches("(?s).*\nMODEL +ASCII\n.*\nDATE_TIME_ORIGINAL +ASCII\n.*\nGPS_LATITUDE +Rational\n.*"), log);
	}
}
