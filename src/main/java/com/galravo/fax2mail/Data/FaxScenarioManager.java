/*
 * Keeps fax scenarios in an in-memory map that mirrors one JSON file per scenario in the storage
 * directory. The map is filled from disk when the object is built. After that, the public add and
 * remove calls change a file first and then the map. Every map key is the absolute path that
 * composeFileScenario builds from a name. This is why adding, removing and the name-availability
 * check all agree on whether "office" and "office.fs" are the same scenario.
 */
package com.galravo.fax2mail.Data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.galravo.utils.FileUtils;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class FaxScenarioManager extends AbstractStorage {
	public static final String FILE_EXTENSION = "fs";
	private HashMap<String, FaxScenario> mRecordList = new HashMap<String, FaxScenario>();

	public FaxScenarioManager(File rootDir) throws IOException {
		super(rootDir);

		// The map is filled here, so each public method sees the scenarios already on disk without
		// needing a separate load call.
		loadFromFiles();
	}

	/**
	 * Returns null for a null or empty name. A name already ending in ".fs" is used as given; any
	 * other gets ".fs" appended, so "office" becomes "office.fs".
	 */
	private File composeFileScenario(String fileName) {
		if (TextUtils.isEmpty(fileName))
			return null;
		
		if (!fileName.endsWith("."+FILE_EXTENSION))
			fileName += ("."+FILE_EXTENSION);
		return new File(mStorageDir, fileName);
	}
	
	public boolean addRecord(String fileName, FaxScenario scenario) {
		return addRecord(composeFileScenario(fileName), scenario, false);
	}

	/**
	 * Loading passes skipFileStore as true so that files just read are not written again. When the
	 * name was null or empty, the file is null, so the FileWriter fails and the method returns
	 * false.
	 */
	private boolean addRecord(File file, FaxScenario scenario, boolean skipFileStore) {
		FileWriter fw = null;
		try {
			if (!skipFileStore) {
				fw = new FileWriter(file);
				Gson gson = new Gson();
				fw.write(gson.toJson(scenario));
			}
			// The put only runs after the write succeeds, so a failed write leaves the map
			// unchanged. Adding a name that already exists replaces both the file contents and the
			// map entry.
			mRecordList.put(file.getAbsolutePath(), scenario);
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Unable to store a fax record", e);
			return false;
		} finally {
			if (fw != null)
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return true;
	}

	public boolean removeRecord(String fileName) {
		File file = composeFileScenario(fileName);
		// Deleting a file that does not exist returns false, so the map is left alone and the
		// caller gets false.
		boolean deleted = file.delete();
		// records are keyed by the absolute path of their file
		if (deleted)
			mRecordList.remove(file.getAbsolutePath());
		return deleted;
	}
	
	public void clear() {
		FileUtils.deleteDirectory(mStorageDir);
		mRecordList.clear();
	}
	
	private void loadFromFiles() {
		File[] files = mStorageDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Files are selected by suffix alone; a file named "x.fs" is loaded whatever its
				// contents.
				return file.getName().endsWith("."+FILE_EXTENSION);
			}
		});

		FileReader reader = null;
		for (File file : files) {
			try {
				Gson gson = new Gson();
				reader = new FileReader(file);
				// A file that fails to open or parse is logged and skipped, and loading goes on
				// with the next file.
				addRecord(file, gson.fromJson(reader, FaxScenario.class), true);
			} catch (Exception e) {
				VayoLog.log(Level.WARNING, "Unable to put a faxRecord: " + file);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The returned set is a live view of the map, so later adds and removes show up in it. Its
	 * keys are absolute file paths, not the bare names callers pass in.
	 */
	public Set<Map.Entry<String, FaxScenario>> getFaxRecordsSet() {
		return mRecordList.entrySet();
	}
	
	public boolean isScenarioFileNameAvailable(String scenarioName) {
		// A null or empty name maps to no file, so it is never available.
		if (TextUtils.isEmpty(scenarioName))
			return false;
		// The name goes through the same composition as addRecord, so "office" and "office.fs"
		// both match a stored "…/office.fs" key.
		String candidate = composeFileScenario(scenarioName).getAbsolutePath();
		for (String key : mRecordList.keySet()) {
			if (candidate.equals(key))
				return false;
		}
		return true;
	}
}
