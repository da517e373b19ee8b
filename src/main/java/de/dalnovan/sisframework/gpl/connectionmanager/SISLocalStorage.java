package de.dalnovan.sisframework.gpl.connectionmanager;

import android.content.Context;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * It is a class which represents the local files storage. It uses internal application storage which means that the files are accessible only in the context
 * in which they were created. It stores data type files, the ETag and last-modified values, and keeps incremental data types in a database.
 *
 */
public class SISLocalStorage
{
	private Context mAppContext;
	private LibraryInterface mLibraryInterface;
	private File mRootDir;

	private static final String DIR_NAME = SISLocalStorage.class.getSimpleName();
	private static final boolean REMOVE_INCREMENTAL_AFTER_READ = true;

	private static final String DATA_TYPE_DIR = "data_type";
	private static final String ETAG_FILE = "ETAG";
	private static final String LAST_MODIFIED_FILE = "LAST_MODIFIED";
	/**
	 * These are static, so getEtagFile and getLastModifiedFile return the files of the most
	 * recently constructed instance, and null before any instance exists.
	 */
	private static File mEtagFile;
	private static File mLastModifiedFile;
	private File mDataTypeDir;
	/**
	 * Data types in this list are also written to the database on update and drained from it on
	 * read.
	 */
	private List<String> mIncrementalDataTypes = new ArrayList<String>(Arrays.asList("broadcastMessages", "locbasedMessages", "map", "dynamicPois"));

	/**
	 * Create SISLocalStorage instance and initialize root directory and etag file
	 */
	public SISLocalStorage(LibraryInterface libraryInterface, Context appContext)
	{
		mAppContext = appContext;
		mLibraryInterface = libraryInterface;
		// Files live in app-private storage under a directory named after this class.
		mRootDir = mAppContext.getDir(DIR_NAME, Context.MODE_PRIVATE);
		mEtagFile = new File(mRootDir, ETAG_FILE);
		mLastModifiedFile = new File(mRootDir, LAST_MODIFIED_FILE);
		mDataTypeDir = new File(mRootDir, DATA_TYPE_DIR);
		mDataTypeDir.mkdirs();
		SISLocalStorageDBHelper.vacuum(mAppContext);
	}

	/**
	 * Checks if local storage has any data
	 * 
	 * @return true if available local data, false otherwise
	 */
	public synchronized boolean hasData()
	{
		// Data counts as present only if the ETAG file, the data type directory and at least one
		// entry in that directory all exist.
		boolean result = mEtagFile.exists();
		SISLog.v(mLibraryInterface, "hasData(): has ETag [%b]", result);
		if (result)
		{
			result = mDataTypeDir.exists();
			SISLog.v(mLibraryInterface, "hasData(): has data types dir [%b]", result);
		}
		if (result)
		{
			String[] contents = mDataTypeDir.list();
			result = contents != null && contents.length > 0;
			SISLog.v(mLibraryInterface, "hasData(): has entries in data types [%b]", result);
		}
		return result;
	}

	/**
	 * Updates contents of local storage with new data.
	 * 
	 * @param dataTypes
	 *            HashMap <String, String> with dataType and data as pairs
	 * @param eTag
	 *            Etag of stored data
	 * @param lastModified
	 *            lastModified of stored data
	 * @return true if succeed, false otherwise
	 */
	public synchronized boolean updateDataTypes(HashMap<String, String> dataTypes, String eTag, String lastModified)
	{
		SISLog.v(mLibraryInterface, "updateDataTypes(): etag[%s], lastModified[%s]", eTag, lastModified);
		boolean result = true;
		// Read before anything is written, so incremental rows are stored against both the
		// previous ETag and the new one.
		String lastEtag = getEtag();
		if (dataTypes != null)
		{
			// Each value is the data for particular dataType and is stored in
			// particular file respectively
			String dataType, data;
			boolean res;
			for (Map.Entry<String, String> entry : dataTypes.entrySet())
			{
				dataType = entry.getKey();
				data = entry.getValue();
				// Updates particular data type file in local storage with
				// updated data
				res = updateDataType(dataType, data, lastEtag, eTag);
				// One failed data type makes the result false but does not stop the remaining
				// types or the ETag update.
				result = result && res;
			}
		}
		// Updates ETAG file in local storage with new ETag
		if (eTag != null && !updateEtag(eTag))
		{
			result = false;
		}

		if (lastModified != null && !updateLastModified(lastModified))
		{
			result = false;
		}
		SISLog.v(mLibraryInterface, "updateDataTypes(): result[%b]", result);
		return result;
	}

	/**
	 * Gets data from local storage file for specified data type. The file is named after the data type name.
	 * 
	 * @param typeClazz
	 *            data type that is searched for
	 * @return value of the data file in local storage for the given dataType if avalilable, null otherwise
	 */
	public synchronized String getDataType(DataType typeClazz)
	{
		String result = null;
		// Reads value of the data type file in local storage
		File dataTypeFile = new File(mDataTypeDir, typeClazz.getName());
		result = Utils.readFile(dataTypeFile);
		SISLog.v(mLibraryInterface, "getDataType(): dataType[%s], result[%b]", typeClazz.getName(), result != null);
		return result;
	}

	/**
	 * Reads stored incremental data of the given data type from the database and clears it afterwards
	 * 
	 * @param typeClazz
	 *            DataType to be processed
	 * @param oldEtag
	 *            previous Etag, used for logging
	 * @param newEtag
	 *            Etag passed to the database query
	 * @return List of stored data, empty if the data type is not incremental or nothing was found
	 */
	public synchronized List<String> getIncrementalData(DataType typeClazz, String oldEtag, String[] newEtag)
	{
		List<String> result = null;
		if (mIncrementalDataTypes.contains(typeClazz.getName()))
		{
			// The old ETag is only logged; the query receives null in its place.
			result = SISLocalStorageDBHelper.getData(mAppContext, typeClazz, null, newEtag);
			if (REMOVE_INCREMENTAL_AFTER_READ)
			{
				// Rows of this type are removed only after a non-null result. newEtag must hold at
				// least one element in that case, because the log reads newEtag[0].
				if (result != null)
				{
					int removedRecords = SISLocalStorageDBHelper.clearDataType(mAppContext, typeClazz);
					SISLog.d(mLibraryInterface, "getIncrementalData(): dataType[%s], etag[%s], newEtag[%s], items[%d], removedItems[%d]",
							typeClazz.getName(), oldEtag, newEtag[0], result.size(), removedRecords);
				}
			}
		}
		// Never returns null; a type that is not incremental, or has nothing stored, gives an
		// empty list.
		if (result == null)
		{
			result = new ArrayList<String>();
		}
		return result;
	}

	/**
	 * Updates particular data type file in local storage with updated data
	 */
	private boolean updateDataType(String dataType, String data, String lastEtag, String etag)
	{
		File dataTypeFile = new File(mDataTypeDir, dataType);
		// The directory check runs first, so a key that resolves outside the data type directory
		// (for example one with a path separator or "..") is neither saved nor stored.
		boolean result = isInDataTypeDir(dataTypeFile) && Utils.saveFile(dataTypeFile, data);
		// The file is saved before the database row. A database failure therefore leaves the new
		// file in place while reporting false.
		if (result && mIncrementalDataTypes.contains(dataType))
		{
			result = SISLocalStorageDBHelper.storeData(mAppContext, dataType, lastEtag, etag, data);
		}
		SISLog.v(mLibraryInterface, "updateDataType(): dataType[%s], lastETag[%s], currentETag[%s], result[%b]", dataType, lastEtag, etag, result);
		return result;
	}

	/**
	 * Checks that the given file lies directly inside the data type directory
	 */
	private boolean isInDataTypeDir(File file)
	{
		try
		{
			File parent = file.getCanonicalFile().getParentFile();
			// Canonical paths resolve ".." and links before comparing. An IOException counts as
			// outside the directory.
			return parent != null && parent.equals(mDataTypeDir.getCanonicalFile());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Returns etag from ETAG file
	 *
	 * @return etag string
	 */
	public synchronized String getEtag()
	{
		String result = Utils.readFile(mEtagFile);
		SISLog.v(mLibraryInterface, "getEtag(): [%s]", result);
		return result;
	}

	/**
	 * Updates ETAG file in local storage with new ETag
	 * 
	 * @return true if succeed, false otherwise
	 */
	private boolean updateEtag(String etag)
	{
		boolean result = Utils.saveFile(mEtagFile, etag);
		SISLog.v(mLibraryInterface, "updateEtag(): etag[%s], result[%b]", etag, result);
		return result;
	}

	/**
	 * Returns last modified string from LAST_MODIFIED file
	 * 
	 * @return last modified
	 */
	public String getLastModified()
	{
		String result = Utils.readFile(mLastModifiedFile);
		SISLog.v(mLibraryInterface, "getLastModified(): [%s]", result);
		return result;
	}

	/**
	 * Updates LAST_MODIFIED file in local storage with new lastModified string
	 * 
	 * @return true if succeed, false otherwise
	 */
	private boolean updateLastModified(String lastModified)
	{
		boolean result = Utils.saveFile(mLastModifiedFile, lastModified);
		SISLog.v(mLibraryInterface, "updateLastModified(): lastModified[%s], result[%b]", lastModified, result);
		return result;
	}

	public synchronized void removeOldIncrementalItems(Date expirationDate)
	{
		SISLocalStorageDBHelper.clearOldIncrementalDataItems(mAppContext, expirationDate);
	}

	public static File getEtagFile()
	{
		return mEtagFile;
	}

	public static File getLastModifiedFile()
	{
		return mLastModifiedFile;
	}
}
