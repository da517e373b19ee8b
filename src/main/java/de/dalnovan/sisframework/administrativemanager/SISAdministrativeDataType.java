/*
 * Registers the "admin" data type and its parser. The shared parser resets the caller's output
 * lists, puts a fresh instance of this type into dataTypes, and uses getSISAdministrativeData only
 * to check that the content parses. The parsed object is discarded. Success gives
 * PARSER_SUCCESS_NOTIFICATION, and a null result gives PARSER_ERROR.
 */
package de.dalnovan.sisframework.administrativemanager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.DataTypeParser;
import de.dalnovan.sisframework.DataTypeParserResult;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.util.List;

public class SISAdministrativeDataType extends DataType
{
    private static final String TAG = SISAdministrativeDataType.class.getSimpleName();
    private static String       DATA_TYPE = "admin";

    /**
     * A single static parser shared by every instance and returned by getDataTypeParser.
     */
    private static DataTypeParser mAdministrativeDataTypeParser = new DataTypeParser()
    {
        @Override
        public DataTypeParserResult parseText(String content, List<String> dataNames, List<DataType> dataTypes)
        {
            SISLog.v(TAG, "parseText(): SISAdministrativeData");
            // Both output lists are cleared first, so earlier contents never leak into the result.
            // dataNames is left empty.
            dataNames.clear();
            dataTypes.clear();
            dataTypes.add(new SISAdministrativeDataType());
            SISAdministrativeData sisAdministrativeData = getSISAdministrativeData(content);
            // Gson returns null for empty input, so empty content and malformed JSON both end in
            // PARSER_ERROR.
            return (sisAdministrativeData != null) ? DataTypeParserResult.PARSER_SUCCESS_NOTIFICATION : DataTypeParserResult.PARSER_ERROR;
        }
    };

    @Override
    public String getName()
    {
        return DATA_TYPE;
    }

    static public SISAdministrativeData getSISAdministrativeData(String sisAdministrativeData)
    {
        // Only JsonSyntaxException is caught and turned into null; any other exception from Gson
        // propagates to the caller.
        Gson gson = new GsonBuilder().create();

        try {
            return(gson.fromJson(sisAdministrativeData, SISAdministrativeData.class));
        }
        catch (JsonSyntaxException e) {
            SISLog.d(TAG, e);
            return null;
        }
    }

    @Override
    public DataTypeParser getDataTypeParser()
    {
        return mAdministrativeDataTypeParser;
    }
}
