/*
 * Moves content bytes between a caller-supplied stream or a file created under a download
 * directory, and counts the bytes that pass. open picks the destination. A given stream wins;
 * otherwise the file named by fileName is resolved inside downloadDir. write and read both add to
 * byteCount, and close releases only the streams this object opened itself unless forced.
 */
package LorroBex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ContentTransfer extends ByteSink {
	String label = "";
	String mimeType = "";
	OutputStream output = null;
	boolean isOutputFile = false;
	InputStream input = null;
	boolean isInputFile = false;
	long byteCount = 0L;
	String fileName = "";
	String contentId = "";
	int offset = 0;
	int blockSize = 0;
	boolean closed = false;
	
	ContentTransfer(int blockSize) {
		this.blockSize = blockSize;
	}
	
	/**
	 * If output is null and either downloadDir or fileName is empty, the output field is left
	 * unchanged, so write then only counts bytes.
	 */
	public void open(String downloadDir, OutputStream output, boolean overwrite) throws CryptoException {
		if (output != null) {
			this.isOutputFile = false;
			this.output = output;
		} else if (downloadDir != null && downloadDir.length() > 0 && fileName != null && fileName.length() > 0) {
			this.isOutputFile = true;
			
			// The trailing slash makes the plain string concatenation in resolveInside put
			// fileName inside the directory rather than glue it onto the last segment.
			if (!downloadDir.endsWith("/")) {
				downloadDir += "/";
			}
			
			File file;
			try {
				file = resolveInside(downloadDir, fileName);
			} catch(IOException ioe) {
				throw new CryptoException(ioe);
			}
			
			// The existence check runs before the stream is created, because creating a
			// FileOutputStream would truncate the existing file.
			if (!overwrite) {
				if (file.exists()) {
					throw new CryptoException(613, "LocalFile exists and Overwrite is set to False.");
				}
			}

			try {					
				this.output = new BufferedOutputStream(new FileOutputStream(file));
			} catch(IOException ioe) {
				throw new CryptoException(ioe);
			}
		}
	}
	
	/**
	 * Both paths are canonicalised, and a separator is appended to the base so that "/dl" cannot
	 * match "/dl2/x". Example: dir "/dl/" with name "../x" resolves to "/x", which fails the
	 * prefix test; the resulting IOException is wrapped by open into a CryptoException.
	 */
	private static File resolveInside(String dir, String name) throws IOException {
		String basePath = new File(dir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		File target = new File(dir + name).getCanonicalFile();
		if (!target.getPath().startsWith(basePath)) {
			throw new IOException("File name resolves outside the download directory: " + name);
		}
		return target;
	}

	public void write(byte[] buf) throws IOException {
		if (buf != null && buf.length > 0) {
			this.byteCount = this.byteCount + buf.length;
			if (this.output != null) {
				this.output.write(buf);
			}
		}
	}
	
	public int read(byte[] buf) throws IOException {
		int len = this.input.read(buf);
		if (len > 0) {
			this.byteCount = this.byteCount + len;
		}
		return len;
	}

	/**
	 * A caller-supplied stream is closed only when force is true, since the caller still owns it;
	 * streams this object opened are always closed.
	 */
	public void close(boolean force) throws IOException {
		if (this.output != null && (this.isOutputFile || force)) {
			this.output.close();
		}
		if (this.input != null && (this.isInputFile || force)) {
			this.input.close();
		}
	}
	
	public void closeQuietly(boolean force) {
		try {
			this.close(force);
		} catch(IOException ioe) {
		}
	}
	
	public int getByteCount() {
		return toInt(this.byteCount);
	}
}
