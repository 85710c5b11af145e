/*
 * Turns the command-line argument array into one settings object for an image tool. parse walks
 * the arguments once, matching each against a regex of accepted spellings and filling plain
 * fields, a color map, an EXIF tag map and a map of on/off flags; when an option's argument fails
 * its check, it prints a message and exits the process. usage prints the help text. printSummary
 * echoes the chosen settings and ends the program unless the user types yes, and haveChanges tells
 * whether any image-altering setting is present. After parse, other code reads the results through
 * the getters, where unset values keep sentinels such as null, -1 or 0.
 */
package de.mellatec.image;

import de.mellatec.common.ColorUtil;
import de.mellatec.common.LinkLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.sanselan.formats.tiff.constants.TagInfo;

public class SJITOptions {

	/**
	 * Bytes per kilobyte: the -if size parser multiplies by it once for KB and twice for MB, so
	 * size_gt_2MB becomes 2 * 1024 * 1024 = 2097152 bytes.
	 */
	private static final long FACTOR_KB = 1024;
	
	/**
	 * Starting value of gifDelay in milliseconds; usage prints the same constant, so the help text
	 * and the default stay in step.
	 */
	private static final int DEFAULT_DELAY = 1000;
	
	/**
	 * SimpleDateFormat pattern used until -dateFormat replaces it, both for parsing an explicit
	 * -setDate value and for formatting dates shown in the summary.
	 */
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";
	
	/**
	 * Each OP_ constant is a regex whose alternatives, separated by |, are the accepted spellings
	 * of one option. parse tests them with String.matches, which must match the whole argument, so
	 * "-add" never catches "-addRed" and the order of the else-if chain does not matter for these.
	 */
	private static final String OP_IN = "-in";
	private static final String OP_OUT = "-out";
	/**
	 * The four spellings all set newSize; -newQr reuses that same field for its image size.
	 */
	private static final String OP_NEW = "-new|-newImage|-create|-createImage";
	private static final String OP_CREATE_QR = "-newQr|-newQrImage|-createQr|-createQrImage";
	private static final String OP_COLOR = "-color|-setColor|-change|-changeColor|-transform";
	private static final String OP_BRIGHT = "-addBrightness|-changeBrightness|-brightness|-addBright|-changeBright|-bright";
	private static final String OP_SATURATION = "-addSaturation|-changeSaturation|-saturation|-addSat|-changeSat|-sat";
	private static final String OP_HUE = "-addHue|-changeHue|-hue";
	private static final String OP_CONTRAST = "-addContrast|-changeContrast|-contrast";
	private static final String OP_RED = "-addRed|-changeRed|-red";
	private static final String OP_GREEN = "-addGreen|-changeGreen|-green";
	private static final String OP_BLUE = "-addBlue|-changeBlue|-blue";
	private static final String OP_ALPHA = "-addAlpha|-changeAlpha|-alpha";
	private static final String OP_GRAY = "-makeGrayscale|-makeGray|-gray|-grayscale";
	private static final String OP_ROTATE = "-rotate|-rot";
	private static final String OP_MIRROR_V = "-mirrorV";
	private static final String OP_MIRROR_H = "-mirrorH";
	private static final String OP_RESIZE = "-resize";
	private static final String OP_SPLIT_V = "-splitV";
	private static final String OP_SPLIT_H = "-splitH";
	private static final String OP_SPLIT_SLICES = "-splitSlices|-splitS";
	private static final String OP_CONCAT_V = "-concatV";
	private static final String OP_CONCAT_H = "-concatH";
	private static final String OP_ADD = "-add";
	private static final String OP_DIFF = "-diff";
	private static final String OP_INVERT = "-invert";
	private static final String OP_REMOVE_INPUT = "-removeInput|-removeIn";
	private static final String OP_REMOVE_META = "-removeMeta|-removeMetadata";
	private static final String OP_REMOVE_ALPHA = "-removeAlpha";
	private static final String OP_PRINT_META = "-printMeta|-printMetadata|-printMetaData|-printM";
	private static final String OP_POSITION = "-position|-pos";
	private static final String OP_IF = "-if";
	private static final String OP_PRINT_DATE = "-printDate|-pD";
	private static final String OP_SET_DATE = "-setDate";
	private static final String OP_SET_EXIF = "-setExif|-setExifdata|-setExifData|-setEXIFdata|-setEXIF";
	private static final String OP_REMOVE_EXIF = "-removeExif|-removeExifdata|-removeExifData|-removeEXIFdata";
	private static final String OP_SET_GPS = "-setGps|-setGPS";
	private static final String OP_REMOVE_GPS = "-removeGps|-removeGPS";
	private static final String OP_PRINT_GPS = "-printGps|-printGPS|-pG";
	private static final String OP_LIST_EXIF = "-listExifTags|-listEXIFTags|-listEXIF|-listExif";
	private static final String OP_DATE_FORMAT = "-dateFormat|-dF";
	private static final String OP_JPG_QUAL = "-jpgQuality|-jpgQual";
	private static final String OP_GIF_DELAY = "-gifDelay|-delay";
	private static final String OP_GIF_LOOP_COUNT = "-gifLoopCount|-loopCount|-loop|-gifLoop";
	private static final String OP_READ_QR = "-readQR|-readQr|-readBarcode|-readQrCode|-readQRCode|-scanQr|-scanQR|-scanBarcode";	
	
	/**
	 * Returns the first spelling of an option regex for display, e.g. "-rotate|-rot" gives
	 * "-rotate", while a single spelling such as "-in" comes back unchanged; reordering a
	 * constant's alternatives therefore changes what the help and error texts show.
	 */
	private static String printOp(String regex) {
		// shorten output for multiple options; use first option
		return regex.contains("|") ? regex.substring(0, regex.indexOf('|')) : regex;
	}
	
	/**
	 * Only prints the help text and returns; the unknown-option branch of parse is what exits
	 * after calling it.
	 */
	public static void usage() {
		System.out.println("SJIT - Simple Java Image Tool v1.5");
		System.out.println("----------------------------------");
		System.out.println(printOp(OP_IN) + " [file/dir]    Input image file or directory.");
		System.out.println("                    If -in is a directory, all image files within this");
		System.out.println("                    folder will be processed (selected by file extension).");
		System.out.println("                    It can also be a pattern like: abc*.jpg");
		System.out.println("                    A web URL (starting with http: or https:) is possible, too.");
		System.out.println("                    Allowed file extensions: ((?i)(jpeg|jpg|png|gif|bmp|ico|tif|tiff|pgm|pbm|ppm|svg)$)");
		System.out.println(printOp(OP_OUT) + " [file/dir]   Output image file or directory.");
		System.out.println("                    If -in was a directory, -out can be a pattern");
		System.out.println("                    containing {date} or {name} for using the input file");
		System.out.println("                    name or EXIF date (if possible) from the input file.");
		System.out.println("                    Example: -out {name}_out.jpg");
		System.out.println("                    If -out is a directory, the input file name will be used.");
		System.out.println(printOp(OP_NEW) + " [x]x[y]      Create a new plain 4 byte ARGB image of width [x] and");
		System.out.println("                    height[y]. The image will be filled in");
		System.out.println(printOp(OP_CREATE_QR) + " [text]      Create a new QR code image with the content");
		System.out.println("                    [text]. By default the image has the size 100x100. Combined");
		System.out.println("                    with " + printOp(OP_NEW) + " [x]x[y] the size can be set to [x]x[y].");
		System.out.println(printOp(OP_COLOR) + " [x]->[y]   Transform each occurrence of color [x] into [y].");
		System.out.println("                    Colors are denoted by hex code (eg. F856AD). 6 hex digits");
		System.out.println("                    mean fully non-transparent (alpha is 255). 8 hex digits");
		System.out.println("                    (eg. 22F856AD) include the alpha value at first two places.");					
		System.out.println("                    Possible values are also: white, black, red, green, ...");
		System.out.println("                    [y] can be literal 'transparent'. Then the specified [x]");
		System.out.println("                    color goes transparent (alpha 00, not applicable for JPG!).");
		System.out.println("                    Examples: -color red->888888 (transforms red into gray)");
		System.out.println("                      -color red->transparent (make red fully transparent)");		
		// One help line covers four related options, each shown by its first spelling and followed
		// by the shared +/-[x] argument form.
		System.out.println(printOp(OP_BRIGHT) + " / " + printOp(OP_SATURATION) + " / " + printOp(OP_HUE) + " / " + printOp(OP_CONTRAST) + " +/-[x]");
		System.out.println("                    Change the brightness/saturation/hue/contrast of the image.");
		System.out.println("                    [x] is the value to add (or reduce) as a floating point");
		System.out.println("                    number between -1.0 and 1.0.");
		System.out.println("                    Examples: -addBrightness +0.1 (increase brightness a bit)");
		System.out.println("                      -addBrightness -0.9 (make image a lot darker)");
		System.out.println("                      -addSaturation +0.1 (increase saturation a bit)");
		System.out.println(printOp(OP_RED) + " / " + printOp(OP_GREEN) + " / " + printOp(OP_BLUE) + " / " + printOp(OP_ALPHA) + " +/-[x]");
		System.out.println("                    Change the red/green/blue/alpha of the image. [x] is the");
		System.out.println("                    step as a floating point number between -1.0 and 1.0.");
		System.out.println("                    Examples: -addGreen +0.1 (add a bit of green to each pixel)");
		System.out.println("                      -addRed -0.9 (remove much red from each pixel)");
		System.out.println("                      -addAlpha +0.5 (increase transparency)");
		System.out.println(printOp(OP_GRAY) + "    Make the image grayscale (remove colors)");
		System.out.println("                    Alpha channel will be preserved!");
		System.out.println(printOp(OP_ROTATE) + " [x]       Rotate the image. [x] can be 'left','right' or 'half'.");
		System.out.println(printOp(OP_MIRROR_H)  + "/" + printOp(OP_MIRROR_V) + " Mirror the image horizontally or vertically.");
		System.out.println(printOp(OP_RESIZE) + " [width]px Resize the image to the specified [width] in pixels.");
		System.out.println("                    If [width] is negative, the width will be reduced by it.");
		System.out.println("                    Example: -resize 100px (resize the image to 100px width)");
		System.out.println("                    Example: -resize -10px (reduce image width by 10px)");
		System.out.println("                    The image height will be resized in the same ratio.");
		System.out.println("                    If EXIF data exists, it will be modified properly.");
		System.out.println(printOp(OP_RESIZE) + " [xx]%     Resize image to the specified [xx] percentage.");
		System.out.println("                    Example: -resize 50% (resize width and height to a half,");
		System.out.println("                    so acutally 1/4 image area).");
		System.out.println("                    If EXIF data exists, it will be modified properly.");		
		System.out.println(printOp(OP_SPLIT_V) + " [width]   Cut the image vertically into two parts. [x] denotes");
		System.out.println("                    the width where to cut. Same syntax as with -resize.");
		System.out.println("                    This will produce two more output file: _left and _right.");
		System.out.println("                    If EXIF data exists, it will be modified properly.");
		System.out.println(printOp(OP_SPLIT_H) + " [height]  Cut the image horizontally. Same principle as with " + printOp(OP_SPLIT_V));
		System.out.println(printOp(OP_SPLIT_SLICES) + "      Split the image repeatedly in slices.");
		System.out.println("                    Only works with the above " + printOp(OP_SPLIT_V) + "/" + printOp(OP_SPLIT_H) + " command.");
		System.out.println(printOp(OP_CONCAT_V) + " [file]   Position the image from [file] on the right next to the");
		System.out.println("                    input. The result is one image with both parts concatenated.");
		System.out.println("                    If the height of both images is not equal, the alignment");
		System.out.println("                    is on the top and the background color is black.");
		System.out.println("                    If EXIF data exists, it will be modified properly.");		
		System.out.println(printOp(OP_CONCAT_H) + " [file]   Position the image from [file] below the input.");
		System.out.println("                    Same principle as with " + printOp(OP_CONCAT_V));
		System.out.println(printOp(OP_DIFF) + " [file]      Calculate the difference image between this file and the");
		System.out.println("                    input image file. The difference is the absolute");
		System.out.println("                    difference value between each color component.");
		System.out.println("                    Alpha channel will be ignored!");
		System.out.println(printOp(OP_ADD) + " [file]       Paint the image from [file] over the input image");
		System.out.println("                    (watermark function). Use the " + printOp(OP_POSITION) + " parameter");
		System.out.println("                    to specify where to position the image to overlay.");
		System.out.println(printOp(OP_INVERT) + "           Invert the input image. This is 255 minus the value of each");
		System.out.println("                    color component. Alpha channel will be preserved!");
		System.out.println(printOp(OP_REMOVE_INPUT) + "      Remove the input file after processing");
		System.out.println("                    CAUTION: REMOVED INPUT FILES CANNOT BE RESTORED!");		
		System.out.println(printOp(OP_REMOVE_META) + "       Remove the metadata from image files. This may reduce the"); 
		System.out.println("                    file size! Removed metadata is not restorable!");
		System.out.println(printOp(OP_REMOVE_ALPHA) + "      Remove the alpha channel from the image (removes");
		System.out.println("                    transparency). The output image type will be 3BYTE_RGB.");
		System.out.println(printOp(OP_PRINT_META) + "        Print the metadata of the input file (if applicable).");
		System.out.println(printOp(OP_POSITION) + " [x],[y] Position the cursor in column [x] at row [y].");
		System.out.println("                    This will print the color values of this pixel.");
		System.out.println("                    Note that first index starts with 0 (not 1).");
		System.out.println("                    Top left pixel is at 0,0");
		System.out.println(printOp(OP_IF) + " size_gt_[x]   Only process images that match this condition: file size");
		System.out.println("                    greater than [x]. [x] must have the extension B, KB or MB");
		System.out.println("                    without spaces (e.g. size_gt_1000KB).");
		System.out.println("                    Comparison operator can also be lt (less than).");
		System.out.println("                    If multiple conditions are used, a logical OR applies.");
		System.out.println(printOp(OP_IF) + " width_gt_[x]px Only process images that match this condition: image width");
		System.out.println("                    greater than [x] pixels (e.g. width_gt_1000px).");
		System.out.println("                    Comparison operator can also be lt (less than)");
		System.out.println("                    If multiple conditions are used, a logical OR applies.");
		System.out.println(printOp(OP_IF) + " height_gt_[x]px Only process images that match this condition: image height");
		System.out.println("                    greater than [x] pixels (e.g. height_gt_1000px).");
		System.out.println("                    Comparison operator can also be lt (less than)");
		System.out.println("                    If multiple conditions are used, a logical OR applies.");
		System.out.println(printOp(OP_READ_QR) + "           Try to read a QR code/barcode in the input image and print");
		System.out.println("                    the result. The " + printOp(OP_POSITION) + " option can be used to specify");
		System.out.println("                    an offset where the QR code/barcode image is located.");
		System.out.println("");
		System.out.println("Options for JPEG images:");
		System.out.println("-----------------------");
		System.out.println(printOp(OP_PRINT_DATE) + "        Print the EXIF image creation date (Date Time Original).");
		System.out.println(printOp(OP_PRINT_META) + "        Print the EXIF data details.");
		System.out.println(printOp(OP_SET_DATE) + " +/-[x]   Edit the EXIF image creation date (Date Time Original).");
		System.out.println("                    Add or reduce [x] seconds (integer) to the existing date.");
		System.out.println("                    Example: -setDate +3600 (this will increment by 1 hour)");
		System.out.println(printOp(OP_SET_DATE) + " [x]      Set the EXIF image creation date (Date Time Original).");
		System.out.println("                    Set an explicit timestamp [x] in the specified date format.");
		System.out.println("                    The original date will be overwritten. If no such EXIF tag");
		System.out.println("                    exists, a new tag will be created.");
		System.out.println("                    Example: -setDate 2016-12-31_12-59-00 (for 31th Dec ...)");
		System.out.println(printOp(OP_SET_EXIF) + " [x]=[y]  Set any EXIF entry [x] to value [y].");
		System.out.println("                    The original date will be overwritten. If no such EXIF tag");
		System.out.println("                    exists, a new tag will be created. See " + printOp(OP_LIST_EXIF) + " for a");
		System.out.println("                    list of all supported EXIF tags and their data type.");
		System.out.println("                    Use quotations marks for string with spaces!");
		System.out.println("                    Example: -setExif MODEL=\"Camera model xyz\"");
		System.out.println(printOp(OP_REMOVE_EXIF) + " [x]   Remove the EXIF entry with tag name [x]. See " + printOp(OP_LIST_EXIF));
		System.out.println("                    for a list of all supported EXIF tags and their data type.");
		System.out.println("                    Use " + printOp(OP_REMOVE_META) + " to remove all meta data.");
		System.out.println(printOp(OP_SET_GPS) + " [x],[y]   Set GPS data where [x] is the latitude and [y] the longitude");
		System.out.println("                    value in degrees. Example: -setGps 40.713,-74.0135");
		System.out.println("                    Alternatively -setExif can be used to set GPS in minutes");
		System.out.println("                    seconds format.");
		System.out.println(printOp(OP_REMOVE_GPS) + "        Remove the GPS data from the image (if exists).");
		System.out.println(printOp(OP_PRINT_GPS) + "         Show the GPS spot on www.openstreetmap.org (if possible).");
		System.out.println("                    This will open the default browser.");
		System.out.println(printOp(OP_LIST_EXIF) + "     Print all EXIF tags supported by this software. Does not");
		System.out.println("                    depend on any input. Only documentational output.");
		System.out.println(printOp(OP_DATE_FORMAT) + " [x]   For -printDate/-setDate and {date} the date format.");
		// The default pattern is printed from the constant rather than typed in, so changing
		// DEFAULT_DATE_FORMAT updates the help as well.
		System.out.println("                    Default date format is: " + DEFAULT_DATE_FORMAT);
		System.out.println(printOp(OP_JPG_QUAL) + " [xx]% JPEG output quality (in percentage). Example: 50%");
		System.out.println("                    Note: the quality of the output image can never be better");
		System.out.println("                    than the quality of the input image (no values >=100%)!");
		System.out.println("");
		System.out.println("Options for GIF animations:");
		System.out.println("--------------------------");
		System.out.println("If the input covers multiple files (-in is directory or pattern) AND the output");
		System.out.println("file is a GIF file, then all input images will be processed to frames of an");
		System.out.println("animated GIF image.");
		System.out.println("");
		System.out.println(printOp(OP_GIF_DELAY) + " [x]     The delay in milliseconds between frames in the GIF");
		// The help text states a 65535 maximum, but parse only requires an int here.
		System.out.println("                    animation. Default is " + DEFAULT_DELAY + " (=1 second). Maximum is 65535.");
		System.out.println(printOp(OP_GIF_LOOP_COUNT) + " [x] Repeat the GIF animation [x] times.");
		System.out.println("                    0 means infinite loop (repeat endlessly). This is the");
		System.out.println("                    default if this parameter is not used.");
		System.out.println("");
		System.out.println("External libraries used:");
		System.out.println("-----------------------");
		System.out.println("- Apache Sanselan 0.97_modJS: for reading/editing EXIF data and for reading TIF+PNM files");
		System.out.println("- Apache Batik 1.11: for reading SVG images");		
		System.out.println("- Image4J 0.7.1: for handling ico images");		
		System.out.println("- GifSequenceWriter (by Sam Placeholder): for creating GIF animations");
		System.out.println("- ZXing 3.4.0: for handling QR codes/barcodes");
		System.out.println("");
		System.out.println("Author: Max Example, June 2019");
		System.out.println("https://imagetool.example");
	}
	
	/**
	 * Keys of boolProperties, one per on/off switch. CondSmaller is the only one that starts true,
	 * and the -if parser sets it to false for any gt condition.
	 */
	public enum BoolProperty {RemoveInput, PrintMeta, PrintDate, SetDate, RemoveMeta, RemoveAlpha, SetGps, RemoveGps, ShowGps, Invert, CondSmaller, GrayScale, SplitSlices, MirrorH, MirrorV, ReadQr};
	/**
	 * Maps a source color to its replacement; a null value means the source becomes transparent,
	 * which printSummary prints as "transparent". Colors are keys by equality, so a second -color
	 * with the same source replaces the earlier target.
	 */
	private Map<Color, Color> colorMap = new HashMap<Color, Color>();
	
	/**
	 * Kept as raw text rather than a File, because usage allows a directory, a wildcard pattern
	 * such as abc*.jpg or a web URL here.
	 */
	private String inFile = null;
	/**
	 * The file name may hold {date} or {name} placeholders; printSummary checks for both and for a
	 * gif ending.
	 */
	private File outFile = null;
	/**
	 * Concat, diff and add targets stay null until their option appears; parse stores the path
	 * without checking that it exists.
	 */
	private File concatV = null;
	private File concatH = null;
	private File diff = null;
	private File add = null;
	
	/** Resize command 
	 * <ul>
	 *   <li> resize to xx%
	 *   <li> resize by x px (negative value to reduce by -x px) 
	 *   <li> resize to x px
	 * </ul>
	 */
	private String resizeCmd = null;
	/**
	 * -1 means no JPEG quality was given; otherwise it holds 0 to 99, the only range the
	 * -jpgQuality pattern accepts.
	 */
	private int jpgQual = -1;
	/**
	 * Null unless -position was given; then it holds the column as x and the row as y, counted
	 * from 0.
	 */
	private Point position = null;
	/**
	 * The three -if limits use -1 for unset; condSize is in bytes after the B/KB/MB factor is
	 * applied, the others are in pixels.
	 */
	private long condSize = -1;
	private long condWidth = -1;
	private long condHeight = -1;
	/**
	 * Seconds to shift the EXIF date by. It counts only when the SetDate flag is on and exifDate
	 * is null, which is how printSummary tells a shift from an explicit date.
	 */
	private long addSeconds = -1;
	/** vertical splitting command 
	 * <ul>
	 *   <li> resize to xx%
	 *   <li> resize by x px (negative value to reduce by -x px) 
	 *   <li> resize to x px
	 * </ul>
	 */
	private String splitVCmd = null;
	/** horizontal splitting command 
	 * <ul>
	 *   <li> resize to xx%
	 *   <li> resize by x px (negative value to reduce by -x px) 
	 *   <li> resize to x px
	 * </ul>
	 */
	private String splitHCmd = null;
	
	/**
	 * Explicit EXIF creation date from -setDate, parsed with the date format in force when that
	 * option was read.
	 */
	private Date exifDate = null;
	/**
	 * Pending EXIF edits keyed by tag: a string value sets the tag, a null value removes it. Both
	 * -setExif and -removeExif write here, so for one tag the later option wins.
	 */
	private Map<TagInfo, String> exifData = new HashMap<TagInfo, String>();
	/**
	 * Index 0 holds the latitude and index 1 the longitude; the values mean something only when
	 * the SetGps flag is on.
	 */
	private double[] gps = new double[2];
	/**
	 * Color adjustments, each within -1.0 to 1.0 inclusive as parse checks; 0 means untouched, and
	 * haveChanges and printSummary test each one against 0.
	 */
	private double saturation = 0;
	private double brightness = 0;
	private double hue = 0;
	private double contrast = 0;
	private double red = 0;
	private double green = 0;
	private double blue = 0;
	private double alpha = 0;
	/**
	 * Null, or one of "left", "right" or "half" after parse expands the short forms l, r and h.
	 */
	private String rotate = null;
	/**
	 * Size of a newly created image: set by -new, or defaulted to 100x100 by -newQr only when no
	 * size was set yet, so both orders of -new and -newQr end with the -new size.
	 */
	private Dimension newSize = null;
	/**
	 * Frame delay in milliseconds, starting at DEFAULT_DELAY and replaced by -gifDelay.
	 */
	private int gifDelay = DEFAULT_DELAY;
	/**
	 * 0 stands for an endless loop, as the help and summary say. Being a short, it is parsed with
	 * Short.parseShort, so values above 32767 are reported as errors.
	 */
	private short gifLoopCount = 0;
	/**
	 * Text to encode into a new QR image; null when -newQr was not given.
	 */
	private String qrText = null;
	
	/**
	 * Holds every on/off switch; the constructor fills all keys so direct get calls never return
	 * null.
	 */
	private Map<BoolProperty, Boolean> boolProperties;  

	private String dateFormat = DEFAULT_DATE_FORMAT;
	
	/**
	 * Puts an entry for every BoolProperty constant, all false except CondSmaller, which starts
	 * true. haveChanges unboxes map values directly and relies on these entries being present.
	 */
	public SJITOptions() {
		boolProperties = new HashMap<BoolProperty, Boolean>();
		boolProperties.put(BoolProperty.RemoveInput, false);
		boolProperties.put(BoolProperty.PrintMeta, false);
		boolProperties.put(BoolProperty.PrintDate, false);
		boolProperties.put(BoolProperty.SetDate, false);
		boolProperties.put(BoolProperty.RemoveMeta, false);
		boolProperties.put(BoolProperty.RemoveAlpha, false);
		boolProperties.put(BoolProperty.SetGps, false);
		boolProperties.put(BoolProperty.RemoveGps, false);
		boolProperties.put(BoolProperty.ShowGps, false);
		boolProperties.put(BoolProperty.Invert, false);
		boolProperties.put(BoolProperty.CondSmaller, true);
		boolProperties.put(BoolProperty.GrayScale, false);
		boolProperties.put(BoolProperty.SplitSlices, false);
		boolProperties.put(BoolProperty.MirrorH, false);
		boolProperties.put(BoolProperty.MirrorV, false);
		boolProperties.put(BoolProperty.ReadQr, false);
	}
	
	/**
	 * Returns false only when every image-altering setting still holds its unset value: empty
	 * maps, null files and commands, -1 sentinels, all eight adjustments at 0 and each listed flag
	 * off. Print-only options such as PrintMeta, PrintDate, ReadQr or position do not count.
	 * printSummary calls it to decide whether to announce a backup when no output is given.
	 */
	public boolean haveChanges() {
		if(colorMap.isEmpty() && concatV == null && concatH == null && diff == null && resizeCmd == null && jpgQual == -1
				&& addSeconds == -1 && exifDate == null  && exifData.isEmpty() && !boolProperties.get(BoolProperty.RemoveAlpha)
				&& !boolProperties.get(BoolProperty.RemoveGps) && !boolProperties.get(BoolProperty.RemoveMeta)
				&& !boolProperties.get(BoolProperty.SetGps) && !boolProperties.get(BoolProperty.SetDate) && !boolProperties.get(BoolProperty.GrayScale)
				&& !boolProperties.get(BoolProperty.Invert) && !boolProperties.get(BoolProperty.MirrorH) && !boolProperties.get(BoolProperty.MirrorV)
				&& saturation == 0 && brightness == 0 && hue == 0 && contrast == 0 && red == 0 && green == 0 && blue == 0 && alpha == 0 && add == null
				&& rotate == null) {
			// Nothing to change -> no backup needed
			return false;
		}
		return true;
	}
	
	/**
	 * Print a summary of all selected options and ask for confirmation.
	 * Exits the program if the summary is not confirmed.
	 * @param inFiles list of files to process
	 */
	public void printSummary(List<File> inFiles) {
		// Lists each input path before the summary, so the user sees exactly which files the
		// confirmation covers.
		System.out.println("The following files will be processed:");
		for(File f : inFiles) {
			System.out.println("  " + f.getPath());
		}
		System.out.println();
		System.out.println("Summary: ");
		System.out.println("  - process " + inFiles.size() + " input files");
		if(getProperty(BoolProperty.PrintDate)) {
			System.out.println("  - print the EXIF image creation date of each image (if available)");
		}
		if(getProperty(BoolProperty.PrintMeta)) {
			System.out.println("  - print the metadata of each image");
		}
		if(getProperty(BoolProperty.RemoveMeta)) {
			System.out.println("  - remove the metadata of each image");
		}
		// The raw resize text chooses the wording: "-10px" prints "reduce ... by 10px (width)",
		// "300px" prints "resize ... to 300px (width)", and "50%" prints the width&height form.
		if(resizeCmd != null) {
			if(resizeCmd.endsWith("px")) {
				if(resizeCmd.startsWith("-")) {
					System.out.println("  - reduce each image size by " + resizeCmd.substring(1) + " (width)");					
				}
				else {
					System.out.println("  - resize each image to " + resizeCmd + " (width)");
				}
			}
			else {
				System.out.println("  - resize each image to " + resizeCmd + " (width&height)");
			}
			System.out.println("      * if EXIF data exists, it will be modified properly");				
		}
		// Split commands are shown raw; the _left/_right and _top/_bottom suffixes described here
		// are part of the summary text only.
		if(splitVCmd != null) {
			System.out.println("  - split each image vertically at " + splitVCmd);
			System.out.println("      * the output will be a _left and _right part as separate files");
		}
		if(splitHCmd != null) {
			System.out.println("  - split each image horizontally at " + splitHCmd);
			System.out.println("      * the output will be a _top and _bottom part as separate files");
		}
		if(getProperty(BoolProperty.SplitSlices)) {
			System.out.println("  - split repeatedly in slices");
		}
		if(concatV != null) {
			System.out.println("  - concatenate the image " + concatV.getName() + " on the right");
		}
		if(concatH != null) {
			System.out.println("  - concatenate the image " + concatH.getName() + " below");
		}
		if(diff != null) {
			System.out.println("  - calculate difference to image " + diff.getName());
		}
		if(position != null) {
			System.out.println("  - position cursor at " + position.x + "," + position.y);
		}
		if(add != null) {
			System.out.println("  - paint image " + add.getName() + " on it");
		}
		if(brightness != 0) {
			System.out.println("  - change brightness by " + brightness);
		}
		if(saturation != 0) {
			System.out.println("  - change saturation by " + saturation);
		}
		if(hue != 0) {
			System.out.println("  - change hue by " + hue);
		}
		if(contrast != 0) {
			System.out.println("  - change contrast by " + contrast);
		}
		if(red != 0) {
			System.out.println("  - change red by " + red);
		}
		if(green != 0) {
			System.out.println("  - change green by " + green);
		}
		if(blue != 0) {
			System.out.println("  - change blue by " + blue);
		}
		if(alpha != 0) {
			System.out.println("  - change alpha by " + alpha);
		}
		if(getProperty(BoolProperty.Invert)) {
			System.out.println("  - invert the input image");
		}
		if(getProperty(BoolProperty.RemoveAlpha)) {
			System.out.println("  - remove the alpha channel of each input file");
		}
		if(getProperty(BoolProperty.ReadQr)) {
			System.out.println("  - try to read QR code/barcode");
		}
		// Entries come out in HashMap order, which is not the order the -color options were given.
		for(Color c : colorMap.keySet()) {
			System.out.println("  - transform color " + ColorUtil.hexCode(c) + " into " 
					+ (colorMap.get(c) == null ? "transparent" : ColorUtil.hexCode(colorMap.get(c))));
		}
		if(jpgQual != -1) {
			System.out.println("  - set the JPG quality to " + jpgQual + "%");
		}
		// The SetDate flag is set by both -setDate forms, and exifDate tells which one was used:
		// null means a shift by addSeconds, otherwise the explicit date, formatted back with the
		// current pattern.
		if(getProperty(BoolProperty.SetDate)) {
			if(exifDate == null) {
				System.out.println("  - add " + addSeconds + "s to the EXIF image creation date (if possible)");
			}
			else {
				System.out.println("  - set the EXIF image creation date to " + new SimpleDateFormat(dateFormat).format(exifDate));
			}
		}
		for(TagInfo tag : exifData.keySet()) {
			// Normalizes the tag's name for display, e.g. "Date Time Original" becomes
			// "DATE_TIME_ORIGINAL".
			String tagName = tag.name.toUpperCase().replaceAll(" ", "_");
			String tagData = exifData.get(tag);
			// A null value was stored by -removeExif and is shown as a removal.
			if(tagData == null) {
				System.out.println("  - remove EXIF tag " + tagName);
			}
			else {
				System.out.println("  - set EXIF tag " + tagName + "=" + tagData);
			}
		}		
		if(rotate != null) {
			System.out.println("  - rotate the image " + rotate);
		}
		if(getProperty(BoolProperty.GrayScale)) {
			System.out.println("  - make the image grayscale");
		}
		if(getProperty(BoolProperty.MirrorH)) {
			System.out.println("  - mirror the image horizontally");
		}
		if(getProperty(BoolProperty.MirrorV)) {
			System.out.println("  - mirror the image vertically");
		}
		if(getProperty(BoolProperty.RemoveGps)) {
			System.out.println("  - remove GPS data from the image metadata (if possible)");
		}
		if(getProperty(BoolProperty.SetGps)) {
			System.out.println("  - set new GPS coordinates: " + gps[0] + "," + gps[1]);
		}
		if(getProperty(BoolProperty.ShowGps)) {
			System.out.println("  - print a link for the GPS spot in openstreetmap.org");
		}	
		if(outFile != null) {
			System.out.println("  - write the processed files to " + outFile.getPath());
			// Only the file name is searched for the placeholders; braces in parent directories
			// are not reported.
			if(outFile.getName().contains("{date}")) {
				System.out.println("      * where {date} will be replaced with the image creation date");
			}
			if(outFile.getName().contains("{name}")) {
				System.out.println("      * where {name} will be replaced with input file name");
			}
			// The name is lowercased before the test, so "anim.GIF" also prints the animation
			// settings.
			if(outFile.getName().toLowerCase().endsWith("gif")) {
				System.out.println("  - for the gif animation: " + gifDelay + "ms delay between the frames");
				System.out.println("  - for the gif animation: loop count=" + gifLoopCount + (gifLoopCount == 0 ? " (infinite)" : ""));
			}
		}
		// The backup line appears only when results go back over the inputs (no -out) and
		// haveChanges reports a real modification.
		if(outFile == null && haveChanges()) {
			System.out.println("  - create a backup of the input images at '.SJIT.backup'");
		}
		if(getProperty(BoolProperty.RemoveInput)) {
			System.out.println("  - remove each input file after processing");
		}
		
		// One CondSmaller flag serves all three limits: true prints "greater" (skip larger images,
		// from an lt condition) and false prints "smaller".
		if(condSize != -1) {
			System.out.println("  - skip image files " + (getProperty(BoolProperty.CondSmaller) ? "greater" : "smaller") + " than " + condSize + " bytes");
		}
		if(condWidth != -1) {
			System.out.println("  - skip images " + (getProperty(BoolProperty.CondSmaller) ? "greater" : "smaller") + " than " + condWidth + " pixels (width)");
		}
		if(condHeight != -1) {
			System.out.println("  - skip images " + (getProperty(BoolProperty.CondSmaller) ? "greater" : "smaller") + " than " + condHeight + " pixels (height)");
		}
		
		// Waits on standard input; the brackets show the one answer that is accepted, not a
		// default applied on empty input.
		System.out.print("Is that what you want? [yes] ");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String answer = null;
		try {
			// readLine returns null at end of input; null fails the equals test below, so the
			// program aborts.
			answer = br.readLine();
		}
		catch (IOException ioe) {
			// Exits with status 1 on a read error, unlike a refused confirmation, which exits with
			// 0.
			System.err.println("IO error trying to read answer!");
			System.exit(1);
		}
		// Only the exact text "yes" continues; "y", "YES" or an empty line print abort and end the
		// process, so this method returns to its caller only after confirmation.
		if(!"yes".equals(answer)){
			System.out.println("abort");
			System.exit(0);
		}
	}
	
	/**
	 * Prints the message and exits, so a caller never goes on with the null color that triggered
	 * it.
	 */
	private void colorParsingError(String color) {
		System.err.println("Cannot parse color '" + color + "'!");
		System.err.println("  -> use 3 or 6 or 8 character hex code (e.g. #AB12CD) or literals (e.g. 'red')");
		System.exit(1);				
	}
	
	/**
	 * Only validates and stores nothing; the caller keeps the raw text, which calcResizeRatio
	 * interprets later. Percent allows one or two digits (so "100%" fails), pixels allow an
	 * optional minus, and the "" used for a missing argument fails both patterns.
	 */
	private void parseSizeString(String sizeString) {
		String percentRegex = "\\d{1,2}%";
		String pixelRegex = "-?\\d+px";
		if(!sizeString.matches(percentRegex) && !sizeString.matches(pixelRegex)) {
			System.err.println("Cannot parse '" + sizeString + "'!");
			System.err.println("The size pattern must match '" + percentRegex + "' (e.g. 50%) OR '" + pixelRegex + "' (e.g. 1000px)!");
			System.exit(1);
		}	
	}
	
	/**
	 * Calculate the resize percent given the cmd argument and the current width of the image
	 * @param sizingCmd the command
	 * @param width the image width
	 * @return the percentage
	 */
	public static double calcResizeRatio(String sizingCmd, int width) {
		// 100 is returned unchanged when the command ends in neither % nor px.
		double percent = 100;
		if(sizingCmd.endsWith("%")) {
			// "50%" yields 50 directly, independent of width.
			percent = Integer.parseInt(sizingCmd.substring(0, sizingCmd.length() - 1));
		}
		else if(sizingCmd.endsWith("px")) {
			// A pixel command becomes a percentage of the current width: "-10px" with width 200
			// gives 100 * (200 - 10) / 200 = 95, and "100px" with width 400 gives 100 * 100 / 400
			// = 25.
			percent = Integer.parseInt(sizingCmd.substring(0, sizingCmd.length() - 2));
			if(percent < 0) {
				percent = 100.0*(width + percent)/width;
			}
			else {
				percent = 100.0*percent/width; 
			}
		}
		return percent;
	}
	
	/**
	 * Reads all arguments left to right; later occurrences of an option overwrite earlier ones,
	 * except -color and EXIF edits, which accumulate in their maps. Options that take a value
	 * advance i inside their branch, so the loop's own i++ moves past the consumed value.
	 */
	public void parse(String[] args) {
		for(int i=0; i<args.length; i++) {	
			if(args[i].matches(OP_IN)) {
				try {
					// ++i runs before the array access, so when the value is missing and the
					// access throws, i already points past the option and args[i - 1] still names
					// it in the message.
					inFile = args[++i];
				}
				catch(Exception ex) {
					System.err.println(args[i - 1] + " option expects an input file/directory");
					System.exit(1);
				}
			}
			else if(args[i].matches(OP_OUT)) {
				try {
					outFile = new File(args[++i]);
				}
				catch(Exception e) {		
					System.err.println(args[i - 1] + " option expects an output file/directory");
					System.exit(1);
				}
			}
			else if(args[i].matches(OP_POSITION)) {
				try {
					// "3,4" gives Point(3, 4). Any other number of parts throws
					// NumberFormatException on purpose, to reach the same message as a non-numeric
					// part.
					String[] pixelIndex = args[++i].split(",");
					if(pixelIndex.length != 2){
						throw new NumberFormatException();
					}
					position = new Point(Integer.parseInt(pixelIndex[0]), Integer.parseInt(pixelIndex[1]));
				}
				catch(Exception ex) {		
					System.err.println(args[i - 1] + " option expects parameter \"x,y\"");
					System.err.println("  -> Example: 1,2  -> print pixel at column 1 (is second), row 2 (is third)");
					System.exit(1);
				}
			}
			else if(args[i].matches(OP_COLOR)) {
				// A trailing "->" or a missing side leaves fewer than two parts, since split drops
				// trailing empty strings. A missing argument leaves none.
				String[] colors = ++i < args.length ? args[i].split("->") : new String[0];
				// With a missing argument i equals args.length here, so args[i - 1] is still the
				// option itself.
				if(colors.length != 2) {
					System.err.println(args[i - 1] + " option expects two colors in the format [color1]->[color2]");
					System.err.println("  -> Example: #AB12CD->red");
					System.exit(1);					
				}
				// ColorUtil.parse returns null for text it cannot read, which colorParsingError
				// turns into an exit.
				Color color1 = ColorUtil.parse(colors[0]);
				Color color2 = null;
				if(color1 == null) {
					colorParsingError(colors[0]);
				}
				// The literal "transparent" is tested before parsing and leaves color2 null, the
				// map's marker for transparency.
				if(!colors[1].equals("transparent")) {
					color2 = ColorUtil.parse(colors[1]);
					if(color2 == null) {
						colorParsingError(colors[1]);
					}
				}
				colorMap.put(color1, color2);
			}
			else if(args[i].matches(OP_NEW)) {
				try {
					String dimension = args[++i];
					// The pattern forbids signs and spaces, so "200x300" yields width 200 and
					// height 300 while "-5x10" is rejected through the same message.
					if(!dimension.matches("\\d+x\\d+")) {
						throw new NumberFormatException();
					}
					String[] dimArray = dimension.split("x");
					newSize = new Dimension(Integer.parseInt(dimArray[0]), Integer.parseInt(dimArray[1]));
				}
				catch(Exception ex) {
					System.err.println(printOp(OP_NEW) + " expects the dimension of the new image in the format <width>x<height> (e.g. 200x300)");
					System.exit(1);
				}
			}
			else if(args[i].matches(OP_CREATE_QR)) {
				try {
					qrText = args[++i];
					// Sets the 100x100 default only when -new has not already set a size; a later
					// -new still overwrites it.
					if(newSize == null) {
						newSize = new Dimension(100, 100);
					}
				}
				catch(Exception ex) {		
					System.err.println(args[i - 1] + " option expects a text to be encoded");
					System.exit(1);
				}
			}
			else if(args[i].matches(OP_RESIZE)) {
				// A missing value becomes "", so parseSizeString reports a pattern error instead
				// of an index exception; the text is stored before validation, which exits on
				// failure.
				resizeCmd = ++i < args.length ? args[i] : "";
				parseSizeString(resizeCmd);
			}
			else if(args[i].matches(OP_SPLIT_V)) {
				splitVCmd = ++i < args.length ? args[i] : "";
				parseSizeString(splitVCmd);
			}
			else if(args[i].matches(OP_SPLIT_H)) {
				splitHCmd = ++i < args.length ? args[i] : "";
				parseSizeString(splitHCmd);
			}
			else if(args[i].matches(OP_CONCAT_H)) {
				// The argument is taken as a path with no existence check at this point.
				concatH = new File(args[++i]);
			}
			else if(args[i].matches(OP_CONCAT_V)) {
				concatV = new File(args[++i]);
			}			
			else if(args[i].matches(OP_DIFF)) {
				diff = new File(args[++i]);
			}
			else if(args[i].matches(OP_ADD)) {
				add = new File(args[++i]);
			}
			else if(args[i].matches(OP_BRIGHT) || args[i].matches(OP_SATURATION) || args[i].matches(OP_HUE) 
					|| args[i].matches(OP_RED) || args[i].matches(OP_GREEN) || args[i].matches(OP_BLUE) 
					|| args[i].matches(OP_ALPHA) || args[i].matches(OP_CONTRAST)) {
				try {
					// Double.parseDouble accepts a leading plus, so "+0.1" works; the bounds are
					// inclusive, so 1.0 passes and 1.5 is rejected through the shared error
					// message.
					double value = Double.parseDouble(args[++i]);
					if(value > 1.0 || value < -1.0) {
						throw new NumberFormatException();
					}
					// One branch handles all eight adjustment options, so the option text at i - 1
					// is tested again to pick the field that receives the value.
					if(args[i-1].matches(OP_BRIGHT)) {
						brightness = value;
					}
					else if(args[i-1].matches(OP_SATURATION)) {
						saturation = value;
					}
					else if(args[i-1].matches(OP_HUE)) {
						hue = value;
					}
					else if(args[i-1].matches(OP_RED)) {
						red = value;
					}
					else if(args[i-1].matches(OP_GREEN)) {
						green = value;
					}
					else if(args[i-1].matches(OP_BLUE)) {
						blue = value;
					}
					else if(args[i-1].matches(OP_ALPHA)) {
						alpha = value;
					}
					else if(args[i-1].matches(OP_CONTRAST)) {
						contrast = value;
					}
				}
				catch(NumberFormatException | ArrayIndexOutOfBoundsException ex) {		
					System.err.println(args[i - 1] + " option expects parameter \"+/-[x]\"");
					System.err.println("  where [x] is a value between -1.0 and 1.0");
					System.err.println("  -> Example: " + args[i-1] + " +0.1");
					System.err.println("  -> Example: " + args[i-1] + " -0.8");
					System.exit(1);
				}
			}
			else if(args[i].matches(OP_REMOVE_INPUT)) {
				// Flag options take no value and just switch their map entry to true; repeating
				// one has no further effect.
				boolProperties.put(BoolProperty.RemoveInput, true);
			}
			else if(args[i].matches(OP_REMOVE_META)) {
				boolProperties.put(BoolProperty.RemoveMeta, true);
			}
			else if(args[i].matches(OP_REMOVE_ALPHA)) {
				boolProperties.put(BoolProperty.RemoveAlpha, true);
			}
			else if(args[i].matches(OP_REMOVE_GPS)) {
				boolProperties.put(BoolProperty.RemoveGps, true);
			}
			else if(args[i].matches(OP_PRINT_GPS)) {
				boolProperties.put(BoolProperty.ShowGps, true);
			}
			else if(args[i].matches(OP_PRINT_META)) {
				boolProperties.put(BoolProperty.PrintMeta, true);
			}
			else if(args[i].matches(OP_PRINT_DATE)) {
				boolProperties.put(BoolProperty.PrintDate, true);
			}
			else if(args[i].matches(OP_INVERT)) {
				boolProperties.put(BoolProperty.Invert, true);
			}
			else if(args[i].matches(OP_GRAY)) {
				boolProperties.put(BoolProperty.GrayScale, true);
			}
			else if(args[i].matches(OP_MIRROR_H)) {
				boolProperties.put(BoolProperty.MirrorH, true);
			}
			else if(args[i].matches(OP_MIRROR_V)) {
				boolProperties.put(BoolProperty.MirrorV, true);
			}
			else if(args[i].matches(OP_READ_QR)) {
				boolProperties.put(BoolProperty.ReadQr, true);
			}
			else if(args[i].matches(OP_SPLIT_SLICES)) {
				boolProperties.put(BoolProperty.SplitSlices, true);
			}
			else if(args[i].matches(OP_DATE_FORMAT)) {
				// Stored as text; it affects -setDate values that follow it and later formatting,
				// so it must come before an explicit -setDate date.
				dateFormat = args[++i];
			}
			else if(args[i].matches(OP_LIST_EXIF)) {
				// Prints the supported tag list as soon as the option is reached, then parsing
				// goes on with the next argument.
				ExifHandler.listAllExifTags();
			}
			else if(args[i].matches(OP_GIF_LOOP_COUNT)) {
				try {
					// "3" repeats three times; "70000" overflows a short and is reported as an
					// error.
					gifLoopCount = Short.parseShort(args[++i]);
				}
				catch(NumberFormatException | ArrayIndexOutOfBoundsException ex) {
					System.err.println(printOp(OP_GIF_LOOP_COUNT) + " expectes an integer number as the loop count");
					System.exit(1);
				}
			}
			else if(args[i].matches(OP_GIF_DELAY)) {
				try {
					gifDelay = Integer.parseInt(args[++i]);
				}
				catch(NumberFormatException | ArrayIndexOutOfBoundsException ex) {
					System.err.println(printOp(OP_GIF_DELAY) + " expectes an integer number as delay in milliseconds");
					System.exit(1);
				}
			}
			else if(args[i].matches(OP_ROTATE)) {
				// Accepts full words or their first letters and stores the full word, so later
				// code only compares against "left", "right" and "half".
				rotate = ++i < args.length ? args[i] : "";
				if(rotate.equals("left") || rotate.equals("l")) {
					rotate = "left";
				}
				else if(rotate.equals("right") || rotate.equals("r") ) {
					rotate = "right";
				}
				else if(rotate.equals("half") || rotate.equals("h")) {
					rotate = "half";
				}
				else {
					System.err.println(printOp(OP_ROTATE) + " expectes one of 'left','right' or 'half'");
					System.exit(1);					
				}
			}
			else if(args[i].matches(OP_JPG_QUAL)) {
				// "85%" yields 85; the pattern allows one or two digits only, so "100%" and "85"
				// are rejected before parseInt runs.
				String jpgQualCmd = ++i < args.length ? args[i] : "";
				String jpgQualRegex = "\\d{1,2}%";
				if(!jpgQualCmd.matches(jpgQualRegex)) {
					System.err.println("The JPG quality pattern must match '" + jpgQualRegex + "' (e.g. 50%)!");
					System.exit(1);
				}
				jpgQual = Integer.parseInt(jpgQualCmd.substring(0, jpgQualCmd.length() - 1));
			}
			else if(args[i].matches(OP_SET_GPS)) {
				// Both numbers need a decimal point: "40.713,-74.0135" sets gps[0] to 40.713 and
				// gps[1] to -74.0135, while "40,-74" is rejected.
				String gpsArg = ++i < args.length ? args[i] : "";
				String gpsRegex = "-?\\d+\\.\\d+,-?\\d+\\.\\d+";
				if(!gpsArg.matches(gpsRegex)) {
					System.err.println("The gps pattern must match '" + gpsRegex + "' (e.g. 40.713,-74.0135)!");
					System.exit(1);
				}
				int commaIndex = gpsArg.indexOf(',');
				gps[0] = Double.parseDouble(gpsArg.substring(0, commaIndex));
				gps[1] = Double.parseDouble(gpsArg.substring(commaIndex + 1));
				boolProperties.put(BoolProperty.SetGps, true);
			}
			else if(args[i].matches(OP_SET_DATE)) {
				// A signed integer such as "+3600" or "-60" is a shift in seconds; Long.parseLong
				// accepts the leading plus, so "+3600" gives 3600.
				String setDateCmd = ++i < args.length ? args[i] : "";
				String addSecsRegex = "[+|-]\\d+";
				if(setDateCmd.matches(addSecsRegex)) {
					addSeconds = Long.parseLong(setDateCmd);
					boolProperties.put(BoolProperty.SetDate, true);
				}
				else {
					try {
						// Anything else must parse with the date format in force at this point,
						// e.g. "2016-12-31_12-59-00" with the default pattern.
						exifDate = new SimpleDateFormat(dateFormat).parse(setDateCmd);
						boolProperties.put(BoolProperty.SetDate, true);
					} 
					catch (ParseException ex) {
						System.err.println("The -setDate pattern must match either '" + addSecsRegex + "' (e.g. +50) or be an explicit timestamp with format '" + dateFormat + 
								"' (format can be changed with -dateFormat before -setDate)!");
						System.exit(1);
					}
				}				
			}
			else if(args[i].matches(OP_SET_EXIF)) {
				// Splits at the first '=', so "MODEL=a=b" sets tag MODEL to "a=b"; an empty value
				// after '=' is stored as the empty string.
				String setArg = ++i < args.length ? args[i] : "";
				int splitIndex = setArg.indexOf('=');
				if(splitIndex == -1) {
					System.err.println(OP_SET_EXIF + " must be followed by a parameter <tagName>=<tagData>!");
					System.err.println("  -> Example: -set MODEL=Camera_xyz");
					System.exit(1);
				}
				String tagName = setArg.substring(0, splitIndex);
				String tagData = setArg.substring(splitIndex + 1);
				
				// ExifHandler.getByName returns null for a name it does not support, which ends
				// the program with a pointer to the tag list.
				TagInfo tag = ExifHandler.getByName(tagName);
				if(tag == null) {
					System.err.println("EXIF tag '" + tagName + "' is not supported!");
					System.err.println("  -> see " + OP_LIST_EXIF + " for a list of all supported EXIF tags");
					System.exit(1);
				}
				exifData.put(tag, tagData);
			}
			else if(args[i].matches(OP_REMOVE_EXIF)) {
				String tagName = ++i < args.length ? args[i] : "";
				
				TagInfo tag = ExifHandler.getByName(tagName);
				if(tag == null) {
					System.err.println("EXIF tag '" + tagName + "' is not supported!");
					System.err.println("  -> see " + OP_LIST_EXIF + " for a list of all supported EXIF tags");
					System.exit(1);					
				}
				// A null value marks the tag for removal in the same map that -setExif fills.
				exifData.put(tag, null);
			}
			else if(args[i].matches(OP_IF)) {
				String condition = ++i < args.length ? args[i] : "";
				// Size conditions take a B, KB or MB unit; width and height conditions need a px
				// suffix. Any other text exits with both patterns shown.
				String sizeCondRegex = "size_(lt|gt)_\\d+(B|KB|MB)";
				String dimensionCondRegex = "(width|height)_(lt|gt)_\\d+px";
				if(condition.matches(sizeCondRegex)) {
					// In "size_gt_..." index 5 is the 'g' of gt or the 'l' of lt; only gt changes
					// the flag, so lt keeps CondSmaller at its default true.
					if(condition.charAt(5) == 'g') {
						// if condition is 'greater than' (like "size_gt_100B")
						boolProperties.put(BoolProperty.CondSmaller, false);
					}
					
					if(condition.endsWith("MB")) {
						// Index 8 is just past "size_gt_", so "size_gt_1000KB" takes "1000" and,
						// in the KB branch, becomes 1000 * 1024 = 1024000 bytes.
						condSize = Long.parseLong(condition.substring(8, condition.length() - 2));
						condSize *= FACTOR_KB * FACTOR_KB;
					}
					else if(condition.endsWith("KB")) {
						condSize = Long.parseLong(condition.substring(8, condition.length() - 2));
						condSize *= FACTOR_KB;
					}
					else {		
						// A plain byte count drops only the one-letter B suffix: "size_lt_500B"
						// gives 500.
						condSize = Long.parseLong(condition.substring(8, condition.length() - 1));
					}
				}
				else if(condition.matches(dimensionCondRegex)) {
					if(condition.startsWith("width")) {
						// In "width_gt_..." the operator letter sits at index 6, and the number
						// starts at index 9 and ends before "px": "width_gt_1000px" gives 1000.
						if(condition.charAt(6) == 'g') {
							// if condition is 'greater than' (like "width_gt_100px")
							boolProperties.put(BoolProperty.CondSmaller, false);
						}
						condWidth = Long.parseLong(condition.substring(9, condition.length() - 2));
					}
					else {
						// "height_" is one letter longer, so the operator is at index 7 and the
						// number starts at index 10: "height_lt_800px" gives 800 with CondSmaller
						// left true.
						if(condition.charAt(7) == 'g') {
							// if condition is 'greater than' (like "height_gt_100px")
							boolProperties.put(BoolProperty.CondSmaller, false);
						}
						condHeight = Long.parseLong(condition.substring(10, condition.length() - 2));
					}
				}
				else {
					System.err.println("The if pattern must match '" + sizeCondRegex + "' (e.g. size_gt_1000KB) OR '" + dimensionCondRegex + "' (e.g. width_gt_1000px)!");
					System.exit(1);
				}
			}
			else {
				// Any argument that matches no option pattern prints the help text and exits with
				// status 1.
				System.err.println("unknown option '" + args[i] + "'");
				SJITOptions.usage();
				System.exit(1);
			}
		}
		
		// Runs only when no arguments were given, since the loop then did nothing; the message
		// dialog is modal and blocks until closed, after which the program exits with status 1.
		if(args.length == 0) {
			JPanel content = new JPanel(new BorderLayout());
			JLabel info = new JLabel("<html>This program does not come with a GUI.<br><br>Please call from command line:</html>");
			content.add(info, BorderLayout.NORTH);
			content.add(new JTextField("java -jar SJIT.jar --help"), BorderLayout.CENTER);
			JPanel webPanel = new JPanel();
			webPanel.add(new JLabel("<html><br>More information: </html>"));
			webPanel.add(new LinkLabel("<html><br>https://imagetool.example</html>", "https://imagetool.example"));
			content.add(webPanel, BorderLayout.SOUTH);
			JOptionPane.showMessageDialog(null, content, "Command Line Only", JOptionPane.WARNING_MESSAGE);
			System.err.println("no command line arguments used!");
			System.err.println("see 'java -jar SJIT.jar --help'");
			System.exit(1);
		}
	}
	
	/**
	 * Maps a missing entry to false instead of failing on a null Boolean, though the constructor
	 * fills every key.
	 */
	public boolean getProperty(BoolProperty prop) {
		Boolean ret = boolProperties.get(prop);
		return ret == null ? false : ret;
	}
	
	public String getInFile() {
		return inFile;
	}
	
	public File getOutFile() {
		return outFile;
	}

	public String getResizeCmd() {
		return resizeCmd;
	}
	
	public String getSplitVCmd() {
		return splitVCmd;
	}
	
	public File getConcatVFile() {
		return concatV;
	}
	
	public File getDiffFile() {
		return diff;
	}
	
	public File getAddFile() {
		return add;
	}
	
	public File getConcatHFile() {
		return concatH;
	}
	
	public String getSplitHCmd() {
		return splitHCmd;
	}
		
	public int getJpgQual() {
		return jpgQual;
	}
	
	public long getCondSize() {
		return condSize;
	}
	
	public long getCondWidth() {
		return condWidth;
	}
	
	public long getCondHeight() {
		return condHeight;
	}
	
	public long getAddSeconds() {
		return addSeconds;
	}
	
	public Date getExifDate() {
		return exifDate;
	}
	
	/**
	 * Returns the map held by this object, not a copy, so changes made by a caller show up here
	 * and in haveChanges.
	 */
	public Map<TagInfo, String> getExifData() {
		return exifData;
	}
	
	/**
	 * Builds a new SimpleDateFormat on every call, so callers never share one formatter with
	 * mutable parsing state.
	 */
	public SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat(dateFormat);
	}

	/**
	 * Returns the stored array itself; index 0 is latitude and index 1 longitude, valid only when
	 * getProperty(SetGps) is true.
	 */
	public double[] getGps() {
		return gps;
	}

	/**
	 * The live color map, where a null value means the source color becomes transparent.
	 */
	public Map<Color, Color> getColorMap() {
		return colorMap;
	}

	public Point getPosition() {
		return position;
	}

	public double getBrightness() {
		return brightness;
	}
	
	public double getSaturation() {
		return saturation;
	}
	
	public double getHue() {
		return hue;
	}
	
	public double getRed() {
		return red;
	}
	
	public double getGreen() {
		return green;
	}
	
	public double getBlue() {
		return blue;
	}
	
	public double getAlpha() {
		return alpha;
	}
	
	public double getContrast() {
		return contrast;
	}

	public String getRotate() {
		return rotate;
	}

	public Dimension getNewSize() {
		return newSize;
	}
	
	public int getGifDelay() {
		return gifDelay;
	}
	
	/**
	 * 0 stands for an endless loop, the value kept when -gifLoopCount is absent.
	 */
	public short getGifLoopCount() {
		return gifLoopCount;
	}
	
	public String getQrText() {
		return qrText;
	}
}
