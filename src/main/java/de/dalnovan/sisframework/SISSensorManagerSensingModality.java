package de.dalnovan.sisframework;

/**
 * The location source a listener asks for: GPS for precise fixes, WIFI for the network provider.
 * The ordinal is stored in preferences, so the order must stay.
 */
public enum SISSensorManagerSensingModality {
    GPS(0),
    WIFI(1);

    private final int mValue;

    SISSensorManagerSensingModality(int value) {
        mValue = value;
    }

    /**
     * @param value the sensingModality of the server's recording QoS
     * @return the modality with that value; GPS for an unknown value
     */
    public static SISSensorManagerSensingModality fromValue(int value) {
        for (SISSensorManagerSensingModality modality : values()) {
            if (modality.mValue == value) {
                return modality;
            }
        }
        return GPS;
    }
}
