/*
 * Writes the body of a binary download into the output stream of the SISOutputFile carried as the
 * request's custom data, then flushes and closes that stream. mFileDownloaded records whether the
 * copy reached end of stream without an IOException. The binary handler checks this flag together
 * with hasException before it commits the file.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.apache.http.Header;

/**
 * Internal response for handling SIS binary files download.
 *
 */
public class SISBinaryFileDownloadResponse extends SISResponse {
    private static final int BUFFOR_SIZE = 1024;
    private boolean mFileDownloaded;

    public SISBinaryFileDownloadResponse(SISRequest request, Integer statusCode, String message, Header[] headers, Object userData) {
        super(request, statusCode, message, headers, userData);
    }

    public SISBinaryFileDownloadResponse(SISRequest request, Integer statusCode, String message, Header[] headers, InputStream inputStream, Object userData) {
        super(request, statusCode, message, headers, inputStream, userData);
    }

    public SISBinaryFileDownloadResponse(SISRequest request, Exception exception, Object userData) {
        super(request, exception, userData);
    }

    /**
     * When the output file has no stream, nothing is copied and mFileDownloaded keeps its initial
     * false. Flush and close failures are ignored, so they never change the flag set by the copy.
     */
    @Override
    protected void handleStream(InputStream inputStream) {
        OutputStream netImageOutput = ((SISOutputFile) getCustomData()).getOutputStream();
        if (netImageOutput != null) {
            this.copyNetworkStream(inputStream, netImageOutput);
            try {
                netImageOutput.flush();
            } catch (Exception e) {
            }
            try {
                netImageOutput.close();
            } catch (Exception e) {
            }
        }
    }

    public boolean isFileDownloaded() {
        return mFileDownloaded;
    }
    
    public SISOutputFile getSISOutputFile() {
    	return ((SISOutputFile) getCustomData());
    }

    /**
     * Copies in chunks of up to 1024 bytes. A read of 0 loops again, and only a negative read ends
     * the loop. For example, a 2500-byte body read as 1024, 1024 and 452 followed by -1 gives
     * bytesRead 2500 and sets the flag to true.
     */
    protected void copyNetworkStream(InputStream networkInputStream, OutputStream networkOutput) {
        int bytesRead = 0;
        // The flag is reset first, so an exception in the loop leaves it false.
        mFileDownloaded = false;
        BufferedInputStream inputBuffer = null;
        try {
            inputBuffer = new BufferedInputStream(networkInputStream);
            BufferedOutputStream bufferOutput = new BufferedOutputStream(networkOutput);
            byte[] contents = new byte[BUFFOR_SIZE];

            int read = 0;
            do {
                read = inputBuffer.read(contents);
                if (read > 0) {
                    bytesRead += read;
                    bufferOutput.write(contents, 0, read);
                } else if (read < 0) {
                    break;
                }
            } while (true);
            // The wrapper must be flushed here, because bytes still in its buffer would otherwise
            // never reach the target; handleStream flushes only the underlying stream.
            bufferOutput.flush();

            mFileDownloaded = true;
        } catch (MalformedURLException e) {
            SISLog.e(SISManager.GetSISConnectionManager(), e);
        } catch (IOException e) {
            SISLog.e(SISManager.GetSISConnectionManager(), e);
        } finally {
            // Only the input side is closed here; the output stream is closed by handleStream
            // after this returns.
            if (inputBuffer != null) {
                try {
                    inputBuffer.close();
                } catch (IOException e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
            if (inputBuffer != null) {
                try {
                    inputBuffer.close();
                } catch (IOException e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
        }
        SISLog.v(SISManager.GetSISConnectionManager(), "copyNetworkStream(): bytesRead[%d], downloaded[%B]", bytesRead, mFileDownloaded);
    }
}
