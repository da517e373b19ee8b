package de.dalnovan.sisframework.gpl.connectionmanager;

/**
 * Status of a binary file tracked in the storage database. The int value is what the database
 * stores.
 */
public enum SISFileStatus
{
	NOT_EXISTS(0),
	DOWNLOADING(1),
	READY(2),
	ERROR(3);

	private final int mValue;

	SISFileStatus(int value)
	{
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}

	/**
	 * @return the status stored as value, or ERROR for an unknown value
	 */
	public static SISFileStatus fromInt(int value)
	{
		for (SISFileStatus status : values())
		{
			if (status.mValue == value)
			{
				return status;
			}
		}
		return ERROR;
	}
}
