package com.welbenex.etp.transaction.tn3270.mfs;

import com.welbenex.etp.transaction.tn3270.exception.FormatNotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The screen formats of the server, found by the name of their output message: those read from
 * the MFS folders, the built-in ones (format classes of their own, which MFS sources never
 * replace) and the formats built at run time from the transaction platform's maps. While the
 * folders are monitored, a changed MFS source is read again.
 */
public class FormatStore {

	private static final Logger LOG = Logger.getLogger(FormatStore.class.getName());

	private final List<String> mfsPaths;
	/**
	 * Replaced as a whole by reload on the monitor thread; volatile so readers see either the old
	 * or the new complete map.
	 */
	private volatile Map<String, Format[]> formats;
	private final Map<String, Format> currentStore = new ConcurrentHashMap<String, Format>();
	private WatchService watcher;

	public FormatStore(List<String> mfsPaths, Map<String, Format[]> formats) {
		this.mfsPaths = mfsPaths;
		this.formats = formats;
	}

	/**
	 * A copy, for one session, of the format that holds the output message.
	 */
	public Format getFormatByOutputMsg(String msgName) throws FormatNotFoundException {
		// MFS and built-in formats are looked up first; only the first format of an entry is used.
		Format[] found = formats.get(msgName);
		if (found != null && found.length > 0) {
			return found[0].copy();
		}
		// With several run-time matches, the one met first in the map's unordered iteration is
		// taken.
		for (Format format : currentStore.values()) {
			if (format.getOutputMsg(msgName) != null) {
				return format.copy();
			}
		}
		throw new FormatNotFoundException("no format with output message " + msgName);
	}

	public void addFormatToCurrentStore(String name, Format format) {
		currentStore.put(name, format);
	}

	void reload() {
		Map<String, Format[]> read = MFSUtil.readMFSDescriptions(mfsPaths);
		Map<String, Format[]> merged = new HashMap<String, Format[]>(read);
		for (Map.Entry<String, Format[]> entry : formats.entrySet()) {
			// Built-in formats are subclasses of Format and win over the folders. Plain Format
			// entries come only from the new read, so a source deleted, or left out for errors,
			// loses its formats.
			if (entry.getValue().length > 0 && entry.getValue()[0].getClass() != Format.class) {
				merged.put(entry.getKey(), entry.getValue());
			}
		}
		formats = merged;
		LOG.log(Level.INFO, "MFS formats read again: {0}", merged.keySet());
	}

	public synchronized void startMfsFolderMonitoring() {
		// Started once; a second call while monitoring does nothing.
		if (watcher != null) {
			return;
		}
		try {
			watcher = FileSystems.getDefault().newWatchService();
			for (String path : mfsPaths) {
				File dir = new File(path);
				// Only existing folders are watched; a path naming a single file is not.
				if (dir.isDirectory()) {
					dir.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
							StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
				}
			}
		} catch (IOException e) {
			LOG.log(Level.WARNING, "MFS folders can't be monitored", e);
			return;
		}
		final WatchService service = watcher;
		Thread thread = new Thread("MFS-Monitor") {
			@Override
			public void run() {
				try {
					while (true) {
						WatchKey key = service.take();
						// several events of one change (a save writes and renames) give one reload
						Thread.sleep(200);
						// The events are only drained, since any change reloads every folder;
						// without reset the key gets no further events.
						key.pollEvents();
						key.reset();
						reload();
					}
				} catch (InterruptedException | ClosedWatchServiceException e) {
					// monitoring stopped
				}
			}
		};
		// Daemon, so the monitor never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stopMfsFolderMonitoring() {
		if (watcher != null) {
			try {
				// Closing makes take() throw ClosedWatchServiceException, which ends the monitor
				// thread.
				watcher.close();
			} catch (IOException e) {
				LOG.log(Level.FINE, "closing the MFS monitor", e);
			}
			// Cleared so monitoring can be started again.
			watcher = null;
		}
	}
}
