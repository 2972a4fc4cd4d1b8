/*
 * Gives storage classes a folder that exists whenever construction succeeds.
 */
package com.galravo.fax2mail.Data;

import java.io.File;
import java.io.IOException;

/**
 * Base of the lists kept as files in one folder; the folder is created if missing.
 */
public abstract class AbstractStorage {
	protected final File mStorageDir;

	public AbstractStorage(File storageDir) throws IOException {
		// An existing folder skips mkdirs; otherwise a failing mkdirs, for example when a plain
		// file already has that path, throws.
		if (!storageDir.isDirectory() && !storageDir.mkdirs())
			throw new IOException("Unable to create storage folder: " + storageDir);
		mStorageDir = storageDir;
	}
}
