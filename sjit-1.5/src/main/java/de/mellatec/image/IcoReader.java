/*
 * Decodes every image in an ICO file with image4j. init only stores the file; the first read
 * decodes it and caches the list for later calls.
 */
package de.mellatec.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import net.sf.image4j.codec.ico.ICODecoder;

/**
 * Reads all images of an ICO file with image4j.
 */
public class IcoReader implements ImgReader {

	private File file = null;
	private List<BufferedImage> images = null;

	@Override
	public void init(File file) throws IOException {

		this.file = file;
	}

	@Override
	public List<BufferedImage> read() throws IOException {

		// An empty decode result is rejected, so callers never get an empty list.
		if (images == null) {
			List<BufferedImage> icons = ICODecoder.read(file);
			if (icons.isEmpty())
				throw new IOException("no image in " + file.getName());
			images = icons;
		}
		return images;
	}

	@Override
	public SJIT.ImgType getImgType() {

		return SJIT.ImgType.ico;
	}

	@Override
	public Object getImageMetadata() {

		return null;
	}
}
