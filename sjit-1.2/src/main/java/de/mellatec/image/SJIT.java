/*
 * Reads one image, or every jpg/png/gif/bmp file in a directory, through ImageIO and writes each
 * result with an ImageIO writer chosen by the output file's extension. Along the way it can print
 * the native metadata tree and the EXIF creation date, drop the alpha channel, make one color
 * transparent, resize, and repair the JPEG marker metadata. main parses the flags into local
 * variables, builds the list of input files and asks for confirmation when more than one file is
 * queued. Each file then runs in a fixed order: read, print, alpha, transparency, name
 * substitution, resize, metadata fix, write, cleanup. The static dateFormat is the only mutable
 * shared state, and a failure in one file is recorded without stopping the others.
 */
package de.mellatec.image;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/************************************************************************
 * <p>
 * <b>
 * S I M P L E - J A V A - I M A G E - T O O L
 * </b>
 * <p>
 *************************************************************************/
public class SJIT {

	// Maske für die Alpha-Bits eines ARGB-Werts
	public static final int ALPHA_MASK = 0xff000000;

	/**
	 * The constant names are lowercase because main calls valueOf with the lowercased extension
	 * from getExtension, and also passes name() to ImageIO as a file suffix; any other extension
	 * makes valueOf throw IllegalArgumentException.
	 */
	public enum IMG_TYPE {
		jpg, png, gif, bmp
	};

	/**
	 * String.matches needs the whole extension to match, so "jpg" passes but "jpgx" does not; (?i)
	 * allows any case, although getExtension already lowercases and maps "jpeg" to "jpg".
	 */
	private static final String IMAGE_PATTERN = "((?i)(jpg|png|gif|bmp)$)";
	/**
	 * A relative name, so the file is created in the working directory; it is reused for each
	 * image and deleted in that image's cleanup step.
	 */
	private static final String TMP_FILE_NAME = "tmpImg.png";
	/**
	 * Radix for parsing the two-digit hex pairs of the -tcolor value.
	 */
	private static final int HEX_RADIX = 16;
	
	/**
	 * Not final because -dateFormat replaces it before any file is read; the same formatter
	 * produces the printed creation date and the text that replaces {date} in output file names.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	
	
	private SJIT() {
		// Methoden WERDEN STATISCH AUFGERUFEN - NICHT SINNVOLL
		// EIN OBJECT DAVON ZU ERZEUGEN
	}

	
	/**
	 *  Bestimmte Farbe Transparent Machen.
	 *  @param im
	 *  @param color
	 *  @return bild
	 */
	private static Image makeColorTransparent(BufferedImage im, Color color) {
		// An anonymous RGBImageFilter whose filterRGB ignores x and y, so every pixel is compared
		// with the same marker; its initializer runs once and reads the effectively final
		// parameter color.
		ImageFilter filter = new RGBImageFilter() {
			// the color we are looking for... Alpha bits are set to opaque
			private int markerRGB;

			{
				// Forcing the alpha bits to opaque makes the marker independent of the given
				// color's alpha; for F856AD the marker is 0xFFF856AD.
				markerRGB = color.getRGB() | ALPHA_MASK;
			}

			@Override
			public final int filterRGB(int x, int y, int rgb) {
				// The pixel is also forced opaque before comparing, so a half-transparent pixel
				// with the same RGB matches too: 0x80F856AD becomes 0xFFF856AD, matches, and is
				// returned as 0x00F856AD.
				if ((rgb | ALPHA_MASK) == markerRGB) {
					// Mark the alpha bits as zero - transparent
					return 0x00FFFFFF & rgb;
				} else {
					// nothing to do
					return rgb;
				}
			}
		};

		// The filter runs lazily when the image is produced; the result is a Toolkit Image rather
		// than a BufferedImage, so main converts it with img2BuffImg before writing.
		ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
		return Toolkit.getDefaultToolkit().createImage(ip);
	}

	
	/**
	 * Entfernt den ALPHA Channel
	 * @param im
	 * @return
	 */
	private static BufferedImage removeAlpha(BufferedImage im) {
		// White with zero alpha; the alpha byte is irrelevant because the target type below stores
		// no alpha.
		final int white = 0x00FFFFFF;
		final int width = im.getWidth();
		final int height = im.getHeight();

		// TYPE_3BYTE_BGR has no alpha channel, so setRGB drops the top byte and every pixel of the
		// result is opaque.
		BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		
		for (int line = 0; line < height; line++) {
			for (int col = 0; col < width; col++) {
				// getRGB returns the pixel as a default sRGB ARGB int whatever the source type is.
				int pxValue = im.getRGB(col, line);

				// Only the value 0, fully transparent black, is replaced by white; a transparent
				// pixel with other color bits keeps its RGB, so 0x00FF0000 comes out red while
				// 0x00000000 comes out white.
				if (pxValue == 0) {
					// transparent gegen weiß ersetzen
					pxValue = white;
				} else {
					// ALPHA channel löschen
					pxValue &= 0x00FFFFFF;
				}
				dst.setRGB(col, line, pxValue);
			}
		}

		return dst;
	}

	
	/**
	 * Transformiert ein IMage in ein BUffIMage
	 * @param image
	 * @return bbuffImg
	 */
	public static BufferedImage img2BuffImg(Image image) {
        // A BufferedImage is returned as the same object, so the caller works on the original
        // pixels.
        if ( image instanceof BufferedImage ) {
        	return (BufferedImage)image;
        }
        
        // use image icon to force image observer and so image loading process
        image = new ImageIcon(image).getImage();
        
        // Create a buffered image with a format that's compatible with the screen
        BufferedImage bimage = null;
        // Asks the local graphics environment for a screen-compatible image first, and falls back
        // to a plain ARGB image further down.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Without a display, getDefaultScreenDevice throws HeadlessException; it is only logged,
        // bimage stays null and the fallback below takes over.
        try {
            // determine the type of transparency of the new buffered image
            int transparency = Transparency.BITMASK;

            // create the buffered image
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            // BITMASK transparency keeps pixels either fully opaque or fully transparent, which
            // matches the alpha 0 produced by makeColorTransparent; the sizes are known because
            // ImageIcon has already waited for loading.
            bimage = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null), transparency);
        } catch (HeadlessException e) {
            System.err.println("error in img2BuffImg: " + e.toString());
        } 
        
        // Also reached when createCompatibleImage returns null; TYPE_INT_ARGB keeps the full alpha
        // range.
        if (bimage == null) {
            // Create a buffered image using the default color model
            int type = BufferedImage.TYPE_INT_ARGB;
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }

        // Copy image to buffered image
        Graphics g = bimage.createGraphics();

        // Paint the image onto the buffered image
        g.drawImage(image, 0, 0, null);
        // Releases the Graphics resources once the copy is drawn.
        g.dispose();
        return bimage;
    }

	
    /**
     * Liefert die Extenion einer Datei
     * @param file
     * @return
     */
	private static String getExtension(File file) {
		// lastIndexOf returns -1 when the name has no dot, so substring(0) yields the whole name,
		// e.g. "README" gives "readme".
		int index = file.getName().lastIndexOf('.');
		// "Photo.JPEG" becomes "jpeg" and then "jpg", so JPEG files map onto IMG_TYPE.jpg.
		return file.getName().substring(index + 1).toLowerCase().replaceAll("jpeg","jpg");
	}

	/**
	 * Liefert den RGB Type eines Bildes als String (z.B. TYPE_INT_RGB)
	 * @param img
	 * @return
	 */
	private static String getType(BufferedImage img) {
		// Reflection over BufferedImage's declared fields picks the int fields whose names start
		// with TYPE, i.e. the public static image type constants.
		for (Field f : BufferedImage.class.getDeclaredFields()) {
			if (f.getName().startsWith("TYPE") && f.getType().equals(int.class)) {
				try {
					// The object argument is ignored when reading a static field; fields that
					// cannot be read throw IllegalAccessException and are skipped.
					if (f.getInt("") == img.getType()) {
						return f.getName();
					}
				} catch (IllegalArgumentException | IllegalAccessException e) {
					// do nothing
				}
			}
		}
		// Reached when no TYPE constant equals the image's type value; the raw number is appended.
		return "(no such field found) :: " + img.getType();
	}

	
	/**
	 * Prüft ob ein File ein Bild ist
	 * @param file
	 * @return 
	 */
	private static boolean isImage(File file) {
		// "pic.PNG" yields "png" and passes, "scan.tiff" yields "tiff" and fails; in directory
		// mode only passing files are queued.
		return getExtension(file).matches(IMAGE_PATTERN);
	}

	
	/**
	 * Erläutere wie die Parameter verwendet werden sollen
	 */
	private static void usage() {
		System.out.println("SJIT - Simple Java Image Tool v1.2");
		System.out.println("----------------------------------");
		System.out.println("-tcolor [color]   color to make transparent (eg. F856AD)");
		System.out.println("                    this option is not applicable for JPG images!");
		System.out.println("-in [file/dir]    input image file or directory");
		System.out.println("                    if -in is a directory, all image files within this");
		System.out.println("                    folder will be processed");
		System.out.println("-out [file]       output image file");
		System.out.println("                    if -in was a directory, -out must be a pattern");
		System.out.println("                    containing {date} or {name} so that the file names or dates");
		System.out.println("                    of the multiple input files will be used as the output file");
		System.out.println("                    name (e.g. -out {name}_out.jpg)");
		System.out.println("-resize [width]px resize image to the specified [width] in pixels");
		System.out.println("-resize [xx]%     resize image to the specified [xx] percentage");
		System.out.println("-removeInput      remove the input file after processing");
		System.out.println("-removeMeta       remove the metadata from image files");
		System.out.println("                    this option is applicable for JPG images only!");
		System.out.println("                    this may significantly reduce the file size!");
		System.out.println("-removeAlpha      remove the alpha channel from the image");
		System.out.println("-printMeta        print the metadata of the input file");
		System.out.println("-printDate        print the image creation date from the EXIF data");
		System.out.println("                    this option is applicable for JPG images only!");
		System.out.println("-dateFormat [x]   for -printDate and {date} use the specified date format");
		System.out.println("                    default date format is: "+dateFormat.toPattern());
		System.out.println("-jpgQuality [xx]% use the specified JPG quality (in percentage) for the output");
		System.out.println("                    image");
		System.out.println("                    this option is applicable for JPG images only!");
		System.out.println("                    Note: the quality of the output image can never be better");
		System.out.println("                    than the quality of the input image!");
		System.out.println("");
		System.out.println("Author: Jane Doe, Aug 2013");
		System.out.println("http://imagetool.example");
		// Ends the JVM with status 0, so main never continues after an unknown option.
		System.exit(0);
	}

	/**
	 * Integer division truncates: 4999 gives "4999 B", 5000 gives "4 KB", and 5000000 gives
	 * 5000000/1024/1024 = "4 MB".
	 */
	private static String getHumanFileSize(long size) {
		long limitByte = 5000;
		long limitKiloByte = 5000000;
		long kiloByte = 1024;
		if (size < limitByte) {
			return size + " B";
		} else if (size < limitKiloByte) {
			return (size / kiloByte) + " KB";
		} else {
			return (size / kiloByte / kiloByte) + " MB";
		}
	}
	
	/**
	 * Reads the EXIF DateTimeOriginal tag with the metadata-extractor library and formats it with
	 * the shared dateFormat; any exception, including a file without an EXIF SubIFD directory or
	 * without the tag, is logged and yields null, which both callers treat as no date.
	 */
	private static String getImageCreationDate(File file) {
		try {
			System.out.print("read EXIF data ... ");
			Metadata meta = ImageMetadataReader.readMetadata(file);
			ExifSubIFDDirectory directory = meta.getDirectory(ExifSubIFDDirectory.class);
			Date date = directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
			System.out.println("ok");
			
			String formattedDate = dateFormat.format(date);
			System.out.println("image creation date: " + formattedDate);
			return formattedDate;
		} catch (Exception e) {
			System.err.println("error analyzing metadata: " + e.toString());
			return null;
		}
	}
	
	/**
	 * Schaut nach unzulässigen META Data (bzw zuviel oder falsche) und fixt es
	 * @param meta
	 * @return true, wenn etwas korrigiert wurde
	 */
	private static boolean fixMeta(IIOMetadata meta) {
		boolean fixed = false;
		try {
			// Relies on the native JPEG metadata layout of ImageIO, where the root's first child
			// is JPEGvariety and its next sibling is markerSequence; a different layout throws and
			// ends in the catch below.
			Node root = meta.getAsTree(meta.getNativeMetadataFormatName());
			Node jpegVariety = root.getFirstChild();
			Node markerSequence = jpegVariety.getNextSibling();
	
	        NodeList children = markerSequence.getChildNodes();
	        
	        List<Node> dqtNodes = new ArrayList<Node>();
	        List<Node> dhtNodes = new ArrayList<Node>();
	        Node dri = null;
	        Node sos = null;
	        Node sof = null;
	        
	        // Every dqt and dht node is collected, while for dri, sos and sof only the last
	        // occurrence is kept.
	        for (int i=0; i<children.getLength(); i++) {
	        	Node child = children.item(i);
	        	if (child.getNodeName().equals("dqt")) {
	        		dqtNodes.add(child);
	        	}
	        	else if (child.getNodeName().equals("dht")) {
	        		dhtNodes.add(child);
	        	}
	        	else if (child.getNodeName().equals("dri")) {
	        		dri = child;
	        	}
	        	else if (child.getNodeName().equals("sos")) {
	        		sos = child;
	        	}
	        	else if (child.getNodeName().equals("sof")) {
	        		sof = child;
	        	}
	        }
	        
	        // Several DQT marker nodes are merged: the first child of each later node is moved
	        // into the first node, since appendChild detaches a node from its old parent, and the
	        // emptied node is removed; three dqt nodes with one table each become one dqt with
	        // three tables.
	        if (dqtNodes.size() > 1) {
	        	System.out.print("fix DQT part of the metadata ... ");
	        	// merge all dqt nodes into one
	        	Node theDQTNode = dqtNodes.get(0);
	        	for (int i=1; i<dqtNodes.size(); i++) {
	        		theDQTNode.appendChild(dqtNodes.get(i).getFirstChild());
	        		markerSequence.removeChild(dqtNodes.get(i));
	        	}
	        	System.out.println("ok");
	        	fixed = true;
	        }
	        
	        // Same merge as for DQT, applied to the Huffman table markers.
	        if (dhtNodes.size() > 1) {
	        	System.out.print("fix DHT part of the metadata ... ");
	        	// merge all dht nodes into one
	        	Node theDHTNode = dhtNodes.get(0);
	        	for (int i=1; i<dhtNodes.size(); i++) {
	        		theDHTNode.appendChild(dhtNodes.get(i).getFirstChild());
	        		markerSequence.removeChild(dhtNodes.get(i));
	        	}
	        	System.out.println("ok");
	        	fixed = true;
	        }
	        
	        // When no restart interval marker exists, one with interval 0 is inserted in front of
	        // sos; with sos null, DOM insertBefore appends at the end.
	        if (dri == null) {
	        	System.out.print("add a DRI node to the markerSequence ... ");
	        	IIOMetadataNode drinew = new IIOMetadataNode("dri");
	        	drinew.setAttribute("interval", "0");
	        	markerSequence.insertBefore(drinew, sos);
	        	System.out.println("ok");
	        	fixed = true;
	        }
	        
	        // make sure that "componentSpec", where "componentId"="1"
	        // have the attribute HsamplingFactor = 2
	        NodeList sofChildren = sof.getChildNodes();
	        // The children of sof are read as IIOMetadataNode component specs so their attributes
	        // can be read and set.
	        for (int i=0; i<sofChildren.getLength(); i++) {
	        	IIOMetadataNode componentSpec = (IIOMetadataNode)sofChildren.item(i);
	        	// For example a component with componentId "1" and HsamplingFactor "1" is set to
	        	// "2"; other components are left as they are.
	        	if (componentSpec.getAttribute("componentId").equals("1") &&
	        		!componentSpec.getAttribute("HsamplingFactor").equals("2"))
	        	{
	        		System.out.print("HsmaplingFactor of componentId=\"1\" is 1 but should be 2 ... ");
	        		componentSpec.setAttribute("HsamplingFactor", "2");
	        		System.out.println("ok");
	        		fixed = true;
	        	}
	        }

	        System.out.print("merge fixed metadata ... ");
	        // The edits become part of meta only through setFromTree; main later passes this same
	        // meta object into the IIOImage that is written.
	        meta.setFromTree(meta.getNativeMetadataFormatName(), root);
	        System.out.println("ok");
	        return fixed;
		} catch (Exception e) {
			System.err.println("cannot fix meta: " + e.toString());
			return false;
		}
	}
	
	
	
	/**
	 * Hauptprogramm, das die optionen und Parameter ausliest und abarbeitet
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		// Option values live in locals; fixing JPEG metadata is on unless -dontFixMeta is given.
		Color transparentColor = null;
		File inFile = null;
		File outFile = null;
		List<File> inFiles = new ArrayList<File>();
		String resizeCmd = null;
		String jpgQual = null;
		boolean removeInput = false;
		boolean printMeta = false;
		boolean printDate = false;
		boolean noMeta = false;
		boolean autoFixMeta = true;
		boolean removeAlpha = false;

		// alle übergebenen Parameter testen, ob gültig und sinvoll
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-tcolor")) {
				// Expects six hex digits RRGGBB: F856AD gives red 0xF8 = 248, green 0x56 = 86 and
				// blue 0xAD = 173; only the third parse advances i, so the first two read args[i +
				// 1] directly.
				int red = Integer.parseInt(args[i + 1].substring(0, 2), HEX_RADIX);
				int green = Integer.parseInt(args[i + 1].substring(2, 4), HEX_RADIX);
				int blue = Integer.parseInt(args[++i].substring(4, 6), HEX_RADIX);
				transparentColor = new Color(red, green, blue);
			}
			else if (args[i].equals("-in")) {
				inFile = new File(args[++i]);
			}
			else if (args[i].equals("-out")) {
				outFile = new File(args[++i]);
			}
			else if (args[i].equals("-resize")) {
				resizeCmd = args[++i];
			}
			else if (args[i].equals("-removeInput")) {
				removeInput = true;
			}
			else if (args[i].equals("-printMeta")) {
				printMeta = true;
			}
			else if (args[i].equals("-removeMeta")) {
				noMeta = true;
			}
			else if (args[i].equals("-removeAlpha")) {
				removeAlpha = true;
			}
			else if (args[i].equals("-dontFixMeta")) {
				autoFixMeta = false;
			}
			else if (args[i].equals("-printDate")) {
				printDate = true;
			}
			else if (args[i].equals("-dateFormat")) {
				// Because dateFormat is static, the new pattern applies to every later date
				// printout and {date} replacement.
				dateFormat = new SimpleDateFormat(args[++i]);
			}
			else if (args[i].equals("-jpgQuality")) {
				jpgQual = args[++i];
			}
			else {
				// usage exits with status 0, so the remaining arguments are never looked at.
				System.err.println("unknown option '" + args[i] + "'");
				usage();
			}
		}

		if (inFile == null) {
			System.err.println("no -in file/directory specified!");
			System.exit(1);
		}		
		// Both checks end the program with status 1 before any file is touched.
		if (!inFile.exists() || !inFile.canRead()) {
			System.err.println("cannot read input file: " + inFile.getName());
			System.exit(1);
		}

		// Several inputs would otherwise all be written to one name; the check looks only at the
		// last path element, so a placeholder in a directory part of -out is not accepted.
		if (inFile.isDirectory()) {
			// input is a directory - add image files within this directory
			System.out.println("input file is a directory...");

			// if there are multiple input files, the -out file name must contain {date} or {name}
			if (outFile == null || (!outFile.getName().contains("{name}") && !outFile.getName().contains("{date}"))) {
				System.err.println("since the input is a directory, the -out parameter must contain {name} or {date} so that the multiple output file contain the file name/date from the input file");
				System.exit(1);
			}
			
			for (File f : inFile.listFiles()) {
				if (isImage(f)) {
					inFiles.add(f);
				} 
			}
			System.out.println("added " + inFiles.size() + " images from directory");
		} else {
			System.out.println("input file: " + inFile.getCanonicalPath());
			inFiles.add(inFile);
		}
		
		// print, what will be done and ask if it is really that what is wanted
		if (inFiles.size() > 1) {
			System.out.println("The following files will be processed:");
			for (File f : inFiles) {
			    System.out.println("  " + f.getPath());
			}
			
			System.out.println();
			System.out.println("Summary: ");
			System.out.println("  - " + inFiles.size() + " input files");
			System.out.println("  - read each input file and display information");
			
			if (printDate)
				System.out.println("  - print the image creation date of each image (if available)");
			
			if (printMeta)
			    System.out.println("  - print the metadata of each image");
			
			if (noMeta)
			    System.out.println("  - remove the metadata of each image");
			
			if (resizeCmd != null) {
				System.out.println("  - resize each input file to " + resizeCmd);
			}
			
			if (removeAlpha)
			    System.out.println("  - remove the alpha channel of each input file");
			
			if (transparentColor != null) {
				// Color.hashCode is the ARGB int, so F856AD is printed as 0xFFF856AD in decimal,
				// -502099.
				System.out.println("  - make color " + transparentColor.hashCode() + " transparent");
			}
			
			if (jpgQual != null) {
			    System.out.println("  - set the JPG quality to " + jpgQual);
			}
			
			if (outFile != null) {
			    System.out.println("  - write the processed files to " + outFile.getPath());
			    if (outFile.getName().contains("{date}")) {
			    	System.out.println("      * where {date} will be replaced with the image creation date");
			    }
			    if (outFile.getName().contains("{name}")) {
			    	System.out.println("      * where {name} will be replaced with input file name");
			    }
			}
			
			if (removeInput)
			    System.out.println("  - remove each input file after processing");
			
			System.out.print("Is that what you want? [yes] ");
			
			// create a reader for the system console
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			
			// and read the result
			String answer = null;
			try {
				answer = br.readLine();
			} catch (IOException ioe) {
				System.err.println("IO error trying to read answer!");
				System.exit(1);
			}

			// Only the exact answer "yes" continues; an empty line, other text or end of input
			// (null) exits with status 0.
			if (!"yes".equals(answer)) {
				System.out.println("abort");
				System.exit(0);
			}
		}
		
		// process input file(s)		
		Iterator<ImageReader> readers;
		// reader and inputStream live outside the loop so the catch block can close the stream of
		// a file that failed.
		ImageReader reader;
		ImageInputStream inputStream = null;
		List<File> failures = new ArrayList<File>();
		List<File> fixed = new ArrayList<File>();
		long timeStart = System.currentTimeMillis();
		long totalInputSize = 0;
		long totalOutputSize = 0;
		// Each file is handled on its own; a failure is recorded in failures and the loop
		// continues with the next file.
		for (int i=0; i<inFiles.size(); i++) {
		    File input = inFiles.get(i);
		    // The input size is counted even for files that later fail, while the output size is
		    // added only after a successful write.
		    totalInputSize += input.length();
		    
		    try {
	    		System.out.println("processing image file: " + input.getName() + " (" + getHumanFileSize(input.length()) + ")");
	    		// An unsupported extension such as "tif" throws here and the file goes to
	    		// failures; in directory mode isImage has already filtered those out.
	    		IMG_TYPE imgType = IMG_TYPE.valueOf(getExtension(input));
	    		System.out.println("file type: " + imgType.name());

				// read the image
				System.out.print("read image ... ");
				// The first reader registered for the suffix is used; next throws
				// NoSuchElementException when ImageIO has none.
				readers = ImageIO.getImageReadersBySuffix(imgType.name());
				reader = readers.next();
				inputStream = ImageIO.createImageInputStream(input);
				reader.setInput(inputStream);
				// Only image index 0 is read, so a multi-frame GIF yields its first frame.
				BufferedImage bufImg = reader.read(0);
				System.out.println("ok");
	    		System.out.println("image type: " + getType(bufImg));

				System.out.print("read metadata ... ");
				IIOMetadata metadata = reader.getImageMetadata(0);
				System.out.println("ok");
				
				// verhindert, dass der Reader das Bild offen hält
				inputStream.close();
				reader.dispose();

				System.out.println("image size: " + bufImg.getWidth(null) + "x" + bufImg.getHeight(null));
				
				// print MetaData			
				if (printMeta) {
					System.out.println("META DATA:");
					displayMetadata(metadata.getAsTree(metadata.getNativeMetadataFormatName()));
				}
				
				// Image creation date (from EXIF)
				String dateString = null;
				if (printDate) {
					// The date read here is reused for {date} below, so the EXIF data is read only
					// once.
					dateString = getImageCreationDate(input);
				}

				// Alpha removal runs before the transparency step, so with both options the color
				// is made transparent in an already opaque BGR image.
				if (removeAlpha) {
					System.out.print("removing the alpha channel ... ");
					bufImg = removeAlpha(bufImg);
					System.out.println("ok (type is now: " + getType(bufImg) + ")");
				}
				
				if (transparentColor != null) {
					// The check is on the input type, so a JPEG input skips this step even if the
					// output is PNG.
					if (imgType != IMG_TYPE.jpg) {
						System.out.print("make color transparent: " + transparentColor.toString() + " ... ");
						Image transparentImg = makeColorTransparent(bufImg, transparentColor);
						System.out.println("ok");

						// workaround for ImageIO
						// write it to a tmp file as PNG
						File tmpInput = new File(TMP_FILE_NAME);
						System.out.print("write manipulated image to tmp file: " + tmpInput.getName() + " ... ");
						// write returns false when no PNG writer is found; reading back is still
						// attempted.
						boolean ret = ImageIO.write(img2BuffImg(transparentImg), "PNG", tmpInput);
						System.out.println("write returns " + ret);

						// reread the tmp file
						System.out.print("read image ... ");
						// The extension of the temporary file is "png", so the PNG reader is
						// chosen.
						readers = ImageIO.getImageReadersBySuffix(getExtension(tmpInput));
						reader = readers.next();
						inputStream = ImageIO.createImageInputStream(tmpInput);
						reader.setInput(inputStream);
						bufImg = reader.read(0);
						inputStream.close();
						reader.dispose();
						System.out.println("ok");
					} else {
						System.err.println("the option -tcolor is not applicable for JPG images!");
					}
				}

				// Without -out nothing is written, but the cleanup below still runs, including
				// deletion of the input when -removeInput is set.
				if (outFile != null) {
		    		File output = outFile;
					// The output type comes from the -out pattern's extension and may differ from
					// the input type, e.g. "{name}_out.jpg" gives jpg.
					IMG_TYPE outType = IMG_TYPE.valueOf(getExtension(outFile));		
					System.out.println("output file: " + output.getPath());

					if (outFile.getName().contains("{name}")) {
						// The input name without its last extension replaces {name} in the whole
						// path: input "IMG_1.JPG" with "out/{name}_s.jpg" gives "out/IMG_1_s.jpg".
						output = new File( outFile.getPath().replace("{name}", input.getName().substring(0, input.getName().lastIndexOf('.')) ));
						System.out.println("output file (replaced {name}): " + output.getPath());
					}
					
					// Without an available date the literal "{date}" stays in the file name.
					if (outFile.getName().contains("{date}")) {
						if (dateString == null) {
							// we haven't parsed the EXIF data so read it now
							dateString = getImageCreationDate(input);
						}
						
						if (dateString != null) {
							// The braces are escaped because replaceAll treats its first argument
							// as a regular expression.
							output = new File( output.getPath().replaceAll("\\{date\\}", dateString) );
							System.out.println("output file (replaced {date}): " + output.getPath());
						}
					}
					
					if (resizeCmd != null) {
						System.out.print("resize ... ");
						
						// is it in percent ?
						double percent = 100.0;
						// "50%" gives 50; "800px" on an image 1600 wide gives 100 * 800 / 1600 =
						// 50, so the height is scaled by the same factor and the aspect ratio is
						// kept; any other suffix leaves 100.
						if (resizeCmd.endsWith("%")) {
							percent = Integer.parseInt(resizeCmd.substring(0, resizeCmd.length()-1));
						} else if (resizeCmd.endsWith("px")) {
							percent = Integer.parseInt(resizeCmd.substring(0, resizeCmd.length()-2));
							percent = 100 * percent / bufImg.getWidth();
						}

						// Casting truncates: 1600x1200 at 50 gives 800x600, and 333x333 at 50
						// gives 166x166.
						int width = (int)(bufImg.getWidth() * percent / 100);
						int height = (int)(bufImg.getHeight() * percent / 100);
						Image scaledImg = bufImg.getScaledInstance(width, height, Image.SCALE_SMOOTH);
						// Create a buffered image of the same type (ARGB for a custom type, 0)
						bufImg = new BufferedImage(width, height, bufImg.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bufImg.getType());
						Graphics2D graphics = bufImg.createGraphics();
						graphics.drawImage(scaledImg, 0, 0, null);
						graphics.dispose();
						System.out.println("ok (new size: " + bufImg.getWidth() + "x" + bufImg.getHeight() + ")");
					}
					
					// The fix runs only for JPEG input whose metadata is kept and when
					// -dontFixMeta was not given; files where something was changed are listed at
					// the end.
					if (imgType == IMG_TYPE.jpg && !noMeta && autoFixMeta) {
						// JPG: fix the metadata
						if (fixMeta(metadata)) {
							fixed.add(input);
						}
					}

					System.out.print("create iioimage ... ");
					// With -removeMeta the image is written with null metadata, so the writer uses
					// its defaults.
					IIOImage iioImg = new IIOImage(bufImg, null, (noMeta ? null : metadata));
					System.out.println("ok");
					
					// While the target exists, "-1" is inserted before the last dot: "a.jpg"
					// becomes "a-1.jpg", and if that exists too, "a-1-1.jpg", because add stays 1.
					int add = 1;
					while (output.exists()) {
						String path = output.getPath();
						int lastDot = path.lastIndexOf(".");
						output = new File( path.substring(0, lastDot) + "-" + add + path.substring(lastDot) );
						System.out.println("output file already exists ... new file name is: " + output.getName());
					}
					
					// write image
					System.out.println("output type is: " + outType.name());
					System.out.print("get iioimagewriters ... ");
					// The first writer registered for the output suffix is used; next throws when
					// there is none.
					Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(outType.name());
					ImageWriter writer = writers.next();
					ImageWriteParam param = writer.getDefaultWriteParam();
					System.out.println("ok");

					// Without -jpgQuality, MODE_COPY_FROM_METADATA takes the compression settings
					// from the image metadata.
					if (outType == IMG_TYPE.jpg) {
						if (jpgQual == null) {
							param.setCompressionMode(ImageWriteParam.MODE_COPY_FROM_METADATA);
						} else {
							System.out.print("set the JPG quality ... ");
    						param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    						// The last character is always cut off as the percent sign: "80%"
    						// gives 80 and a quality of 0.8, while "80" gives 8 and 0.08.
    						float qual = Integer.parseInt(jpgQual.substring(0, jpgQual.length()-1));
    						param.setCompressionQuality(qual / 100);
    						System.out.println("ok (is " + qual + ")");
						}
					} else if (jpgQual != null) {
						System.err.println("the option -jpgQuality is applicable for JPG images only!");
					}

					System.out.print("write iioimage ... ");
					ImageOutputStream outStream = ImageIO.createImageOutputStream(output);
					// The finally block disposes the writer and closes the stream even if writing
					// fails; the exception then reaches the per-file catch.
					try {
						writer.setOutput(outStream);
						writer.write(null, iioImg, param);
					} finally {
						writer.dispose();
						outStream.close();
					}

					System.out.print("ok");
					// The size is read after the stream is closed, so it is the size of the
					// finished file.
					totalOutputSize += output.length();
					System.out.println(" (" + getHumanFileSize(output.length()) + ")");
				} else {
					System.out.println("no -out file specified");
				}

				// clean up		
				System.out.println((inFiles.size() - i - 1) + " more images");

				// Removed in every iteration where it exists, so the next image with -tcolor
				// starts without it.
				File tmpFile = new File(TMP_FILE_NAME);				
				if (tmpFile.exists()) {
					System.out.print("remove temp file " + tmpFile.getName() + " ... ");
					boolean result = tmpFile.delete();
					System.out.println(result ? "ok" : "nok");
				}

				// Reached only when no exception occurred, so a failed input file is never
				// deleted.
				if (removeInput) {
					System.out.print("remove the input file ... ");
					boolean result = input.delete();
					System.out.println(result ? "ok" : "nok");
				}
			} catch (Exception e) {
				System.err.println("error occurred: " + e.toString());
				e.printStackTrace();
				failures.add(input);
				try {
					// The stream may be null when the failure came before it was created, or
					// already closed; both cases end in the empty catch.
					inputStream.close();	// a damaged input leaves its stream open
				} catch (Exception ce) {
					// null or closed already
				}
			}
		}

		if (!fixed.isEmpty()) {
			System.out.println("");
			System.out.println("The metadata from the following images has been fixed:");
			for (File f : fixed) {
			    System.out.print(f.getName() + " ");
			}
			System.out.println();
		}
		
		if (!failures.isEmpty()) {
			System.out.println("");
			System.out.println("The following images could not be processed:");
			for (File f : failures) {
			    System.out.print(f.getName() + " ");
			}
			System.out.println();
		}

		// print summary		
		// check the duration
		long timeEnd = System.currentTimeMillis();

		long time = timeEnd - timeStart;
		String timeString = time + " milliseconds";
		// 125000 ms gives "2 minutes", 2500 ms gives "2 seconds", and exactly 2000 ms stays "2000
		// milliseconds".
		if (time > 60 * 1000) {
			timeString = (time / (60 * 1000)) + " minutes";
		} else if (time > 2 * 1000) {
			timeString = (time / 1000) + " seconds";
		}

		System.out.println();
		// The count includes files that failed.
		System.out.println("processed " + inFiles.size() + " image(s) in " + timeString);
		System.out.println("total input size was: " + getHumanFileSize(totalInputSize));
		System.out.println("total output size is: " + getHumanFileSize(totalOutputSize));
	}


	/**
	 * Starts the recursive printout at indentation level 0.
	 */
	private static void displayMetadata(Node root) {
		displayMetadata(root, 0);
	}

	/**
	 * Four spaces are printed per nesting level.
	 */
	private static void indent(int level) {
		for (int i = 0; i < level; i++) {
			System.out.print("    ");
		}
	}

	/**
	 * Prints the DOM tree as XML-like text, with each element's attributes on its opening line;
	 * attribute values are printed unescaped.
	 */
	private static void displayMetadata(Node node, int level) {
		// print open tag of element
		indent(level);
		System.out.print("<" + node.getNodeName());
		NamedNodeMap map = node.getAttributes();
		if (map != null) {

			// print attribute values
			int length = map.getLength();
			for (int i = 0; i < length; i++) {
				Node attr = map.item(i);
				System.out.print(" " + attr.getNodeName() + "=\"" + attr.getNodeValue() + "\"");
			}
		}
		Node child = node.getFirstChild();
		// A node without children is closed with "/>" on the same line; otherwise its children are
		// printed one level deeper between the opening and closing tags.
		if (child == null) {
			// no children, so close element and return
			System.out.println("/>");
			return;
		}

		// print children recursively
		System.out.println(">");
		while (child != null) {
			displayMetadata(child, level + 1);
			child = child.getNextSibling();
		}

		// print close tag of element
		indent(level);
		System.out.println("</" + node.getNodeName() + ">");
	}
}
