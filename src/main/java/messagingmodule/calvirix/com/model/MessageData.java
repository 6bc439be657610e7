/*
 * Holds one chat message as plain public fields, filled by two constructors and turned into JSON
 * by toString through JsonUtils. Both constructors fix DataTypeId at 1. The shorter one is for new
 * messages and leaves DeliveredTime and ReadTime at 0 and IsSynced false by Java defaults.
 */
package messagingmodule.calvirix.com.model;

import com.calvirix.driverlog.utils.JsonUtils;

// message model object with internal fields
public class MessageData {

	/**
	 * Id starts at 0, and neither constructor sets it.
	 */
	public long Id = 0;
	public String ClientId;
	public String DriverId;
	public int DataTypeId;
	public String Data;
	public long CreateTime;
	public long DeliveredTime;
	public long ReadTime;
	/**
	 * Direction 1 is how ConversationFragment marks and lays out messages sent from this device.
	 */
	public int Direction;
	public boolean IsSynced;

	public MessageData() {
	}

	// create a new message object from string data
	public MessageData(String ClientId, String DriverId,String Data,long CreateTime, int Direction)
	{
		this.DriverId = DriverId;
		this.ClientId = ClientId;
		this.DataTypeId = 1;
		this.Data = Data;
		this.CreateTime = CreateTime;
		this.Direction = Direction;

	}

	// create an existing message object from string data
	public MessageData(String ClientId, String DriverId,String Data,long CreateTime,
					   long DeliveredTime, long ReadTime,int Direction,boolean IsSynced)
	{
		this.DriverId = DriverId;
		this.ClientId = ClientId;
		this.DataTypeId = 1;
		this.Data = Data;
		this.CreateTime = CreateTime;
		this.DeliveredTime = DeliveredTime;
		this.ReadTime = ReadTime;
		this.Direction = Direction;
		this.IsSynced = IsSynced;

	}

	@Override
	public String toString(){
		return JsonUtils.toJson(this);
	}
}
