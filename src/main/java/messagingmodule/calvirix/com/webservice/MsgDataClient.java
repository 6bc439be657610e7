/*
 * Sends one message synchronously and fetches newer messages asynchronously for a driver, getting
 * each request URL from MsgUrlHelper and leaving the HTTP work to HttpClient.
 */
package messagingmodule.calvirix.com.webservice;

import messagingmodule.calvirix.com.Utils.HttpClient;
import messagingmodule.calvirix.com.model.MessageData;

public class MsgDataClient {

    public static HttpClient.SyncResponse sendMessage(MessageData msg) {
        String url = MsgUrlHelper.getAddTextMessageUrl();
        // The request body is the text returned by MessageData.toString.
        return HttpClient.postDataSync(url, msg.toString());
    }

    public static void getLatestMessages(String driverId, long lastRequestUtcMillis, boolean getAll, HttpClient.OnRequestDone onDone) {
        try {
            String url = MsgUrlHelper.getMessagesUrl(driverId, lastRequestUtcMillis, getAll);
            HttpClient.get(url, onDone);
        }catch (Exception e) {
            // A failure while building the URL or starting the request goes to the same callback
            // as done(false, message).
            onDone.done(false, e.getMessage());
        }
    }
}
