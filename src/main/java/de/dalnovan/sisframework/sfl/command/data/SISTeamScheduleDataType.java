/*
 * Registers the teamSchedule data type and its parser, which reads a text segment as team schedule
 * JSON through Gson. The parser appends a new instance of this type on every call and clears all
 * pending segments, whatever the result. It reports success only when parsing yields an object.
 */
package de.dalnovan.sisframework.sfl.command.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.DataTypeParser;
import de.dalnovan.sisframework.DataTypeParserResult;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.util.List;

public class SISTeamScheduleDataType extends DataType {
	
	private static final String DATA_TYPE = "teamSchedule";
	
	/**
	 * One parser shared by all instances; getDataTypeParser hands out this same object.
	 */
	private static DataTypeParser mTeamScheduleDataTypeParser = new DataTypeParser() {

        @Override
        public DataTypeParserResult parseText(String textSegment, List<String> textSegments,
                                              List<DataType> dataTypes) {

            SISLog.v(DATA_TYPE, "parseText(): SISTeamScheduleDataType");

            DataTypeParserResult result = DataTypeParserResult.PARSER_ERROR;

            // always create the data type
            dataTypes.add(new SISTeamScheduleDataType());

            // Always pull textSegments
            textSegments.clear();

            // Success only if the text parses as schedule data
            result = null != SISTeamScheduleDataType.getSISTeamScheduleData(textSegment)
                     ? DataTypeParserResult.PARSER_SUCCESS_NOTIFICATION
                     : DataTypeParserResult.PARSER_ERROR;

            // Returns the notification success result rather than a plain success, so a parsed
            // schedule is reported onward.
            return result;
        }


    };
	
    @Override
    public DataTypeParser getDataTypeParser() {
        return mTeamScheduleDataTypeParser;
    }
    
	public static SISTeamScheduleData getSISTeamScheduleData(String data) {

        // A new Gson per call. Syntax errors are swallowed and turn into null, which the parser
        // reads as failure.
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(data, SISTeamScheduleData.class);
        } catch (JsonSyntaxException e) {

        }
        return null;
    }
	
	@Override
	public String getName() {

        return DATA_TYPE;

    }
}
