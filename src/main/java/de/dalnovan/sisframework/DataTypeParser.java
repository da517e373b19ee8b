package de.dalnovan.sisframework;

import java.util.List;

/**
 * The DataTypeParser interface is used within {@link DataType} and is responsible for all data parsing.
 */
public interface DataTypeParser {
    /**
     * Called after data has been received. The actual parsing of the data must happen within this method.
     *
     * @param key      Content key of the data for parsing
     * @param textData The data to be parsed
     * @param keys     Data types belonging to this data set
     * @return <br>PARSER_SUCCESS_NOTIFICATION if parsing was successful and a notification is needed</br>
     * <br>PARSER_SUCCESS_NO_NOTIFICATION if parsing was successful but no notification is needed</br>
     * <br>PARSER_ERROR if parsing was not successful</br>
     */
    DataTypeParserResult parseText(String key, List<String> textData, List<DataType> keys);
}
