package de.mellatec.image;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes images as the frames of one animated GIF file (with the javax.imageio GIF writer).
 */
public class GifSequenceWriter {

	private final File file;
	private final ImageOutputStream stream;
	private final ImageWriter writer;
	private final IIOMetadata metadata;

	/**
	 * Open the GIF file for writing.
	 *
	 * @param output
	 * 		The GIF file
	 * @param imageType
	 * 		The BufferedImage type of the frames
	 * @param delay
	 * 		The time each frame is shown, in milliseconds
	 * @param loopCount
	 * 		The number of repetitions, 0 means endless
	 * @throws IOException
	 * 		If the file cannot be opened
	 */
	public GifSequenceWriter(File output, int imageType, int delay, short loopCount) throws IOException {

		file = output;
		// Takes the first GIF writer that ImageIO registers. next() throws NoSuchElementException
		// if there is none, so the constructor fails before any file is opened.
		writer = ImageIO.getImageWritersBySuffix("gif").next();
		// One metadata object is built for the given frame type and then reused for every frame.
		// All frames therefore share the same delay, disposal and loop settings.
		metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(imageType), null);
		String format = metadata.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);

		// The delay is truncated to hundredths of a second. For example, 250 ms gives 25 and 105
		// ms gives 10; anything under 10 ms gives 0.
		IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
		control.setAttribute("disposalMethod", "none");
		control.setAttribute("userInputFlag", "FALSE");
		control.setAttribute("transparentColorFlag", "FALSE");
		// a GIF stores the delay in hundredths of a second
		control.setAttribute("delayTime", Integer.toString(delay / 10));
		// This index has no effect while transparentColorFlag is FALSE.
		control.setAttribute("transparentColorIndex", "0");
		root.appendChild(control);

		IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
		// Example of the loop bytes below: a loop count of 300 is written as 44 and then 1.
		IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
		loop.setAttribute("applicationID", "NETSCAPE");
		loop.setAttribute("authenticationCode", "2.0");
		// sub-block 1, then the loop count as unsigned short, little-endian
		loop.setUserObject(new byte[] { 1, (byte) loopCount, (byte) (loopCount >> 8) });
		extensions.appendChild(loop);
		root.appendChild(extensions);
		// The appended nodes take effect only through this merge back into the metadata, under the
		// same native format name that getAsTree used.
		metadata.mergeTree(format, root);

		stream = ImageIO.createImageOutputStream(output);
		writer.setOutput(stream);
		// The output must be set before prepareWriteSequence. Null stream metadata leaves the
		// writer's defaults in place.
		writer.prepareWriteSequence(null);
	}

	/**
	 * Append a frame.
	 *
	 * @param img
	 * 		The frame
	 * @throws IOException
	 * 		If the frame cannot be written
	 */
	public void writeToSequence(RenderedImage img) throws IOException {

		// Each frame carries the shared metadata from the constructor.
		writer.writeToSequence(new IIOImage(img, null, metadata), null);
	}

	/**
	 * End the sequence and close the file.
	 *
	 * @throws IOException
	 * 		If the file cannot be closed
	 */
	public void close() throws IOException {

		// The sequence is ended before the stream closes, so the GIF trailer reaches the file. The
		// writer is disposed last.
		writer.endWriteSequence();
		stream.close();
		writer.dispose();
	}

	/**
	 * @return
	 * 		The GIF file
	 */
	public File getFile() {

		return file;
	}
}
