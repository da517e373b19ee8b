/*
 * Defines the "binaryDeletions" data type, whose parser accepts text only when Gson can read it as
 * a JSON array of strings into a Files list. The parser empties both output lists the caller
 * passes in, then always adds one new instance of this type as the notification data type. It
 * returns PARSER_SUCCESS_NOTIFICATION when getFiles yields a list and PARSER_ERROR otherwise.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.DataTypeParser;
import de.dalnovan.sisframework.DataTypeParserResult;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.util.ArrayList;
import java.util.List;

public class SISBinaryDeletionsDataType extends DataType {
    private static final String TAG = SISAdministrativeDataType.class.getSimpleName();

    private static String DATA_TYPE = "binaryDeletions";

    public static class Files extends ArrayList<String> {
        private static final long serialVersionUID = 7994371841029022127L;
    }

    @Override
    public String getName() {
        return DATA_TYPE;
    }

    private static DataTypeParser mBinaryDeletionsDataTypeParser = new DataTypeParser() {

        @Override
        public DataTypeParserResult parseText(String text, List<String> platformOrApplication, List<DataType> notificationDataTypes) {
            SISLog.v(TAG, "parseText(): SISBinaryDeletions");
            // Both lists are cleared first so that entries left by an earlier parse are not
            // reported again.
            platformOrApplication.clear();
            notificationDataTypes.clear();
            notificationDataTypes.add(new SISBinaryDeletionsDataType());
            if (getFiles(text) != null) {
                return DataTypeParserResult.PARSER_SUCCESS_NOTIFICATION;
            } else {
                return DataTypeParserResult.PARSER_ERROR;
            }
        }
    };

    /**
     * A JsonSyntaxException is caught and ignored, so malformed text makes this return null, which
     * the parser then reports as PARSER_ERROR.
     */
    public static Files getFiles(String json) {
        Files res = null;
        try {
            Gson gson = new Gson();
            res = gson.fromJson(json, Files.class);
        } catch (JsonSyntaxException e) {
        }
        return res;
    }

    @Override
    public DataTypeParser getDataTypeParser() {
        return mBinaryDeletionsDataTypeParser;
    }
}
