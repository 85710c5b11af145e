/*
 * Reads TIFF and PNM-family files through Sanselan. init stores the file, guesses its format and
 * sets the image type, or fails for any other format. read decodes all frames once and caches
 * them. Metadata is fetched again on each call. Sanselan's ImageReadException is rewrapped as
 * IOException, keeping the cause.
 */
package de.mellatec.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.ImageFormat;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;

/**
 * Reads TIF and PNM (pgm, pbm, ppm) files with Apache Sanselan.
 */
public class SanselanReader implements ImgReader {

	private File file = null;
	private SJIT.ImgType type = null;
	private List<BufferedImage> images = null;

	@Override
	public void init(File file) throws IOException {

		this.file = file;
		try {
			ImageFormat format = Sanselan.guessFormat(file);
			if (format.equals(ImageFormat.IMAGE_FORMAT_TIFF)) {
				type = SJIT.ImgType.tif;
			} else if (format.equals(ImageFormat.IMAGE_FORMAT_PBM) || format.equals(ImageFormat.IMAGE_FORMAT_PGM)
					|| format.equals(ImageFormat.IMAGE_FORMAT_PPM) || format.equals(ImageFormat.IMAGE_FORMAT_PNM)) {
				type = SJIT.ImgType.pnm;
			} else {
				throw new IOException("not a TIF/PNM file: " + file.getName());
			}
		} catch (ImageReadException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public List<BufferedImage> read() throws IOException {

		if (images == null) {
			List<BufferedImage> frames = new ArrayList<>();
			try {
				// Frames arrive as untyped objects and are cast one by one. The cache is set only
				// after all frames succeed, so a failed read leaves it null and a later call tries
				// again.
				for (Object img : Sanselan.getAllBufferedImages(file))
					frames.add((BufferedImage) img);
			} catch (ImageReadException e) {
				throw new IOException(e.getMessage(), e);
			}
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

		try {
			return Sanselan.getMetadata(file);
		} catch (ImageReadException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
