package com.welrania.utils.data;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports the read position in the raw (possibly compressed) file of each file opened through
 * {@link IOUtils#getBufferedReader(String, FilePositionReporter)}: every interval while the file
 * is open, from a daemon timer thread, and once more when it is closed (with isOpen false).
 */
public class FilePositionReporter {

	@FunctionalInterface
	public interface FilePositionObserver {
		void update(long position, long fileLength, boolean isOpen);
	}

	private final long intervalMillis;
	private final List<FilePositionObserver> observers = new CopyOnWriteArrayList<>();

	public FilePositionReporter(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public void addObserver(FilePositionObserver observer) {
		this.observers.add(observer);
	}

	/**
	 * Wraps the raw file stream; the returned stream counts the bytes read from it.
	 */
	InputStream watch(InputStream raw, long fileLength) {
		return new WatchedStream(raw, fileLength);
	}

	private class WatchedStream extends FilterInputStream {

		private final long fileLength;
		private final Timer timer = new Timer("FilePositionReporter", true);
		private volatile long position = 0;
		private boolean open = true;

		WatchedStream(InputStream in, long fileLength) {
			super(in);
			this.fileLength = fileLength;
			this.timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					report();
				}
			}, intervalMillis, intervalMillis);
		}

		private synchronized void report() {
			if (this.open)
				notifyObservers();
		}

		private void notifyObservers() {
			for (FilePositionObserver observer : observers)
				observer.update(this.position, this.fileLength, this.open);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0)
				this.position++;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0)
				this.position += n;
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = super.skip(n);
			this.position += skipped;
			return skipped;
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				synchronized (this) {
					if (this.open) {
						this.open = false;
						this.timer.cancel();
						notifyObservers();
					}
				}
			}
		}
	}
}
