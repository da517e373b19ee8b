/*
 * Downloads the resource at a URL and copies its bytes into an OutputStream supplied by the
 * caller, returning how many bytes were copied. The copy reads and writes 1024-byte chunks through
 * buffered streams. Any malformed URL or I/O failure is logged and turns the result into 0. The
 * input streams are closed here, while the caller's output stream is only flushed and stays open.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility class to offer some static methods performing operations connected to ConnectionManager
 *
 */
final class SISConnectionManagerUtils
{
	/**
	 * Size of the chunk filled by each read; a 2500-byte resource takes reads of 1024, 1024 and
	 * 452 bytes.
	 */
	private static final int BUFFOR_SIZE = 1024;
	private static final String TAG = SISConnectionManagerUtils.class.getSimpleName();

	/**
	 * Can't be instantiated
	 */
	private SISConnectionManagerUtils()
	{
		super();
	}

	/**
	 * Downloads binary file from URL in byte stream to OutputStream
	 *
	 * @param url
	 *            target URL
	 * @param contentHandler
	 *            OutputStream
	 * @return number of downloaded bytes
	 */
	static int downloadBinaryFile(String url, OutputStream contentHandler)
	{
		SISLog.v(TAG, "downloadBinaryFile(): url[%s]...", url);
		InputStream inputStream = null;
		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		URL url2 = null;
		byte fileBuffor[] = new byte[BUFFOR_SIZE];
		int readBytes = 0, allreadBytes = 0;
		try
		{
			url2 = new URL(url);
			inputStream = url2.openStream();
			bufferedInputStream = new BufferedInputStream(inputStream);
			bufferedOutputStream = new BufferedOutputStream(contentHandler);
			// read() returns -1 only at end of stream, so the loop ends only then; a read that
			// returns 0 is skipped by the check below.
			while ((readBytes = bufferedInputStream.read(fileBuffor)) >= 0)
			{
				if (readBytes > 0)
				{
					allreadBytes += readBytes;
					bufferedOutputStream.write(fileBuffor, 0, readBytes);
				}
			}
			// The buffered wrapper is never closed, so without this flush up to 8192 bytes could
			// stay in its buffer and never reach contentHandler.
			bufferedOutputStream.flush();
		}
		catch (MalformedURLException e)
		{
			SISLog.e(TAG, e);
			// A failure after part of the data was copied still returns 0, so callers cannot tell
			// it apart from an empty resource.
			allreadBytes = 0;
		}
		catch (IOException e)
		{
			SISLog.e(TAG, e);
			allreadBytes = 0;
		}
		finally
		{
			// Close errors are only logged, so they never change the returned count.
			if (bufferedInputStream != null)
			{
				try
				{
					bufferedInputStream.close();
				}
				catch (IOException e)
				{
					SISLog.e(TAG, e);
				}
			}
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					SISLog.e(TAG, e);
				}
			}
		}
		SISLog.v(TAG, "downloadBinaryFile(): url[%s]... bytesRead [%d]", url, allreadBytes);
		return allreadBytes;
	}
}
