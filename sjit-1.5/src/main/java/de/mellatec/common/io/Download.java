package de.mellatec.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file from an http(s) URL on its own thread, into the system temp directory under
 * the last part of the URL path (so the file extension is kept).
 */
public class Download implements Runnable {

	/** The state of a download. */
	public enum Status {
		DOWNLOADING,
		COMPLETE,
		ERROR;
	}

	private final URL url;
	private final File file;
	/**
	 * These fields are written by the download thread and read by the caller's thread. Only the
	 * download thread writes size, so volatile suffices for += there.
	 */
	private volatile Status status = Status.DOWNLOADING;
	private volatile long contentLength = -1;
	private volatile long size = 0;

	/**
	 * Start the download.
	 *
	 * @param url
	 * 		The URL
	 */
	public Download(URL url) {

		this.url = url;
		// The name is the part after the last '/', e.g. /files/a.zip gives a.zip; an empty path or
		// one ending in '/' gives "download". A file of that name in the temp directory is
		// overwritten.
		String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
		file = new File(System.getProperty("java.io.tmpdir"), name.isEmpty() ? "download" : name);
		// The thread starts last, so run sees url and file already set.
		new Thread(this).start();
	}

	@Override
	public void run() {

		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Any status other than 200 counts as an error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP status " + connection.getResponseCode());
			// This is -1 when the server sends no length; progress then stays 0.
			contentLength = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
					size += n;
				}
			}
			status = Status.COMPLETE;
		} catch (IOException e) {
			System.err.println("download failed: " + e.toString());
			// A partly written file is deleted on failure.
			file.delete();
			status = Status.ERROR;
		}
	}

	/**
	 * @return
	 * 		The percentage of the content length received (0 while it is unknown)
	 */
	public int getProgress() {

		// Long arithmetic rounding down, e.g. 2,500 of 10,000 bytes gives 25.
		return contentLength > 0 ? (int) (100 * size / contentLength) : 0;
	}

	/**
	 * @return
	 * 		The state of the download
	 */
	public Status getStatus() {

		return status;
	}

	/**
	 * @return
	 * 		The number of bytes received
	 */
	public long getSize() {

		return size;
	}

	/**
	 * @return
	 * 		The path of the downloaded file
	 */
	public String getDownloadedFile() {

		return file.getPath();
	}
}
