package de.dalnovan.sisframework.gpl.connectionmanager;

import java.util.Date;

/**
 * Base for files tracked in the database. Dates are copied on set and on get, so a Date passed in
 * or returned cannot change the stored times.
 */
public abstract class SISFile
{
	/**
	 * Unique id of the file in database
	 */
	private Integer mId;

	/**
	 * Url of the file
	 */
	private String mUrl;

	/**
	 * Last access time of the file
	 */
	private Date mLastAccessTime;

	/**
	 * Creation time of the file
	 */
	private Date mCreationTime;

	/**
	 * Status of the file
	 */
	private SISFileStatus mFileStatus;

	/**
	 * Copies through the getters and setters, so the new instance gets its own Date objects rather
	 * than sharing the source's.
	 */
	protected SISFile(SISFile sisFile)
	{
		setCreationTime(sisFile.getCreationTime());
		setLastAccessTime(sisFile.getLastAccessTime());
		setId(sisFile.getId());
		setUrl(sisFile.getUrl());
		setFileStatus(sisFile.getFileStatus());
	}

	protected SISFile(SISDatabaseFileInfo fileInfo)
	{
		mLastAccessTime = fileInfo.getLastAccessTime();
		mCreationTime = fileInfo.getCreationTime();
		mFileStatus = fileInfo.getFileStatus();
		mUrl = fileInfo.getUrl();
		mId = fileInfo.getId();
	}

	/**
	 * @return whether the file is on disk
	 */
	protected abstract boolean fileExists();

	protected void setFileStatus(SISFileStatus fileStatus)
	{
		mFileStatus = fileStatus;
	}

	protected void setId(Integer id)
	{
		mId = id;
	}

	protected void setUrl(String url)
	{
		mUrl = url;
	}

	protected void setCreationTime(Date creationTime)
	{
		// A null time stays null instead of being copied.
		mCreationTime = creationTime != null ? new Date(creationTime.getTime()) : null;
	}

	protected void setLastAccessTime(Date lastAccessTime)
	{
		mLastAccessTime = lastAccessTime != null ? new Date(lastAccessTime.getTime()) : null;
	}

	/**
	 * Gets id of the file
	 *
	 * @return id of the file
	 */
	public Integer getId()
	{
		return mId;
	}

	/**
	 * Gets last time when file was accessed
	 *
	 * @return copy of the last access time, or null
	 */
	public Date getLastAccessTime()
	{
		return mLastAccessTime != null ? new Date(mLastAccessTime.getTime()) : null;
	}

	/**
	 * Gets time of the file creation
	 *
	 * @return copy of the creation time, or null
	 */
	public Date getCreationTime()
	{
		return mCreationTime != null ? new Date(mCreationTime.getTime()) : null;
	}

	/**
	 * Gets status of the file
	 *
	 * @return status of the file
	 */
	public SISFileStatus getFileStatus()
	{
		return mFileStatus;
	}

	/**
	 * Gets URL address of the file
	 *
	 * @return URL of the file
	 */
	public String getUrl()
	{
		return mUrl;
	}

}
