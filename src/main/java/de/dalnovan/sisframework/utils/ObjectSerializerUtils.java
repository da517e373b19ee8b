/*
 * Converts Serializable objects to and from Java serialization bytes, either as raw byte arrays or
 * as Base64 text. The string pair adds a Base64 step on top of the byte encoding and checks the
 * decoded object against a requested class. Every method logs failures and returns null instead of
 * throwing, except byteArrayToObject when given a null buffer.
 */
package de.dalnovan.sisframework.utils;

import android.util.Base64;

import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializerUtils {
    private static final String TAG = ObjectSerializerUtils.class.getSimpleName();

    /**
     * Write the object to a Base64 string.
     * @param object the object to serialize
     * @return the Base64 string, or null on failure
     */
    public static String objectToString(Serializable object) {
        String serializedString = null;

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(object);
            // Closing the stream before reading the buffer makes sure all bytes buffered by
            // ObjectOutputStream reach the byte array.
            objectOutputStream.close();
            // With Base64.DEFAULT, the output includes line breaks, so the decoder must accept
            // them; stringToObject uses the same flag.
            serializedString = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
        }
        catch (IOException e) {
            SISLog.e(TAG, e);
            serializedString = null;
        }

        return serializedString;
    }

    /**
     * Read the object from Base64 string.
     * @param stringObject the Base64 string
     * @param classType the expected type of the object
     * @return the object, or null on failure
     */
    @SuppressWarnings("unchecked")
	public static<T extends Serializable> T stringToObject(String stringObject, Class<T> classType) {
        // A null input yields null without logging.
        if (stringObject == null)
        {
            return null;
        }

        byte [] binaryObjectData;
        try {
            // Text that is not valid Base64 throws IllegalArgumentException, which is logged and
            // turned into a null result.
            binaryObjectData = Base64.decode(stringObject.getBytes(), Base64.DEFAULT);
        }
        catch(IllegalArgumentException e) {
            SISLog.e(TAG, e);
            return null;
        }
        T object = null;

        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(binaryObjectData);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            // When the stored object is not of classType, the cast throws ClassCastException; it
            // is logged, and null is returned.
            object = classType.cast(objectInputStream.readObject());
        }
        catch(IOException e) {
        	SISLog.e(TAG, e);
        }
        catch(ClassNotFoundException e) {
        	SISLog.e(TAG, e);
        }
        catch(ClassCastException e) {
        	SISLog.e(TAG, e);
        }

        return object;
    }

    /**
     * Returns null when writing fails, for example when the object graph holds a non-serializable
     * value.
     */
    public static byte[] objectToByteArray (Object object) {
        ByteArrayOutputStream bos = null;

        ObjectOutputStream out = null;

        try {
            bos = new ByteArrayOutputStream ();
            out = new ObjectOutputStream (bos);
            out.writeObject (object);

            byte[] buf=bos.toByteArray ();
            return buf;
        } catch (Exception e) {
            SISLog.e(TAG, e);

        } finally {

            try {
                if (out != null) {
                    out.close ();
                }
            } catch (Exception e) {
                SISLog.e(TAG, e);
            }

            try {
                if (bos != null) {
                    bos.close ();
                }
            } catch (Exception e) {
                SISLog.e(TAG, e);
            }
        }

        return null;
    }

    public static Object byteArrayToObject (byte[] buffer) {

        // The stream is created outside the try block, so a null buffer throws instead of
        // returning null.
        ByteArrayInputStream bis = new ByteArrayInputStream (buffer);

        ObjectInputStream in = null;

        try {

            in = new ObjectInputStream (bis);
            // Any failure, including an unknown class or a corrupt stream, is logged and leads to
            // a null result.
            Object o = in.readObject ();

            return  o;

        } catch (Exception e) {

            SISLog.e(TAG, e);
        } finally {

            try {
                if (in != null) {

                    in.close ();
                }
            } catch (Exception e) {
                SISLog.e(TAG, e);
            }

            try {
                if (bis != null) {
                    bis.close ();
                }
            } catch (Exception e) {
                SISLog.e(TAG, e);
            }
        }

        return null;
    }
}
