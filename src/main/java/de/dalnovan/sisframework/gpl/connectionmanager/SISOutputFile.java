/*
 * Represents a download target file, named after the file info's hash, inside a given directory.
 * It hands out a new output stream only while the inherited status is DOWNLOADING.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class SISOutputFile extends SISFile {

	private static final String TAG = "SISOutputFile";
	private File mFile;
	
	private SISOutputFile(SISDatabaseFileInfo dbfileinfo, File dir) {
		super(dbfileinfo);
		mFile = new File(dir, dbfileinfo.getHash());
		SISLog.v(TAG, mFile.getAbsolutePath());
	}
	
	@Override
	protected boolean fileExists() {
		return mFile.exists();
	}
	
	/**
	 * Any other status yields null. If the file cannot be opened, the status becomes ERROR and
	 * null is returned. The returned FileOutputStream overwrites an existing file, and the caller
	 * must close it.
	 */
	private OutputStream getOppenedStream() {
		SISFileStatus status = getFileStatus();
		switch (status) {
		case DOWNLOADING :
			try {
				return new FileOutputStream(mFile);
			} catch (FileNotFoundException e) {
				SISLog.e(TAG, e);
				setFileStatus(SISFileStatus.ERROR);
			}
			break;
		default : 
			return null;
		}
		return null;
	}
	
	public static SISOutputFile fromSISDatabaseFileInfo(SISDatabaseFileInfo dbfileinfo, File dir) {
		return new SISOutputFile(dbfileinfo, dir);
	}
	
	public OutputStream getOutputStream() {
		return getOppenedStream();
	}
}
