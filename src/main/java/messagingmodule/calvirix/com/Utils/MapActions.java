/*
 * Holds the action names used for getting messages and for sending text messages.
 */
package messagingmodule.calvirix.com.Utils;

public class MapActions {
    public static final String GET_MESSAGES = "GetMessages";
    public static final String SEND_TEXT_MESSAGE = "AddTextMessage";
}
