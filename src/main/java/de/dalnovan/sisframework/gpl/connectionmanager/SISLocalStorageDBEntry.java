/*
 * A mutable holder for one incremental_data row: id, ETag, ETag order, data type and data, each
 * with a getter and setter. The table's time column has no field here.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

class SISLocalStorageDBEntry
{
	private int mId;
	private int mETagOrder;
	private String mETag;
	private String mData;
	private String mDataType;

	public int getId()
	{
		return mId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public int getETagOrder()
	{
		return mETagOrder;
	}

	public void setETagOrder(int eTagOrder)
	{
		mETagOrder = eTagOrder;
	}

	public String getETag()
	{
		return mETag;
	}

	public void setETag(String eTag)
	{
		mETag = eTag;
	}

	public String getData()
	{
		return mData;
	}

	public void setData(String data)
	{
		mData = data;
	}

	public String getDataType()
	{
		return mDataType;
	}

	public void setDataType(String dataType)
	{
		mDataType = dataType;
	}

}
