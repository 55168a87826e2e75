package com.welrania.utils.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import com.github.luben.zstd.ZstdInputStream;
import com.github.luben.zstd.ZstdOutputStream;

/**
 * Opens files for reading and writing. The compression is chosen by the file suffix, ignoring
 * case: ".gz" (gzip), ".bz2" (bzip2), ".zst" (zstandard); any other file is plain.
 */
public class IOUtils {

	public static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;
	public static final Charset CHARSET_WINDOWS_ISO88591 = StandardCharsets.ISO_8859_1;
	public static final String NATIVE_NEWLINE = System.lineSeparator();

	/**
	 * Opens a UTF-8 text file. If reporterOrNull is given, it reports the position in the raw
	 * file while the reader is open.
	 */
	public static BufferedReader getBufferedReader(String filename, FilePositionReporter reporterOrNull) throws IOException {
		File file = new File(filename);
		InputStream raw = new FileInputStream(file);
		if (reporterOrNull != null)
			raw = reporterOrNull.watch(raw, file.length());
		return new BufferedReader(new InputStreamReader(decompress(filename, raw), CHARSET_UTF8));
	}

	public static InputStream getBufferedInputStream(String filename) throws IOException {
		return new BufferedInputStream(decompress(filename, new FileInputStream(filename)));
	}

	public static BufferedWriter getBufferedWriter(String filename) throws IOException {
		return getBufferedWriter(filename, CHARSET_UTF8);
	}

	public static BufferedWriter getBufferedWriter(File file, Charset charset) throws IOException {
		return getBufferedWriter(file.getPath(), charset);
	}

	/**
	 * Creates or overwrites the file.
	 */
	public static BufferedWriter getBufferedWriter(String filename, Charset charset) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
		String lc = filename.toLowerCase(Locale.ROOT);
		if (lc.endsWith(".gz"))
			out = new GZIPOutputStream(out);
		else if (lc.endsWith(".bz2"))
			out = new BZip2CompressorOutputStream(out);
		else if (lc.endsWith(".zst"))
			out = new ZstdOutputStream(out);
		return new BufferedWriter(new OutputStreamWriter(out, charset));
	}

	private static InputStream decompress(String filename, InputStream raw) throws IOException {
		String lc = filename.toLowerCase(Locale.ROOT);
		InputStream in = new BufferedInputStream(raw);
		try {
			if (lc.endsWith(".gz"))
				return new GZIPInputStream(in);
			if (lc.endsWith(".bz2"))
				return new BZip2CompressorInputStream(in, true);
			if (lc.endsWith(".zst"))
				return new ZstdInputStream(in);
			return in;
		} catch (IOException | RuntimeException e) {
			// e.g. a .gz file without a gzip header
			in.close();
			throw e;
		}
	}
}
