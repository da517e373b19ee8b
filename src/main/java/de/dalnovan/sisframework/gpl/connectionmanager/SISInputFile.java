package de.dalnovan.sisframework.gpl.connectionmanager;

import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class SISInputFile extends SISFile
{

	private final static String TAG = SISInputFile.class.getSimpleName();

	/**
	 * Reference to File instance
	 */
	private File mFile;

	/**
	 * SISInputFile constructor limited to the library
	 *
	 * @param databaseFileInfo
	 *            Database information about the file
	 * @param localStorageRootDir
	 *            Directory in which the file is stored under its hash
	 */
	private SISInputFile(SISDatabaseFileInfo databaseFileInfo, File localStorageRootDir)
	{
		super(databaseFileInfo);
		// The file on disk is named by its hash, not by its URL.
		mFile = new File(localStorageRootDir, databaseFileInfo.getHash());
		SISLog.v(TAG, mFile.getAbsolutePath());
		// A missing file overrides whatever status came from the database. An existing file keeps
		// that status.
		if (!fileExists())
		{
			setFileStatus(SISFileStatus.NOT_EXISTS);
		}
	}

	protected boolean fileExists()
	{
		return mFile.exists();
	}

	private InputStream getOppenedStream()
	{
		InputStream result = null;
		switch (getFileStatus())
		{
		// Only READY files are opened. If opening fails, the status drops to NOT_EXISTS, so later
		// calls return null without retrying.
		case READY:
			try
			{
				result = new FileInputStream(mFile);
			}
			catch (FileNotFoundException e)
			{
				SISLog.e(TAG, e);
				setFileStatus(SISFileStatus.NOT_EXISTS);
			}
			break;
		default:
			break;
		}
		return result;
	}

	public static SISInputFile fromSISDatabaseFileInfo(SISDatabaseFileInfo databaseFileInfo, File localStorageRootDir)
	{
		return new SISInputFile(databaseFileInfo, localStorageRootDir);
	}

	/**
	 * Opens a FileInputStream to the file that this instance is pointing at
	 * 
	 * @return input stream or null, if the file is not ready or could not be opened
	 */
	public InputStream getInputStream()
	{
		InputStream result = getOppenedStream();
		return result;
	}

	/**
	 * copy constructor
	 * 
	 * @param inputFile
	 *            file to copy
	 */
	public SISInputFile(SISInputFile inputFile)
	{
		super(inputFile);
		mFile = inputFile.mFile.getAbsoluteFile();
		// Existence is checked again, because the file may have gone since the source instance was
		// made.
		if (!fileExists())
		{
			setFileStatus(SISFileStatus.NOT_EXISTS);
		}
	}

}
