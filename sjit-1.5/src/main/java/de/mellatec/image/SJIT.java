package de.mellatec.image;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.imageio.plugins.bmp.BMPMetadata;
import com.sun.imageio.plugins.gif.GIFImageMetadata;
import com.sun.imageio.plugins.jpeg.JPEGMetadata;
import com.sun.imageio.plugins.png.PNGMetadata;

import de.mellatec.common.ColorUtil;
import de.mellatec.common.io.Download;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Default class for using 'SJIT'.
 *
 */
public final class SJIT {

	/**----------------------------------------------------------------------------------
	 * static declarations
	 */
	
	/** String of all image file types that can be processed. */
	public static final String IMAGE_PATTERN = "((?i)(jpeg|jpg|png|gif|bmp|ico|tif|tiff|pgm|pbm|ppm|svg)$)";
	
	/** Name of the temporary image file. */
	private static final String TMP_FILE_NAME = "tmpImg.png";
	
	/** Enum for image types. */
	public enum ImgType {
		jpg,
		png,
		gif,
		bmp,
		ico,
		tif,
		pnm,
		svg;
	}
	
	
	/**----------------------------------------------------------------------------------
	 * static methods 
	 */
	
	/**
	 * Hidden constructor
	 */
	private SJIT() {}
	
	
	/**
	 * Get the file extension and replace some common naming variants.
	 * 
	 * @param file
	 * 		The file
	 * @return
	 * 		The extension
	 */
	public static String getExtension(File file) {
		
		// If there is no dot, index is -1 and the whole name becomes the extension. The replaceAll
		// also rewrites "jpeg" and "tiff" anywhere inside the name.
		int index = file.getName().lastIndexOf('.');
		return file.getName().substring(index + 1).toLowerCase().replaceAll("jpeg", "jpg").replaceAll("tiff", "tif");
	}
	
	
	/**
	 * Retrieve the buffered image type.
	 * 
	 * @param img
	 * 		The buffered image
	 * @return
	 * 		The type
	 */
	public static String getType(BufferedImage img) {
		
		// check all fields of BufferedImage class
		Field[] fields = BufferedImage.class.getDeclaredFields();
		for (Field field : fields) {
			
			// Only int constants named TYPE* are compared, for example TYPE_INT_RGB. The
			// empty-string argument is ignored because static fields take no instance.
			if (field.getName().startsWith("TYPE") && field.getType().equals(int.class)) {
				
				try {
					if (field.getInt("") == img.getType())
						return field.getName();
				} catch (IllegalArgumentException | IllegalAccessException e) {}
			}
		}
		
		// No matching constant was found; the raw type number is returned with a marker instead of
		// throwing.
		return "(no such field found) :: " + img.getType();
	}
	
	
	/**
	 * Check if the given file is an image based on its file extension.
	 * 
	 * @param file
	 * 		The file
	 * @return
	 * 		<code>True</code> if it is image.<br>
	 * 		<code>False</code> otherwise
	 */
	public static boolean isImage(File file) {
		
		return getExtension(file).matches(IMAGE_PATTERN);
	}
	
	
	/**
	 * Convert the size of bytes to a human-readable file size unit.
	 * 
	 * @param size
	 * 		The file size in byte
	 * @return
	 * 		The size in B, KB or MB, dependent of the given size
	 */
	public static String getHumanFileSize(long size) {
		
		long kiloByte = 1024L;
		long limitByte = 5000L;
		long limitKiloByte = 5000000L;
		
		// Units switch at 5000 rather than 1024, for example 4999 gives "4999 B", 5000 gives "4
		// KB", and 5000000 gives "4 MB". Division truncates.
		if (size < limitByte)
			return size + " B";
		else if (size < limitKiloByte)
			return (size / kiloByte) + " KB";
		else
			return (size / kiloByte / kiloByte) + " MB";
	}
	

	/**
	 * Convert the time to a human-readable form.
	 * 
	 * @param millis
	 * 		The time in millisecond
	 * @return
	 * 		The string
	 */
	public static String getHumanTime(long millis) {

		long minuteMillis = 2L * 60L * 1000L;
		long secondMillis = 2L * 1000L;
		String timeString = millis + " millisecond(s)";
		
		// The thresholds are two minutes and two seconds, so 90000 ms prints "90 second(s)" and
		// 1500 ms prints "1500 millisecond(s)".
		if (millis > minuteMillis) {
			timeString = (millis / 60000L) + " minute(s)";
		} else if (millis > secondMillis) {
			timeString = (millis / 1000L) + " second(s)";
		}
		return timeString;
	}
	
	
	/**
	 * Check for the right image file reader class.
	 * 
	 * @param file
	 * 		The original input image file
	 * @return
	 * 		The image reader
	 * @throws IOException
	 * 		If the right image reader could not be found or
	 * 		if the original image cannot be read
	 */
	private static ImgReader getImgReader(File file) throws IOException {
		
		//----------------------------------------------------------
		// find and extract the image and represent it as a BufferedImage

		// check for the right reader for this image type
		ImgReader reader = null;
		Class<?>[] readerClasses = new Class<?>[] { DefaultReader.class, IcoReader.class, SvgReader.class, SanselanReader.class };
		for (int i = 0; i < readerClasses.length; i++) {
			// check for the right image reader, throw an exception (at the end of this section)
			try {
				 // Readers are tried in the order listed. The first one whose init and read both
				 // succeed is returned already read, so callers' read() must give back that same
				 // result.
				 reader = (ImgReader) (readerClasses[i]).newInstance();
				 reader.init(file);
				 reader.read();
				 return reader;	// return the reader
				 
			} catch (InstantiationException | IllegalAccessException iae) {
				System.err.println("THIS SHOULD NOT HAPPEN: " + iae.toString());
			// catch attempt to read a corrupted file
			} catch (Exception e) {
				// throw an exception if no reader is up
				if (i == readerClasses.length - 1) {
					System.err.println("UNKNOWN IMAGE FILE FORMAT: " + e.toString());
					System.err.println("  -> not an JPG/PNG/BMP/GIF/ICO file? Skip file...");
					throw e;
				}
			}
		}
		// Reached only if the last reader could not be instantiated, since every other path either
		// returns or rethrows.
		throw new IOException("UNKNOWN IMAGE FILE FORMAT -> not an JPG/PNG/BMP/GIF/ICO file? Skip file...");
	}
	
	
	/**----------------------------------------------------------------------------------
	 * Main method
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		
		SJITOptions options = new SJITOptions();
		options.parse(args);
		
		File outFile = options.getOutFile();
		List<File> inFiles = new ArrayList<>();
		
		//----------------------------------------------------------
		// inFile, newSize, qrText checks
		String inStr = options.getInFile();
		File inFile = null;
		// Exactly one of -in and -new must be given. A QR text is used only together with -new.
		if (inStr == null && options.getNewSize() == null) {
			System.err.println("no -in file/directory specified!");
			System.exit(1);
		} else if (inStr != null && options.getNewSize() != null) {
			System.err.println("-in and -new cannot be used at the same time!");
			System.exit(1);
		}
		
		//----------------------------------------------------------
		// check for input file/directory
		if (inStr != null) {
			
			// from URL
			if (inStr.startsWith("http:") || inStr.startsWith("https:")) {
				
				System.out.println("start download: " + inStr);
				
				long updateStatus = 1000;	// in milliseconds
				Download down = new Download(new URL(inStr));
				do {
					
					try { 
						// Progress is polled once per second until the status leaves DOWNLOADING.
						// An interrupt sets the flag again and polling goes on.
						Thread.sleep(updateStatus);		// maximal 1 second
					} catch (InterruptedException e) {
						System.err.println(e.toString());
						Thread.currentThread().interrupt();
					}
					System.out.println("downloading... " + down.getProgress() + "%");
					
				} while (down.getStatus() == Download.Status.DOWNLOADING);
				
				System.out.println("download finished (size=" + getHumanFileSize(down.getSize())
					+ ", status=" + down.getStatus().name() + ")");
				inFile = new File(down.getDownloadedFile());

			} else {
				
				inFile = new File(inStr);
			}
			
			// check for wildcards in input name - use file name as pattern
			String inputPattern = null;
			// A '*' in the name turns the name into a pattern applied to the parent directory, so
			// the existence check is skipped for it.
			if (inFile.getName().contains("*")) {
				
				// do not set the name to null but store it temporary
				inputPattern = inFile.getName();
			}
			
			if (inputPattern == null && (!inFile.exists() || !inFile.canRead())) {
				System.err.println("cannot read input file: " + inFile.getName());
				System.err.println("  -> file name/path correct? Read permissions set?");
				System.exit(1);
			}
			
			// check file type - if directory, add all image files to the list
			if (inFile.isDirectory() || inputPattern != null) {
				System.out.println("input file is a directory...");
				
				if (inputPattern != null) {
					
					// Only '*' becomes a wildcard. Other regex characters in the name, such as
					// '.', keep their regex meaning, so "a*.png" becomes "a.*.png".
					inputPattern = inputPattern.replaceAll("\\*", ".*");
					for (File f : inFile.getAbsoluteFile().getParentFile().listFiles()) {
						String name = f.getName();
						if (isImage(f) && name.matches(inputPattern))
							inFiles.add(f);
					}
					
				} else {
					
					for (File f : inFile.listFiles()) {
						if (isImage(f))
							inFiles.add(f);
					}
				}
				
				System.out.println("added " + inFiles.size() + " images from directory");
			} else {
				System.out.println("input file: " + inFile.getCanonicalPath());
				inFiles.add(inFile);
			}
			
		} else if (options.getQrText() != null) {
			//----------------------------------------------------------
			// create new QR code image from text
			System.out.println("create new QR code image");
			System.out.println("  text: " + options.getQrText());
			System.out.println("  size: " + options.getNewSize().width + "x" + options.getNewSize().height);
			
			int width = options.getNewSize().width;
			int height = options.getNewSize().height;
			
			try {
				QRCodeWriter writer = new QRCodeWriter();
				// The QR matrix is requested at exactly the -new size, so indexing it with width
				// and height stays in range.
				BitMatrix bitMatrix = writer.encode(options.getQrText(), BarcodeFormat.QR_CODE, width, height);
				BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				
				int white = 0xffffff;
				int black = 0;
				for (int i = 0; i < width; i++) {
					for (int j = 0; j < height; j++) {
						bi.setRGB(i, j, bitMatrix.get(i, j) ? black : white);
					}
				}
				
				// write temporary image file and add it to input line
				File tmpFile = new File(TMP_FILE_NAME);
				boolean erg = ImageIO.write(bi, "png", tmpFile);
				System.out.println(" -> " + erg);
				inFiles.add(tmpFile);
				
			} catch (WriterException e) {
				System.err.println("cannot create QR/barcode image: " + e.toString());
				System.exit(1);
			}
			
		} else {
			//----------------------------------------------------------
			// create new plain image
			System.out.print("create new plain image " + options.getNewSize().toString());
			BufferedImage bi = new BufferedImage(options.getNewSize().width, options.getNewSize().height, BufferedImage.TYPE_4BYTE_ABGR);

			// write temporary image file and add it to input line
			File tmpFile = new File(TMP_FILE_NAME);
			boolean erg = ImageIO.write(bi, "png", tmpFile);
			System.out.println(" -> " + erg);
			inFiles.add(tmpFile);
		}
		
		//----------------------------------------------------------
		// check/prepare output file(s)
		File outDir = null;
		File backupDir = null;
		if (outFile != null) {
			
			// only a directory was defined, may with file name
			if (outFile.getName().matches(".*\\..*")) {
				String extension = SJIT.getExtension(outFile);
				if (!extension.matches(SJIT.IMAGE_PATTERN)) {
					System.err.println("output type '" + extension + "' not supported!");
					System.exit(1);
				}
				outDir = outFile.getParentFile();
			} else {
				outDir = outFile;
			}
		}
		
		// create backup dir for replacing input files (if changes are made)
		if (!inFiles.isEmpty() && outFile == null && options.haveChanges()) {
			
			// A single backup directory is placed next to the first input file and is used for
			// every input, even inputs in other directories.
			backupDir = new File((inFiles.get(0).getParentFile() == null ? "" : inFiles.get(0).getParentFile() + File.separator) + ".SJIT.backup");
			if (!backupDir.exists()) {
				if (backupDir.mkdirs()) {
					System.out.println("backup directory '" + backupDir.getAbsolutePath() + "' created");
				} else {
					System.err.println("backup directory '" + backupDir.getAbsolutePath() + "' cannot be created!");
					System.exit(1);
				}
			}
		}
		
		// create output directory (if defined)
		if (outDir != null && !outDir.exists()) {
			if (outDir.mkdirs()) {
				System.out.println("output directory '" + outDir.getAbsolutePath() + "' created");
			} else {
				System.err.println("output directory '" + outDir.getAbsolutePath() + "' cannot be created!");
				System.exit(1);
			}
		}
		
		//----------------------------------------------------------
		// print image options
		if (inFiles.size() > 1)
			options.printSummary(inFiles);
		
		//----------------------------------------------------------
		// process all input files
		List<File> failures = new ArrayList<>();
		List<File> skipped = new ArrayList<>();
		List<File> metaRemoved = new ArrayList<>();
		long time = System.currentTimeMillis();
		
		// statistics
		long totalInputSize = 0;
		long totalOutputSize = 0;
		GifSequenceWriter gifAnimation = null;
		
		for (int i = 0; i < inFiles.size(); i++) {
			
			File input = inFiles.get(i);
			totalInputSize += input.length();
			// The name without its extension; a name without a dot, such as a downloaded file,
			// stays whole.
			String fileName = input.getName().replaceAll("\\.[^./\\\\]*$", "");
			
			try {
				System.out.println("\n" + "processing image file:   " + input.getName());
				System.out.println("file size:               " + getHumanFileSize(input.length()));
				
				//----------------------------------------------------------
				// read the original image

				// check for the right reader for this image type
				System.out.print("select image reader ...  ");
				ImgReader reader = getImgReader(input);
				System.out.println("ok (" + reader.getClassName() + ")");
				ImgType imgType = reader.getImgType();
				System.out.println("image type:              " + imgType.name());
				
				// read and get the buffered image
				System.out.print("read image ...           ");
				List<BufferedImage> bufImgList = reader.read();
				System.out.print("ok\n");
				System.out.println("number of frames:        " + bufImgList.size());
				
				//----------------------------------------------------------
				// read meta data of the original image
				System.out.print("read metadata ...        ");
				Object metadata = null;
				ExifHandler exifHandler = null;
				try {
					// JPEGMetadata
					if (imgType.equals(ImgType.jpg)) {
						
						// use own EXIF writer for reading/writing possibilities/reliability
						exifHandler = new ExifHandler(input);
						metadata = exifHandler.getExifOutputSet();
					// other image types
					} else {
						metadata = reader.getImageMetadata();
					}
					if (metadata != null) 
						System.out.println("ok (" + metadata.getClass().getName() + ")");
					else
						System.out.println("no metadata");
					
				} catch (Exception e) {
					System.out.println("PROBLEM READING METADATA: " + e.toString());
				}
				// The reader is closed before the frames are processed. The frame list from read()
				// and the metadata are used after this point.
				reader.close();
				
				//----------------------------------------------------------
				// show metadata (readable XML tree) 
				if (options.getProperty(SJITOptions.BoolProperty.PrintMeta)) {
					
					if (metadata == null) {
						
						System.out.println("image metadata:          (null)");
						
					} else {
						
						System.out.println("image metadata:");

						if (metadata instanceof IIOMetadata) {
							
							IIOMetadata meta = (IIOMetadata) metadata;
							printNode(meta.getAsTree(meta.getNativeMetadataFormatName()));
							
						} else if (metadata instanceof TiffOutputSet && exifHandler != null) {
							
							exifHandler.print();
							
						} else if (metadata instanceof IImageMetadata) {
							
							System.out.println(((IImageMetadata) metadata).toString(""));
							
						} else {
							System.err.println("UNSUPPORTED CLASS. THIS SHOULD NOT HAPPEN.");
						}
					}
				}
				
				// prepare date information (for output file naming)
				String dateString = null;
				if (options.getProperty(SJITOptions.BoolProperty.PrintDate)) {
					
					if (imgType.equals(ImgType.jpg) && exifHandler != null) {
						dateString = exifHandler.getImageCreationDate(options.getDateFormat());
					} else {
						System.err.println("the option -printDate is applicable for JPG images only!");
					}
				}
				
				//----------------------------------------------------------
				// transform/manipulate all single image frames
				for (int frameIndex = 0; frameIndex < bufImgList.size(); frameIndex++) {
					
					BufferedImage bufImg = bufImgList.get(frameIndex);
					System.out.println("processing frame:        " + (frameIndex + 1) + "/" + bufImgList.size());
					System.out.println("image type:              " + getType(bufImg));
					System.out.println("image dimension:         " + bufImg.getWidth() + "x" + bufImg.getHeight());
					
					//----------------------------------------------------------
					// evaluate conditions

					boolean condSmaller = options.getProperty(SJITOptions.BoolProperty.CondSmaller);
					long condSize = options.getCondSize();
					long condWidth = options.getCondWidth();
					long condHeight = options.getCondHeight();
					
					// check the conditions
					if (condSize != -1 || condWidth != -1 || condHeight != -1) {

						System.out.print("check conditions ...     ");
						boolean pass = true;
						if (condSize != -1) {
							
							// Conditions are chained: width and height are checked only if every
							// earlier condition passed. The comparisons are strict in both
							// directions.
							pass = condSmaller ? input.length() < condSize : input.length() > condSize;
							if (!pass) {
								System.out.println("skip (file size" + (condSmaller ? ">" : "<")
										+ condSize + " bytes)");
							}
						}
						if (condWidth != -1 && pass) {
							
							pass = condSmaller ? bufImg.getWidth() < condWidth : bufImg.getWidth() > condWidth;
							if (!pass) {
								System.out.println("skip (width" + (condSmaller ? ">" : "<")
										+ condWidth + " px)");
							}
						}
						if (condHeight != -1 && pass) {
							
							pass = condSmaller ? bufImg.getHeight() < condHeight : bufImg.getHeight() > condHeight;
							if (!pass) {
								System.out.println("skip (height" + (condSmaller ? ">" : "<")
										+ condHeight + " px)");
							}
						}
						
						if (!pass) {
							
							skipped.add(input);
							System.out.println("------------------------------------------------------- " + (i + 1) + "/" + inFiles.size());
							// A skipped frame skips only that frame. Other frames of the same
							// input are still checked.
							continue;
						}
						else
							System.out.println("ok");
					}

					//----------------------------------------------------------
					// evaluate -position parameter
					Point position = options.getPosition();
					if (position != null) {
						
						// The shared option object is copied, so negative offsets, for example -1
						// giving width-1, are resolved per image without changing the option.
						position = new Point(position);
						if (position.x < 0)
							position.x = bufImg.getWidth() + position.x;
						if (position.y < 0)
							position.y = bufImg.getHeight() + position.y;
						
						System.out.print("print pixel value ...    ");
						for (int x = 0; x < bufImg.getWidth(); x++) {
							for (int y = 0; y < bufImg.getHeight(); y++) {
								
								// Integer.MAX_VALUE on an axis means "every row" or "every column"
								// on that axis.
								if ((position.x == Integer.MAX_VALUE || position.x == x)
										&& (position.y == Integer.MAX_VALUE || position.y == y)) {
									
									int rgb = bufImg.getRGB(x, y);
									Color color = new Color(rgb, true);
									System.out.print("[" + x + "|" + y + "]:0x" + Integer.toHexString(rgb)
										+ ",a=" + color.getAlpha() + ",r=" + color.getRed()
										+ ",g=" + color.getGreen() + ",b=" + color.getBlue() + " ");
								}
							}
						}
						System.out.println();
					}
					
					//----------------------------------------------------------
					// evaluate -setDate parameter
					if (options.getProperty(SJITOptions.BoolProperty.SetDate)) {
						
						// the later saving module use this handler instance -> do not create new one
						if (exifHandler == null)
							exifHandler = new ExifHandler(input);

						// combine date from parameter and EXIF original date
						Date date = options.getExifDate() == null ? exifHandler.setImageCreationDate(options.getAddSeconds(), options.getDateFormat())
								: exifHandler.setImageCreationDate(options.getExifDate(), options.getDateFormat());
						
						if (date != null)
							dateString = options.getDateFormat().format(date);
					}
					
					//----------------------------------------------------------
					// evaluate the EXIF data parameter
					Map<TagInfo, String> exifData = options.getExifData();
					// Tags are written only through an ExifHandler, so one is created on demand
					// when EXIF data is given.
					if (exifData.size() > 0 && exifHandler == null) {
						exifHandler = new ExifHandler(input);
					}
					for (TagInfo tag : exifData.keySet()) {
						exifHandler.setExifData(tag, exifData.get(tag));
					}
					
					//----------------------------------------------------------
					// evaluate -showGps parameter for JPG
					if (options.getProperty(SJITOptions.BoolProperty.ShowGps)) {
						
						if (imgType.equals(ImgType.jpg)) {
							// exifHandler is never null here, because jpg input always creates one
							// while reading metadata.
							exifHandler.showGps();
						} else {
							System.err.println("the option -showGps is applicable for JPG images only!");
						}
					}
					
					//----------------------------------------------------------
					// evaluate -removeGps parameter for JPG
					if (options.getProperty(SJITOptions.BoolProperty.RemoveGps)) {
						
						if (imgType.equals(ImgType.jpg)) {
							exifHandler.removeGps();
						} else {
							System.err.println("the option -removeGps is applicable for JPG images only!");
						}
					}
					
					//----------------------------------------------------------
					// evaluate -setGps parameter
					if (options.getProperty(SJITOptions.BoolProperty.SetGps)) {
						
						// the later saving module use this handler instance -> do not create new one
						if (exifHandler == null)
							exifHandler = new ExifHandler(input);
						
						exifHandler.setGps(options.getGps()[0], options.getGps()[1]);
					}
					
					//----------------------------------------------------------
					// evaluate -removeAlpha parameter
					if (options.getProperty(SJITOptions.BoolProperty.RemoveAlpha)) {
						
						System.out.print("remove alpha channel ... ");
						bufImg = ColorUtil.removeAlpha(bufImg);
						System.out.println("ok (type is now: " + getType(bufImg) + ")");
					}
					
					//----------------------------------------------------------
					// evaluate -invert parameter
					if (options.getProperty(SJITOptions.BoolProperty.Invert)) {
						
						System.out.print("invert the image ...     ");
						bufImg = ColorUtil.invert(bufImg);
						System.out.println("ok");
					}
					
					//----------------------------------------------------------
					// evaluate -grayscale parameter
					if (options.getProperty(SJITOptions.BoolProperty.GrayScale)) {
						
						System.out.print("make image grayscale ... ");
						bufImg = ColorUtil.makeGrayScale(bufImg);
						System.out.println("ok");
					}
					
					//----------------------------------------------------------
					// evaluate the color map
					Map<Color, Color> colorMap = options.getColorMap();
					for (Color src : colorMap.keySet()) {
						Color target = colorMap.get(src);
						
						// check for transparent target -> transform image if necessary
						if ((target == null || target.getAlpha() < 255) && bufImg.getType() != BufferedImage.TYPE_4BYTE_ABGR) {

							if (imgType == ImgType.jpg) {
								System.err.println("transparency is not applicable for JPG images!");
								break;
							}
								
							// transform to allow color transparency
							System.out.print("transform to 4BYTE_ABGR: ");
							BufferedImage bNew = new BufferedImage(bufImg.getWidth(), bufImg.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
							Graphics g = bNew.getGraphics();
							g.drawImage(bufImg, 0, 0, null);
							g.dispose();
							bufImg = bNew;
							System.out.println("ok");
						}
						
						// removes only full transparent pixel ...
						if (target == null) {
							// A null target means the source colour with alpha 0, which makes that
							// colour fully transparent.
							target = new Color(src.getRed(), src.getGreen(), src.getBlue(), 0);
						}
						
						System.out.print("transform color:         ");
						ColorUtil.transform(bufImg, src, target);
						System.out.println(Integer.toHexString(src.getRGB()) + " -> " + Integer.toHexString(target.getRGB()) + " ... ok");
					}
					
					//----------------------------------------------------------
					// evaluate -brightness parameter
					if (options.getBrightness() != 0) {
						
						System.out.print("change brightness ...    ");
						// Channel indexes 0, 1 and 2 are hue, saturation and brightness, matching
						// the HSB order.
						bufImg = ColorUtil.addHSBValue(bufImg, 2, (float) options.getBrightness());
						System.out.println("ok (added " + options.getBrightness() + ")");
					}
					
					//----------------------------------------------------------
					// evaluate -saturation parameter
					if (options.getSaturation() != 0) {
						
						System.out.print("change saturation ...    ");
						bufImg = ColorUtil.addHSBValue(bufImg, 1, (float) options.getSaturation());
						System.out.println("ok (added " + options.getSaturation() + ")");
					}
					
					//----------------------------------------------------------
					// evaluate -hue parameter
					if (options.getHue() != 0) {
						
						System.out.print("change hue ...           ");
						bufImg = ColorUtil.addHSBValue(bufImg, 0, (float) options.getHue());
						System.out.println("ok (added " + options.getHue() + ")");
					}
					
					//----------------------------------------------------------
					// evaluate -contrast parameter
					if (options.getContrast() != 0) {
						
						System.out.print("change contrast ...      ");
						float rescaleFactor = (float) options.getContrast() + 1;
						// The offset grows with the factor, for example contrast 0.5 gives factor
						// 1.5 and offset -150.
						float offset = - rescaleFactor * 100;
						bufImg = ColorUtil.rescale(bufImg, rescaleFactor, offset);
						System.out.println("ok (rescale factors " + rescaleFactor + "," + offset + ")");
					}
					
					//----------------------------------------------------------
					// evaluate -red parameter
					if (options.getRed() != 0) {
						
						System.out.print("change red ...           ");
						// The option is a fraction of full scale, for example 0.2 adds 51 to the
						// red byte.
						bufImg = ColorUtil.addARGBValue(bufImg, 0x00ff0000, (int) (options.getRed() * 255));
						System.out.println("ok (added " + options.getRed() + ")");
					}
					
					//----------------------------------------------------------
					// evaluate -green parameter
					if (options.getGreen() != 0) {
						
						System.out.print("change green ...         ");
						bufImg = ColorUtil.addARGBValue(bufImg, 0x0000ff00, (int) (options.getGreen() * 255));
						System.out.println("ok (added " + options.getGreen() + ")");
					}
					
					//----------------------------------------------------------
					// evaluate -blue parameter
					if (options.getBlue() != 0) {
						
						System.out.print("change blue ...          ");
						bufImg = ColorUtil.addARGBValue(bufImg, 0x000000ff, (int) (options.getBlue() * 255));
						System.out.println("ok (added " + options.getBlue() + ")");
					}
					
					//----------------------------------------------------------
					// evaluate -alpha parameter
					if (options.getAlpha() != 0) {
						
						System.out.print("change alpha ...         ");
						bufImg = ColorUtil.addARGBValue(bufImg, 0xff000000, (int) (options.getAlpha() * 255));
						System.out.println("ok (added " + options.getAlpha() + ")");
					}
					
					//----------------------------------------------------------
					// evaluate -rotate parameter
					if (options.getRotate() != null) {
						
						System.out.print("rotate the image ...     ");
						bufImg = ColorUtil.rotateOrMirror(bufImg, options.getRotate());
						System.out.println("ok (" + options.getRotate() + ")");
					}
					
					//----------------------------------------------------------
					// evaluate the horizontal mirror parameter
					if (options.getProperty(SJITOptions.BoolProperty.MirrorH)) {
						
						System.out.print("mirror horizontally ...  ");
						bufImg = ColorUtil.rotateOrMirror(bufImg, "horizontal");
						System.out.println("ok");
					}
					
					//----------------------------------------------------------
					// evaluate the vertical mirror parameter
					if (options.getProperty(SJITOptions.BoolProperty.MirrorV)) {
						
						System.out.print("mirror vertically ...    ");
						bufImg = ColorUtil.rotateOrMirror(bufImg, "vertical");
						System.out.println("ok");
					}
					
					//----------------------------------------------------------
					// evaluate -readQr parameter
					if (options.getProperty(SJITOptions.BoolProperty.ReadQr)) {
						
						System.out.print("read QR code/barcode ... ");
						MultiFormatReader qrReader = new MultiFormatReader();
						Result qrResult = null;
						int startX = 0;
						int startY = 0;
						int width = bufImg.getWidth();
						int height = bufImg.getHeight();
						
						// evaluate -position parameter
						if (position != null) {
							startX = position.x == Integer.MAX_VALUE ? 0 : position.x;
							startY = position.y == Integer.MAX_VALUE ? 0 : position.y;
							width -= startX;
							height -= startY;
						}
						
						// The region runs from the position to the bottom-right corner, for
						// example 100x80 with position (30,20) reads 70x60. A MAX_VALUE position
						// (every row or column) reads the whole axis.
						int[] pixels = bufImg.getRGB(startX, startY, width, height, null, 0, width);
						BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
						try {
							qrResult = qrReader.decode(bitmap);
						} catch (NotFoundException notFound) {
							System.out.println("no code found");
						}
						
						if (qrResult != null) {
							System.out.println("ok (format:" + qrResult.getBarcodeFormat().name() + " size:" + qrResult.getNumBits() + "bits)");
							System.out.println("code message:            " + qrResult.getText());
						}
					}
					
					//----------------------------------------------------------
					// evaluate -add parameter
					File addFile = options.getAddFile();
					if (options.getAddFile() != null) {
						
						if (addFile.getName().contains("{name}")) {
							addFile = new File(addFile.getPath().replace("{name}", fileName));
							System.out.println("replaced {name}:         ok (" + addFile.getName() + ")");
						}
						
						// check if file exists
						if (addFile.exists() && addFile.isFile() && addFile.canRead()) {
							
							// read the image
							System.out.print("reading image file ...   ");
							ImgReader auxReader = getImgReader(addFile);
							BufferedImage addImg = auxReader.read().get(0);
							System.out.println("ok (" + addFile.getName() + ")");
							
							// draw the file over this image
							if (position == null)
								position = new Point(0, 0);
							
							System.out.print("draw over input image ...");
							ColorUtil.overlay(bufImg, addImg, position.x, position.y);
							System.out.println("ok");
							
						} else {
							System.err.println("Cannot read file '" + addFile.getName() + "'!");
							System.err.println("  -> Ignoring -add command");
						}
					}
					
					//----------------------------------------------------------
					// evaluate -resize
					String resizeCmd = options.getResizeCmd();
					if (resizeCmd != null) {
						
						System.out.print("resize ...               ");
						// The scale is derived from the width only and applied to both sides,
						// keeping the aspect ratio. For example 50% of 800x600 gives 400x300.
						double percent = SJITOptions.calcResizeRatio(resizeCmd, bufImg.getWidth());
						int newWidth = (int) (bufImg.getWidth() * percent / 100);
						int newHeight = (int) (bufImg.getHeight() * percent / 100);
						Image scaledImg = bufImg.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
						// The new image keeps the old image type. A custom type, 0, which a new
						// image cannot take, becomes ARGB.
						bufImg = new BufferedImage(newWidth, newHeight, bufImg.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bufImg.getType());
						Graphics2D graphics = bufImg.createGraphics();
						graphics.drawImage(scaledImg, 0, 0, null);
						graphics.dispose();
						System.out.println("ok (new size: " + bufImg.getWidth() + "x" + bufImg.getHeight() + ")");
					}
					
					//----------------------------------------------------------
					// evaluate -concatH parameter
					File concatH = options.getConcatHFile();
					if (concatH != null) {
						
						if (concatH.getName().contains("{name}")) {
							concatH = new File(concatH.getPath().replace("{name}", fileName));
							System.out.println("replaced {name}:         ok (" + concatH.getName() + ")");
						}
						
						// check if file exists
						if (concatH.exists() && concatH.isFile() && concatH.canRead()) {
							
							// read the image
							System.out.print("reading image file ...   ");
							ImgReader auxReader = getImgReader(concatH);
							BufferedImage addImg = auxReader.read().get(0);
							System.out.println("ok (" + concatH.getName() + ")");
							
							// combine the both images
							int width = bufImg.getWidth() > addImg.getWidth() ? bufImg.getWidth() : addImg.getWidth();
							int height = bufImg.getHeight() + addImg.getHeight();
							System.out.print("creating combined image: ");
							// Any area not covered by the smaller image stays at the type's zero
							// value, for example black or transparent.
							BufferedImage combined = new BufferedImage(width, height, bufImg.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bufImg.getType());
							Graphics g = combined.getGraphics();
							g.drawImage(bufImg, 0, 0, bufImg.getWidth(), bufImg.getHeight(), null);
							g.drawImage(addImg, 0, bufImg.getHeight(), addImg.getWidth(), addImg.getHeight(), null);
							System.out.println("ok (" + width + "x" + height + ")");
							
							bufImg = combined;
							
						} else {
							System.err.println("Cannot read file '" + concatH.getName() + "'!");
							System.err.println("  -> Ignoring -concatH command");
						}
					}
					
					//----------------------------------------------------------
					// evaluate -concatV parameter
					File concatV = options.getConcatVFile();
					if (concatV != null) {
						
						if (concatV.getName().contains("{name}")) {
							concatV = new File(concatV.getPath().replace("{name}", fileName));
							System.out.println("replaced {name}:         ok (" + concatV.getName() + ")");
						}
						
						// check if file exists
						if (concatV.exists() && concatV.isFile() && concatV.canRead()) {
							
							// read the image
							System.out.print("reading image file ...   ");
							ImgReader auxReader = getImgReader(concatV);
							BufferedImage addImg = auxReader.read().get(0);
							System.out.println("ok (" + concatV.getName() + ")");
							
							// combine the both images
							int width = bufImg.getWidth() + addImg.getWidth();
							int height = bufImg.getHeight() > addImg.getHeight() ? bufImg.getHeight() : addImg.getHeight();
							System.out.print("creating combined image: ");
							BufferedImage combined = new BufferedImage(width, height, bufImg.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bufImg.getType());
							Graphics g = combined.getGraphics();
							g.drawImage(bufImg, 0, 0, bufImg.getWidth(), bufImg.getHeight(), null);
							g.drawImage(addImg, bufImg.getWidth(), 0, addImg.getWidth(), addImg.getHeight(), null);
							System.out.println("ok (" + width + "x" + height + ")");
							
							bufImg = combined;

						} else {
							System.err.println("Cannot read file '" + concatV.getName() + "'!");
							System.err.println("  -> Ignoring -concatV command");
						}
					}
					
					//----------------------------------------------------------
					// evaluate -diff parameter
					File diff = options.getDiffFile();
					if (diff != null) {
						
						if (diff.getName().contains("{name}")) {
							diff = new File(diff.getPath().replace("{name}", fileName));
							System.out.println("replaced {name}:         ok (" + diff.getName() + ")");
						}
						
						// check if file exists
						if (diff.exists() && diff.isFile() && diff.canRead()) {
							
							// read the image
							System.out.print("reading image file ...   ");
							ImgReader auxReader = getImgReader(diff);
							BufferedImage diffImg = auxReader.read().get(0);
							System.out.println("ok (" + diff.getName() + ")");
							
							// create difference image
							System.out.print("creating difference img: ");
							BufferedImage combined = ColorUtil.diff(bufImg, diffImg);
							System.out.println("ok (" + combined.getWidth() + "x" + combined.getHeight() + ")");
							
							bufImg = combined;

						} else {
							System.err.println("Cannot read file '" + diff.getName() + "'!");
							System.err.println("  -> Ignoring -diff command");
						}
					}
					
					//----------------------------------------------------------
					// evaluate the output file existence
					Map<BufferedImage, File> outputImages = new HashMap<>();
					File output = null;
					ImgType outType = imgType;

					// move the original input files to the backup directory and overwrite it afterwards for iteratively processing
					if (outFile == null && options.haveChanges() && backupDir != null) {
						
						File backupFile = new File(backupDir.getAbsolutePath() + File.separator + input.getName());
						// The original is moved, never copied, into the backup directory before
						// anything is written, so output may reuse the input path. ATOMIC_MOVE
						// makes the move fail instead of falling back to copy-and-delete, for
						// example across file systems. Later frames find the input moved already.
						if (input.exists()) {
							Files.move(input.toPath(), backupFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
							System.out.println("moving file to backup:   " + backupFile.getPath());
						}
						// Output goes back to the input's own path. The existence check further
						// down then finds it free, because the original has just been moved away.
						output = new File(input.getAbsolutePath());
					}
					
					if (outFile != null) {
						
						// define the output image file
						if (outFile.isDirectory()) {
							// only the directory was given -> use the same name as input file name
							output = new File(outFile, input.getName());
						} else {
							// direct file was given -> output image must have the same file extension
							outType = ImgType.valueOf(getExtension(outFile));
							output = outFile;
						}
						if (outType == ImgType.svg) {
							System.err.println("writing SVG images is not (yet) implemented");
							System.exit(1);
						}
						
						// replace {name} with the original file name
						if (outFile.getName().contains("{name}")) {
							// Name substitution starts again from outFile, replacing the
							// directory-based output chosen above.
							output = new File(outFile.getPath().replace("{name}", fileName));
							System.out.println("replaced {name}:         ok (" + output.getName() + ")");
						}
						
						// replace {date} with the EXIF date else last modified date of the original file
						if (outFile.getName().contains("{date}")) {
							
							if (dateString == null) {
								if (exifHandler == null)
									exifHandler = new ExifHandler(input);
								dateString = exifHandler.getImageCreationDate(options.getDateFormat());
							}
							
							if (dateString != null) {
								output = new File(output.getPath().replaceAll("\\{date\\}", dateString));
								System.out.println("replaced {date}:         ok (" + output.getName() + ")");
							} else {
								// Without an EXIF date, the input's last-modified time is
								// formatted with the same date format.
								Date modifiedDate = new Date(input.lastModified());
								output = new File(output.getPath().replaceAll("\\{date\\}", options.getDateFormat().format(modifiedDate)));
								System.out.println("replaced {date}:         no EXIF date -> use last modfied date (" + output.getName() + ")");
							}
						}
						
					} else {
						System.out.println("no -out file specified");
					}
					
					if (output != null) {
					
						// loop files if necessary
						if (bufImgList.size() > 1) {
							String purePath = output.getPath().replaceAll("\\.[^./\\\\]*$", "");
							// Multi-frame inputs get one file per frame, for example out.gif
							// giving out-frame1.gif and out-frame2.gif. The suffix comes from
							// outType, so a .jpeg output becomes .jpg.
							output = new File(purePath + "-frame" + (frameIndex + 1) + "." + outType.name());
						}
						System.out.println("output file:             " + output.getPath());
						
						// only for non-animated gif: search for new filename
						if (gifAnimation == null) {
							// change the output file name if output file already exists
							int add = 1;
							String purePath = output.getPath().replaceAll("\\.[^./\\\\]*$", "");
							while(output.exists()) {
								output = new File(purePath + "-" + (add++) + "." + outType.name());
								System.out.println("file already exists ...  new file name is: " + output.getName());
							}
						}
						
						// fileName is updated to the final output name, so split slices below are
						// named after the output file, not the input.
						fileName = output.getName().replaceAll("\\.[^./\\\\]*$", "");
						// Keys are BufferedImage instances, and identity-based hashing keeps each
						// one distinct. Write order follows HashMap iteration, not insertion
						// order.
						outputImages.put(bufImg, output);
					}
					
					//----------------------------------------------------------
					// evaluate the vertical split parameter
					String cutVCmd = options.getSplitVCmd();
					if (cutVCmd != null) {
						
						System.out.print("cut vertically ...       ");
						double percent = SJITOptions.calcResizeRatio(cutVCmd, bufImg.getWidth());
						int newWidth = (int) (bufImg.getWidth() * percent / 100);
						
						if (options.getProperty(SJITOptions.BoolProperty.SplitSlices)) {

							System.out.println();
							int sliceIndex = 0;
							// A slice width of 0 from calcResizeRatio would never advance
							// startWidth. The last slice is trimmed to whatever width remains.
							for (int startWidth = 0; startWidth < bufImg.getWidth(); startWidth += newWidth) {
								
								System.out.print("slice ...                ");
								if (newWidth > bufImg.getWidth() - startWidth)
									// reduce size of last slice
									newWidth = bufImg.getWidth() - startWidth;
								BufferedImage slice = bufImg.getSubimage(startWidth, 0, newWidth, bufImg.getHeight());
								File sliceFile = new File(output == null ? input.getParentFile() : output.getParentFile(), fileName + "_" + sliceIndex + "." + outType.name());
								outputImages.put(slice, sliceFile);
								System.out.println(sliceIndex + " (" + startWidth + "-" + (startWidth + newWidth) + ") " + sliceFile.getName());
								sliceIndex++;
							}
							
						} else {
						
							BufferedImage leftImg = bufImg.getSubimage(0, 0, newWidth, bufImg.getHeight());
							// newWidth must lie within 0 to width, or getSubimage throws and the
							// whole file goes to failures.
							BufferedImage rightImg = bufImg.getSubimage(newWidth, 0, bufImg.getWidth() - newWidth, bufImg.getHeight());
							System.out.println("ok (left=" + leftImg.getWidth() + "px" + ", right=" + rightImg.getWidth() + "px)");
							File leftFile = new File(output == null ? input.getParentFile() : output.getParentFile(), fileName + "_left." + outType.name());
							File rightFile = new File(output == null ? input.getParentFile() : output.getParentFile(), fileName + "_right." + outType.name());
							 outputImages.put(leftImg, leftFile);
							 outputImages.put(rightImg, rightFile);
						}
					}
					
					//----------------------------------------------------------
					// evaluate the horizontal split parameter
					String cutHCmd = options.getSplitHCmd();
					if (cutHCmd != null) {
						
						System.out.print("cut horizontally ...     ");
						double percent = SJITOptions.calcResizeRatio(cutHCmd, bufImg.getHeight());
						int newHeight = (int) (bufImg.getHeight() * percent / 100);

						if (options.getProperty(SJITOptions.BoolProperty.SplitSlices)) {

							System.out.println();
							int sliceIndex = 0;
							// A slice height of 0 would never advance startHeight. The last slice
							// is trimmed to whatever height remains.
							for (int startHeight = 0; startHeight < bufImg.getHeight(); startHeight += newHeight) {
								
								System.out.print("slice ...                ");
								if (newHeight > bufImg.getHeight() - startHeight)
									// reduce size of last slice
									newHeight = bufImg.getHeight() - startHeight;
								BufferedImage slice = bufImg.getSubimage(0, startHeight, bufImg.getWidth(), newHeight);
								File sliceFile = new File(output == null ? input.getParentFile() : output.getParentFile(), fileName + "_" + sliceIndex + "." + outType.name());
								outputImages.put(slice, sliceFile);
								System.out.println(sliceIndex + " (" + startHeight + "-" + (startHeight + newHeight) + ") " + sliceFile.getName());
								sliceIndex++;
							}
							
						} else {
							
							BufferedImage topImg = bufImg.getSubimage(0, 0, bufImg.getWidth(), newHeight);
							// newHeight must lie within 0 to height, or getSubimage throws.
							BufferedImage bottomImg = bufImg.getSubimage(0, newHeight, bufImg.getWidth(), bufImg.getHeight()-newHeight);
							System.out.println("ok (top=" + topImg.getHeight() + "px" + ", bottom=" + bottomImg.getHeight() + "px)");
							File topFile = new File(output == null ? input.getParentFile() : output.getParentFile(), fileName + "_top." + outType.name());
							File bottomFile = new File(output == null ? input.getParentFile() : output.getParentFile(), fileName + "_bottom." + outType.name());
							outputImages.put(topImg, topFile);
							outputImages.put(bottomImg, bottomFile);
						}
					}
					
					//----------------------------------------------------------
					// remove temporary output file
					File tmpFile = new File(TMP_FILE_NAME);
					if (tmpFile.exists()) {
						System.out.print("remove temp file ...     ");
						boolean result = tmpFile.delete();
						System.out.println(result ? "ok" : "nok");
					}
					
					//----------------------------------------------------------
					// add frame sequences to one animated GIF
					for (BufferedImage img : outputImages.keySet()) {
						
						// With more than one input file and GIF output, frames go into one
						// animation instead of separate files. The file-name probing above is
						// skipped once the animation exists.
						if (inFiles.size() > 1 && outType == ImgType.gif) {
							
							if (gifAnimation == null) {
								// create a new GIF animation instance
								System.out.print("create gif animation ... ");
								// The animation is created on the first frame, from that frame's
								// output path and image type. Every later input image is appended
								// to this one writer, and the file is closed only after the loop
								// over all inputs.
								gifAnimation = new GifSequenceWriter(output, bufImg.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bufImg.getType(), options.getGifDelay(), options.getGifLoopCount());
								System.out.println("ok (" + output.getName() + ")");
							}
							
							// fill the next input frame for animated GIF in sequence
							System.out.print("attach to gif animation: ");
							gifAnimation.writeToSequence(img);
							System.out.println("ok");
							
						} else {
							
							output = outputImages.get(img);
							System.out.println("output type is:          " + outType.name());
								
							//----------------------------------------------------------
							// set the new (cropped) image width and height (for JPG only)
							if (outType.equals(ImgType.jpg)) {
								
								if (exifHandler == null)
									exifHandler = new ExifHandler(input);		// read original file
								// The EXIF size tags are updated per written image, so slices and
								// crops record their own dimensions.
								exifHandler.setImageSize(img.getWidth(), img.getHeight());
							}
	
							//----------------------------------------------------------
							// create the new iioimage
							if (options.getProperty(SJITOptions.BoolProperty.RemoveMeta)) {
								metadata = null;
							}
							// Metadata that does not match the output type is dropped rather than
							// written into another format.
							if (!checkMetadata(metadata, outType)) {
								System.out.println("cannot use the metadata: " + metadata.getClass().getSimpleName()
										+ " does not match output type " + outType.name() + "!");
								metadata = null;
							}
							boolean writeJpg = outType.equals(ImgType.jpg);
							// default output type for JPG is RGB
							if (writeJpg && img.getType() != BufferedImage.TYPE_3BYTE_BGR) {
								
								System.err.println("JPG images do not support alpha channel -> transform into TYPE_3BYTE_BGR");
								System.out.print("remove alpha channel ... ");
								img = ColorUtil.removeAlpha(img);
								System.out.println("ok (type is now: " + getType(img) + ")");
							}
							
							System.out.print("create iioimage ...      ");
							// For JPG, metadata is left out of the IIOImage and added afterwards
							// by ExifHandler.rewrite. For other types, only metadata that passed
							// checkMetadata reaches the cast, and it is an IIOMetadata there.
							IIOImage iioImg = new IIOImage(img, null, writeJpg ? null : (IIOMetadata) metadata);
							System.out.println("ok");
							
							//----------------------------------------------------------
							// find a writer for the output format and write the new file
							System.out.print("select image writer ...  ");
							Iterator<ImageWriter> writers =  ImageIO.getImageWritersBySuffix(outType.name());
							// Assumes a writer exists for the suffix; otherwise next() throws and
							// the input goes to failures.
							ImageWriter writer = writers.next();
							ImageWriteParam param = writer.getDefaultWriteParam();
							System.out.println("ok (" + writer.getClass().getCanonicalName() + ")");
							
							//----------------------------------------------------------
							// set the image compression properties (only for JPG)
							if (outType == ImgType.jpg) {
								
								if (options.getJpgQual() == -1) {
									
									param.setCompressionMode(ImageWriteParam.MODE_DEFAULT);
								} else {
									System.out.print("set the JPG quality ...  ");
									param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
									float qual = options.getJpgQual();
									// The quality option is 0 to 100, scaled to ImageIO's 0.0 to
									// 1.0, for example 85 gives 0.85.
									param.setCompressionQuality(qual / 100);
									System.out.println("ok (is " + qual + ")");
								}
	
							} else {
								
								if (options.getJpgQual() != -1)
									System.err.println("the option -jpgQuality is applicable for JPG images only!");
							}
							
							//----------------------------------------------------------
							// write the output file (for JPG: in a temp file)
							System.out.print("write iioimage ...       ");
							// A JPG is first written to TMP_FILE_NAME and then rewritten into the
							// final output with EXIF applied. This reuses the same temp path that
							// QR and plain-image creation write to, and that path was deleted only
							// just before.
							ImageOutputStream outStream = ImageIO.createImageOutputStream(writeJpg ? tmpFile : output);
							try {
								writer.setOutput(outStream);
								writer.write(null, iioImg, param);
								System.out.println("ok (" + (writeJpg ? tmpFile : output).getName() + ")");
							} finally {
								try { writer.dispose(); } catch (Exception e) {}
								try { outStream.close(); } catch (Exception e) {}
							}
							
							//----------------------------------------------------------
							// (for JPG) use the temporary output for the ExifHandler and write the final output file
							if (options.getProperty(SJITOptions.BoolProperty.RemoveMeta)) {
								metaRemoved.add(input);
								if (writeJpg)
									Files.move(tmpFile.toPath(), output.toPath());
							} else if (writeJpg) {
								if (exifHandler == null)
									exifHandler = new ExifHandler(input);		// read original file
								exifHandler.rewrite(
										tmpFile,	// apply changes to the temp output file 
										output, 
										true);
							}
							
							// add file size to statics
							totalOutputSize += output.length();
							System.out.println("output file size:        " + getHumanFileSize(output.length()));
						}
					}
				}

				//----------------------------------------------------------
				// remove input file (if requested)
				if (options.getProperty(SJITOptions.BoolProperty.RemoveInput) && backupDir == null) {
					System.out.print("remove input file ...    ");
					// The input is deleted after all of its frames are written. Not after the
					// backup move: the input is gone from its path, and the file there is the output.
					boolean result = input.delete();
					System.out.println(result ? "ok" : "nok");
				}
				
				System.out.println("------------------------------------------------------- " + (i + 1) + "/" + inFiles.size());
				
			} catch (Exception e) {
				
				System.err.println("error occurred: " + e.toString());
				failures.add(input);
			}
		}
		
		// close the GIF animation writer
		if (gifAnimation != null) {
			System.out.print("finish gif animation ... ");
			gifAnimation.close();
			System.out.println("ok");
			totalOutputSize += gifAnimation.getFile().length();
		}

		//----------------------------------------------------------
		// final statistics
		
		// print skipped files
		if (!skipped.isEmpty()) {
			
			System.out.println("");
			System.out.println(skipped.size() + " image(s) were skipped (due to if-conditions):");
			for (File f : skipped)
				System.out.print(f.getName() + " ");
			System.out.println();
		}
		
		// print files where metadata were removed
		if (!metaRemoved.isEmpty()) {
			
			System.out.println("");
			System.out.println(metaRemoved.size() + " image(s) metadata was removed:");
			for (File f : metaRemoved)
				System.out.print(f.getName() + " ");
			System.out.println();
		}
		
		// print failures
		if (!failures.isEmpty()) {
			
			System.out.println("");
			System.out.println(failures.size() + " image(s) could not be processed:");
			for (File f : failures)
				System.out.print(f.getName() + " ");
			System.out.println();
		}
		
		// time is turned into a negative elapsed value, and it is negated again when printed.
		time -= System.currentTimeMillis();
		// The output size is a percentage of the input size, for example 300 KB out of 1200 KB
		// gives 25. An empty input total gives 0 instead of dividing by zero.
		long ratio = totalInputSize == 0 ? 0 : 100 * totalOutputSize / totalInputSize;
		System.out.println();
		System.out.println("processed " + inFiles.size() + " image(s) in " + getHumanTime(-time));
		System.out.println("total input size:  " + String.format("%8s", getHumanFileSize(totalInputSize)));
		System.out.println("total output size: " + String.format("%8s", getHumanFileSize(totalOutputSize)) + " (=" + ratio + "%)");
	}
	
	
	/**
	 * Print the node tree starting with root node.
	 * @param root
	 * 		The root node.
	 */
	public static void printNode(Node root) {
		printNode(root, 0);
	}

	/**
	 * Print the node tree starting with root node and applied level (space).
	 * @param node
	 * 		The node.
	 */
	private static void printNode(Node node, int level) {

		// Each level indents by four characters. The format width includes the "<" itself.
		System.out.print(String.format("%" + (level*4+1) + "s", "<") + node.getNodeName());
		NamedNodeMap map = node.getAttributes();
		if (map != null)
			for (int i=0, length = map.getLength(); i < length; i++) {
				
				Node attr = map.item(i);
				System.out.print(" " + attr.getNodeName() + "=\"" + attr.getNodeValue() + "\"");
			}

		Node child = node.getFirstChild();
		// A node with no children is printed as a self-closing tag.
		if (child == null) {
			System.out.println("/>");
			return;
		} else {
			System.out.println(">");
		}

		while (child != null) {
			printNode(child, level + 1);
			child = child.getNextSibling();
		}
		System.out.println(String.format("%" + (level*4+2) + "s", "</") + node.getNodeName() + ">");
	}
	
	/**
	 * Check for not compatible metadata and output image type.
	 * @param metadata
	 * 		The metadata.
	 * @param outType
	 * 		The output image type.
	 * @return
	 * 		<code>True</code> - if ok<br>
	 * 		<code>False</code> - if metadata could not be used
	 */
	private static boolean checkMetadata(Object metadata, ImgType outType) {

		// Having no metadata always counts as compatible.
		if (metadata == null)
			return true;
		
		// Metadata is kept only when its class matches the output format. Conversion between
		// formats always drops it.
		if (
				// png -> png
				(metadata instanceof PNGMetadata && outType.equals(ImgType.png)) ||
				
				// jpg -> jpg (javax.imageio.jpeg)
				(metadata instanceof JPEGMetadata && outType.equals(ImgType.jpg)) ||
				
				// jpg -> jpg (org.apache.sanselan.formats.tiff -> exif)
				(metadata instanceof TiffOutputSet && outType.equals(ImgType.jpg)) ||
				
				// gif -> gif
				(metadata instanceof GIFImageMetadata && outType.equals(ImgType.gif)) ||
				
				// bmp -> bmp
				(metadata instanceof BMPMetadata && outType.equals(ImgType.bmp))
				
		)
			return true;
		
		return false;
	}
	
}
