/*
 * Adapts javax.imageio to ImgReader. init opens a stream on the file, takes the first reader
 * ImageIO finds for its content and maps that reader's format name to an SJIT.ImgType. read
 * decodes all frames once and caches the list. getImageMetadata returns the metadata of frame 0.
 * init must be called before the other methods.
 */
package de.mellatec.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads every image format that javax.imageio reads (JPG, PNG, GIF, BMP, TIF), all frames of an
 * animated GIF included.
 */
public class DefaultReader implements ImgReader {

	private ImageInputStream stream = null;
	private ImageReader reader = null;
	private SJIT.ImgType type = null;
	private List<BufferedImage> images = null;

	@Override
	public void init(File file) throws IOException {

		stream = ImageIO.createImageInputStream(file);
		Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
		if (!readers.hasNext()) {
			// Releases the stream opened above before failing.
			close();
			throw new IOException("no ImageIO reader for " + file.getName());
		}
		reader = readers.next();
		reader.setInput(stream);
		String format = reader.getFormatName().toLowerCase();
		// Reader names such as "jpeg" and "tiff" are shortened to match the constant names; a name
		// without a matching constant makes valueOf throw IllegalArgumentException.
		type = SJIT.ImgType.valueOf(format.replace("jpeg", "jpg").replace("tiff", "tif"));
	}

	@Override
	public List<BufferedImage> read() throws IOException {

		if (images == null) {
			List<BufferedImage> frames = new ArrayList<>();
			// getNumImages(true) scans the whole stream to count the frames, for example every
			// frame of an animated GIF.
			int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++)
				frames.add(reader.read(i));
			images = frames;
		}
		return images;
	}

	@Override
	public SJIT.ImgType getImgType() {

		return type;
	}

	@Override
	public Object getImageMetadata() throws IOException {

		return reader.getImageMetadata(0);
	}

	@Override
	public void close() throws IOException {

		if (reader != null)
			reader.dispose();
		if (stream != null)
			stream.close();
	}
}
