package sn.paytech.Service;

/**
 * Constants for this application
 */
public class Constant  {

    /**
     * Json send from the notification
     */
    public static final String KEY_RAW_JSON_DATA_NOTIFICATION = "data";
    public static final String NEW_NOTIFICATION_EVENT = "NEW_NOTIFICATION_EVENT";
    public static final String LOAD_CONTACT = "GET_ALL_CONTACT";

}
