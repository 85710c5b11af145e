package de.mellatec.image;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.AllTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldType;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldTypeASCII;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldTypeByte;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldTypeRational;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Reads the EXIF data of a JPG file, changes it, and writes it into a JPG file (with Apache
 * Sanselan).
 */
public class ExifHandler {

	/** The date format of the EXIF date tags. */
	private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

	/** The image creation date tag. */
	private static final TagInfo DATE_TAG = AllTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL;

	/** The EXIF data as read from the file; <code>null</code> if there is none. */
	private TiffImageMetadata metadata = null;

	/** The EXIF data to write, changes included; <code>null</code> if there is none. */
	private TiffOutputSet exif = null;

	/** The image creation date, changes included; <code>null</code> if there is none. */
	private Date creationDate = null;

	/**
	 * Read the EXIF data of a file. A file without EXIF data (not a JPG, or not there) gives a
	 * handler without EXIF data.
	 *
	 * @param file
	 * 		The image file
	 */
	public ExifHandler(File file) {

		try {
			// A missing file or directory gives no metadata without an exception.
			IImageMetadata meta = file.isFile() ? Sanselan.getMetadata(file) : null;
			// Only JPEG metadata is taken; other formats leave the handler without EXIF data.
			if (meta instanceof JpegImageMetadata)
				metadata = ((JpegImageMetadata) meta).getExif();
			if (metadata != null) {
				exif = metadata.getOutputSet();
				TiffField date = metadata.findField(DATE_TAG);
				if (date != null)
					creationDate = new SimpleDateFormat(EXIF_DATE_FORMAT).parse(date.getStringValue().trim());
			}
		} catch (ImageReadException | ImageWriteException | IOException | ParseException e) {
			System.err.println("cannot read EXIF data of " + file.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * @return
	 * 		The EXIF data as output set, or <code>null</code> if there is none
	 */
	public TiffOutputSet getExifOutputSet() {

		return exif;
	}

	/**
	 * Print every EXIF field, directory by directory.
	 */
	public void print() {

		System.out.println(metadata == null ? "no EXIF data" : metadata.toString(""));
	}

	/**
	 * Print and return the image creation date (Date Time Original).
	 *
	 * @param format
	 * 		The date format
	 * @return
	 * 		The formatted date, or <code>null</code> if there is none
	 */
	public String getImageCreationDate(SimpleDateFormat format) {

		String date = creationDate == null ? null : format.format(creationDate);
		System.out.println("image creation date:     " + (date == null ? "(none)" : date));
		return date;
	}

	/**
	 * Add seconds to the image creation date.
	 *
	 * @param seconds
	 * 		The seconds to add (may be negative)
	 * @param format
	 * 		The date format for the output
	 * @return
	 * 		The new date, or <code>null</code> if there was no date
	 * @throws ImageWriteException
	 * 		If the date cannot be set
	 */
	public Date setImageCreationDate(long seconds, SimpleDateFormat format) throws ImageWriteException {

		if (creationDate == null) {
			System.out.println("set creation date ...    no EXIF date to change");
			return null;
		}
		// Seconds become milliseconds, e.g. -3600 moves the date one hour back.
		return setImageCreationDate(new Date(creationDate.getTime() + seconds * 1000), format);
	}

	/**
	 * Set the image creation date, creating the tag (and the EXIF data) if missing.
	 *
	 * @param date
	 * 		The new date
	 * @param format
	 * 		The date format for the output
	 * @return
	 * 		The date
	 * @throws ImageWriteException
	 * 		If the date cannot be set
	 */
	public Date setImageCreationDate(Date date, SimpleDateFormat format) throws ImageWriteException {

		// The tag is always written in EXIF format; the given format is only for the printed line.
		setExifData(DATE_TAG, new SimpleDateFormat(EXIF_DATE_FORMAT).format(date));
		creationDate = date;
		System.out.println("set creation date ...    ok (" + format.format(date) + ")");
		return date;
	}

	/**
	 * Set an EXIF tag to a text, converted to the data type of the tag. Numbers are separated by
	 * commas, e.g. 40,42,46.8 for a GPS latitude.
	 *
	 * @param tag
	 * 		The tag
	 * @param text
	 * 		The value, or <code>null</code> to remove the tag
	 * @throws ImageWriteException
	 * 		If the value cannot be written
	 */
	public void setExifData(TagInfo tag, String text) throws ImageWriteException {

		System.out.print("set EXIF tag ...         ");
		// An empty set is created so a tag can be set on a file that had no EXIF data.
		if (exif == null)
			exif = new TiffOutputSet();
		int type = tag.directoryType.directoryType;
		// Tags of any directory other than GPS or EXIF go into the root directory.
		TiffOutputDirectory dir = type == TiffDirectoryConstants.DIRECTORY_TYPE_GPS ? exif.getOrCreateGPSDirectory()
				: type == TiffDirectoryConstants.DIRECTORY_TYPE_EXIF ? exif.getOrCreateExifDirectory()
				: exif.getOrCreateRootDirectory();
		// The old field is removed first so the new one replaces it instead of being added twice;
		// a null text only removes it.
		dir.removeField(tag);
		if (text == null) {
			System.out.println("ok (removed " + getName(tag) + ")");
			return;
		}

		FieldType fieldType = tag.dataTypes[0];
		Object value;
		if (fieldType instanceof FieldTypeASCII) {
			// ASCII fields end with a NUL byte; getBytes uses the platform charset.
			value = (text + "\0").getBytes();
		} else if (fieldType == TiffFieldTypeConstants.FIELD_TYPE_UNDEFINED) {
			value = text.getBytes();
		} else {
			String[] parts = text.split(",");
			Double[] numbers = new Double[parts.length];
			Integer[] integers = new Integer[parts.length];
			byte[] bytes = new byte[parts.length];
			for (int i = 0; i < parts.length; i++) {
				// A part that is no number throws NumberFormatException, not ImageWriteException.
				numbers[i] = Double.valueOf(parts[i].trim());
				// Integer tags truncate, e.g. 46.8 becomes 46; byte tags wrap above 127.
				integers[i] = numbers[i].intValue();
				bytes[i] = numbers[i].byteValue();
			}
			value = fieldType instanceof FieldTypeRational ? numbers : fieldType instanceof FieldTypeByte ? bytes : integers;
		}
		byte[] data = fieldType.writeData(value, exif.byteOrder);
		// The count is the number of values, e.g. 24 bytes of 8-byte rationals give 3.
		dir.add(new TiffOutputField(tag.tag, tag, fieldType, data.length / fieldType.length, data));
		System.out.println("ok (" + getName(tag) + "=" + text + ")");
	}

	/**
	 * Set the GPS position.
	 *
	 * @param latitude
	 * 		The latitude in degrees (north positive)
	 * @param longitude
	 * 		The longitude in degrees (east positive)
	 * @throws ImageWriteException
	 * 		If the position cannot be set
	 */
	public void setGps(double latitude, double longitude) throws ImageWriteException {

		System.out.print("set GPS position ...     ");
		if (exif == null)
			exif = new TiffOutputSet();
		// The argument order is longitude first, then latitude.
		exif.setGPSInDegrees(longitude, latitude);
		System.out.println("ok (" + latitude + "," + longitude + ")");
	}

	/**
	 * Remove the GPS data.
	 *
	 * @throws ImageWriteException
	 * 		If the EXIF data cannot be rebuilt
	 */
	public void removeGps() throws ImageWriteException {

		System.out.print("remove GPS data ...      ");
		if (exif == null || exif.getGPSDirectory() == null) {
			System.out.println("no GPS data");
			return;
		}
		// A new set in the same byte order gets every directory but the GPS one.
		TiffOutputSet set = new TiffOutputSet(exif.byteOrder);
		for (Object dir : exif.getDirectories()) {
			if (dir != exif.getGPSDirectory())
				set.addDirectory((TiffOutputDirectory) dir);
		}
		// The pointer to the GPS directory is removed as well, since the directory is gone.
		set.removeField(AllTagConstants.EXIF_TAG_GPSINFO);
		exif = set;
		System.out.println("ok");
	}

	/**
	 * Print the GPS position and a link to it on www.openstreetmap.org, and open the link in the
	 * default browser (if the desktop supports it).
	 *
	 * @throws ImageReadException
	 * 		If the GPS data cannot be read
	 * @throws IOException
	 * 		If the browser cannot be started
	 * @throws URISyntaxException
	 * 		If the link is no URI
	 */
	public void showGps() throws ImageReadException, IOException, URISyntaxException {

		// The position comes from the data as read from the file, so one set by setGps shows only
		// after it is written and read again.
		TiffImageMetadata.GPSInfo gps = metadata == null ? null : metadata.getGPS();
		if (gps == null) {
			System.out.println("GPS position:            no GPS data");
			return;
		}
		// Rounded to 6 decimals, e.g. 40.7127753 gives 40.712775.
		double latitude = Math.round(gps.getLatitudeAsDegreesNorth() * 1e6) / 1e6;
		double longitude = Math.round(gps.getLongitudeAsDegreesEast() * 1e6) / 1e6;
		String link = "https://www.openstreetmap.org/?mlat=" + latitude + "&mlon=" + longitude
				+ "#map=15/" + latitude + "/" + longitude;
		System.out.println("GPS position:            " + latitude + "," + longitude);
		System.out.println("GPS link:                " + link);
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			Desktop.getDesktop().browse(new URI(link));
	}

	/**
	 * Set the EXIF image width and height, where the EXIF data has them.
	 *
	 * @param width
	 * 		The image width
	 * @param height
	 * 		The image height
	 * @throws ImageWriteException
	 * 		If the size cannot be set
	 */
	public void setImageSize(int width, int height) throws ImageWriteException {

		// Only size fields already present are updated; none are added.
		if (exif != null && exif.findField(AllTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH) != null)
			setExifData(AllTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, Integer.toString(width));
		if (exif != null && exif.findField(AllTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH) != null)
			setExifData(AllTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, Integer.toString(height));
	}

	/**
	 * Write a JPG file as another JPG file with the EXIF data of this handler (lossless).
	 *
	 * @param src
	 * 		The JPG file to read
	 * @param dst
	 * 		The JPG file to write
	 * @param deleteSrc
	 * 		<code>True</code> to delete src afterwards
	 * @throws ImageReadException
	 * 		If src is no JPG file
	 * @throws ImageWriteException
	 * 		If the EXIF data cannot be written
	 * @throws IOException
	 * 		If a file cannot be read or written
	 */
	public void rewrite(File src, File dst, boolean deleteSrc) throws ImageReadException, ImageWriteException, IOException {

		System.out.print("write EXIF data ...      ");
		try (OutputStream out = new FileOutputStream(dst)) {
			// Without EXIF data the file is copied byte for byte.
			if (exif == null)
				Files.copy(src.toPath(), out);
			else
				new ExifRewriter().updateExifMetadataLossless(src, out, exif);
		}
		// Whether the delete worked is not checked.
		if (deleteSrc)
			src.delete();
		System.out.println("ok (" + dst.getName() + ")");
	}

	/**
	 * Print all EXIF tags that can be set: name and data type.
	 */
	public static void listAllExifTags() {

		for (TagInfo tag : AllTagConstants.ALL_TAGS) {
			// A tag is listed only if getByName finds this very tag by its name, so it is settable
			// and, of tags sharing a name, only the first appears.
			if (getByName(getName(tag)) == tag)
				System.out.println(String.format("%-40s %s", getName(tag), tag.dataTypes[0].name));
		}
	}

	/**
	 * Find an EXIF tag that can be set by its name, e.g. MODEL or DATE_TIME_ORIGINAL.
	 *
	 * @param name
	 * 		The tag name (case is ignored)
	 * @return
	 * 		The tag, or <code>null</code> if there is none
	 */
	public static TagInfo getByName(String name) {

		for (TagInfo tag : AllTagConstants.ALL_TAGS) {
			// Only tags with a data type in the root, EXIF or GPS directory can be set; the first
			// tag with a matching name wins.
			if (tag.dataTypes != null && tag.dataTypes.length > 0 && tag.directoryType != null
					&& (tag.directoryType.directoryType == TiffDirectoryConstants.DIRECTORY_TYPE_ROOT
						|| tag.directoryType.directoryType == TiffDirectoryConstants.DIRECTORY_TYPE_EXIF
						|| tag.directoryType.directoryType == TiffDirectoryConstants.DIRECTORY_TYPE_GPS)
					&& getName(tag).equalsIgnoreCase(name))
				return tag;
		}
		return null;
	}

	/**
	 * The tag name in upper case with underscores, as printSummary shows it.
	 */
	private static String getName(TagInfo tag) {

		// E.g. "Date Time Original" gives DATE_TIME_ORIGINAL.
		return tag.name.toUpperCase().replaceAll(" ", "_");
	}
}
