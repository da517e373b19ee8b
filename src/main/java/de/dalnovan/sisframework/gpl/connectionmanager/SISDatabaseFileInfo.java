/*
 * Holds one stored file's database record (id, URL, content hash, creation and last-access times,
 * status) and is read by the file classes that use its hash as the on-disk name. Instances come
 * only from the nested Builder: a constructor sets the URL and hash, and optional setters chain
 * the rest before build(). The Date fields keep the exact references passed in.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import java.util.Date;

class SISDatabaseFileInfo
{
	private String mUrl;

	public String getUrl()
	{
		return mUrl;
	}

	public String getHash()
	{
		return mHash;
	}

	public Date getCreationTime()
	{
		return mCreationTime;
	}

	public Date getLastAccessTime()
	{
		return mLastAccessTime;
	}

	public SISFileStatus getFileStatus()
	{
		return mFileStatus;
	}

	public Integer getId()
	{
		return mId;
	}

	private Integer mId;
	private String mHash;
	private Date mCreationTime = null;
	private Date mLastAccessTime = null;
	private SISFileStatus mFileStatus;

	/**
	 * Copies every builder field, so later changes to the builder do not affect an object already
	 * built.
	 */
	private SISDatabaseFileInfo(Builder builder)
	{
		mId = builder.mId;
		mHash = builder.mHash;
		mUrl = builder.mUrl;
		mCreationTime = builder.mCreationTime;
		mLastAccessTime = builder.mLastAccessTime;
		mFileStatus = builder.mFileStatus;
	}

	public static class Builder
	{
		private Integer mId;
		private String mHash;

		private String mUrl;

		private Date mCreationTime = null;
		private Date mLastAccessTime = null;
		private SISFileStatus mFileStatus;

		public Builder(Integer id, String url, String hash)
		{
			mId = id;
			mUrl = url;
			mHash = hash;
		}

		/**
		 * Leaves the id null, for records that have no database id yet.
		 */
		public Builder(String url, String hash)
		{
			mUrl = url;
			mHash = hash;
		}

		public Builder creationTime(Date creationTime)
		{
			mCreationTime = creationTime;
			return this;
		}

		public Builder lastAccessTime(Date lastAccessTime)
		{
			mLastAccessTime = lastAccessTime;
			return this;
		}

		public Builder fileStatus(SISFileStatus fileStatus)
		{
			mFileStatus = fileStatus;
			return this;
		}

		public SISDatabaseFileInfo build()
		{
			return new SISDatabaseFileInfo(this);
		}
	}
}
