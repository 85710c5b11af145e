package de.mellatec.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Reads an image file into buffered images, one per frame. SJIT tries the readers one after
 * another and takes the first whose init and read succeed.
 */
public interface ImgReader {

	/**
	 * Open the image file.
	 *
	 * @param file
	 * 		The image file
	 * @throws IOException
	 * 		If this reader cannot read the file
	 */
	void init(File file) throws IOException;

	/**
	 * Read all frames of the image. The file is read once; later calls return the same list.
	 *
	 * @return
	 * 		The frames
	 * @throws IOException
	 * 		If the image cannot be read
	 */
	List<BufferedImage> read() throws IOException;

	/**
	 * @return
	 * 		The type of the image that was read
	 */
	SJIT.ImgType getImgType();

	/**
	 * @return
	 * 		The metadata of the (first) image, or <code>null</code> if there is none
	 * @throws IOException
	 * 		If the metadata cannot be read
	 */
	Object getImageMetadata() throws IOException;

	/**
	 * @return
	 * 		The name of this reader
	 */
	default String getClassName() {
		// The simple class name, for example IcoReader, is what SJIT prints after it picks a
		// reader. Implementations do not need to override this.
		return getClass().getSimpleName();
	}

	/**
	 * Release the file.
	 *
	 * @throws IOException
	 * 		If the file cannot be closed
	 */
	default void close() throws IOException {}
}
