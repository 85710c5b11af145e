/*
 * Renders an SVG file into one ARGB image with a Batik transcoder on the first read, then returns
 * the cached one-element list. init only stores the file, and there is never any metadata.
 */
package de.mellatec.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * Renders an SVG file at its own size with Batik.
 */
public class SvgReader implements ImgReader {

	private File file = null;
	private List<BufferedImage> images = null;

	@Override
	public void init(File file) throws IOException {

		this.file = file;
	}

	@Override
	public List<BufferedImage> read() throws IOException {

		if (images == null) {
			// The one-slot array lets the anonymous transcoder pass its rendered image out,
			// because a local variable it captures must be effectively final.
			BufferedImage[] rendered = new BufferedImage[1];
			ImageTranscoder transcoder = new ImageTranscoder() {

				@Override
				public BufferedImage createImage(int width, int height) {
					return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				}

				@Override
				public void writeImage(BufferedImage img, TranscoderOutput output) {
					rendered[0] = img;
				}
			};
			try {
				// The output argument is null because writeImage ignores it and puts the image
				// into the slot instead.
				transcoder.transcode(new TranscoderInput(file.toURI().toString()), null);
			} catch (TranscoderException e) {
				throw new IOException("cannot render SVG: " + e.getMessage(), e);
			}
			images = Collections.singletonList(rendered[0]);
		}
		return images;
	}

	@Override
	public SJIT.ImgType getImgType() {

		return SJIT.ImgType.svg;
	}

	@Override
	public Object getImageMetadata() {

		return null;
	}
}
