package de.dalnovan.sisframework;

/**
 * User input request info.
 */
public class SISUserInputRequest
{
    /**
     * License key was rejected.
     */
    public static final int MGR_INVALID_SFL_LICENSE = 0x0001;

    /**
     * A sandbox mode was entered.
     */
    public static final int MGR_SANDBOX_MODE = 0x0002;

    /**
     * Location provider is disabled
     */
    public static final int MGR_LOCATION_PROVIDER_DISABLED = 0x0003;

    /**
     * New Push message was received.
     */
    public static final int MGR_PUSH_MESSAGE = 0x0004;

    /**
     * Fetch messages schedule.
     */
    public static final int MGR_PUSH_SCHEDULE = 0x0005;

    /**
     * Entering the pin code was requested.
     */
    public static final int COMMAND_PIN_CODE_ENTER_REQUESTED = 0x0064;

    /**
     * Creating a pin code was requested.
     */
    public static final int COMMAND_PIN_CODE_CREATE_REQUESTED = 0x0065;

    /**
     * A pin code change was requested.
     */
    public static final int COMMAND_PIN_CODE_CHANGE_REQUESTED = 0x0066;

    /**
     * Entering the user key was requested.
     */
    public static final int COMMAND_USER_KEY_ENTER_REQUESTED = 0x0067;

    /**
     * A change of the user key was requested.
     */
    public static final int COMMAND_USER_KEY_CHANGE_REQUESTED = 0x0068;

    /**
     * The provided user key is not valid.
     */
    public static final int COMMAND_USER_KEY_INVALID_INFO_REQUESTED = 0x0069;

    /**
     * CROWD user agreement request.
     */
    public static final int CROWD_USER_AGREEMENT_REQUESTED = 0x00c8;
}
