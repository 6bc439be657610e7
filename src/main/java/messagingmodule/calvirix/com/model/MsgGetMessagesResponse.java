/*
 * Holds a message fetch reply: isStatusOk accepts only a non-empty Status equal to OK in any
 * letter case, and hasData needs a non-null, non-empty list.
 */
package messagingmodule.calvirix.com.model;

import java.util.ArrayList;

import com.calvirix.driverlog.utils.Utils;

public class MsgGetMessagesResponse {
	public String Status = "";
	public ArrayList<MessageData> data;

	public boolean isStatusOk(){
		return !Utils.isNullOrEmpty(Status) && Status.equalsIgnoreCase("OK");
	}
	public boolean hasData(){
		return data != null && data.size() > 0;
	}
}
