package messagingmodule.calvirix.com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import messagingmodule.calvirix.com.Utils.PreferenceUtil;
import messagingmodule.calvirix.com.model.MessageData;

// database handler to manage local database
public class DatabaseHandler {

	public long Id = 0;
	public String ClientId;
	public String DriverId;
	public int DataTypeId;
	public String Data;
	public long CreateTime;
	public long DeliveredTime;
	public long ReadTime;
	public int Direction;
	public boolean isSynced;

	public static final String TABLE_MESSAGES = "messagesTable";

	public static final String COL_ID = "Id";
	public static final String COL_ClientID = "ClientId";
	public static final String COL_DriverID = "DriverId";
	public static final String COL_Data = "Data";
	public static final String COL_CreateTime = "CreateTime";
	public static final String COL_DataTypeId = "DataTypeId";
	public static final String COL_DeliveredTime = "DeliveredTime";
	public static final String COL_ReadTime = "ReadTime";
	public static final String COL_Direction = "Direction";
	public static final String COL_IsSynced = "IsSynced";

	private static Object monitor = new Object();

	/**
	 * The schema is applied only when the database file is first created, through
	 * DatabaseHelper.onCreate. Editing this string does not change a table that already exists.
	 */
	static final String CREATE_MESSAGES_TABLE = "CREATE TABLE IF NOT EXISTS messagesTable(Id TEXT KEY,ClientId TEXT,DriverId TEXT,DataTypeId INTEGER,Data TEXT,CreateTime INTEGER,DeliveredTime INTEGER,ReadTime INTEGER,Direction INTEGER,IsSynced INTEGER)";

	DatabaseHelper dbHelper = null;

	// constructor
	public DatabaseHandler(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	// read a message object from the current cursor row
	private void readFromCursor(Cursor c, MessageData o)	{
		try {
			o.Id = c.getInt(c.getColumnIndex(COL_ID));
			o.ClientId = c.getString(c.getColumnIndex(COL_ClientID));
			o.DriverId = c.getString(c.getColumnIndex(COL_DriverID));
			o.DataTypeId = c.getInt(c.getColumnIndex(COL_DataTypeId));
			o.Data = c.getString(c.getColumnIndex(COL_Data));
			o.CreateTime = c.getLong(c.getColumnIndex(COL_CreateTime));
			o.DeliveredTime = c.getLong(c.getColumnIndex(COL_DeliveredTime));
			o.ReadTime = c.getLong(c.getColumnIndex(COL_ReadTime));
			o.Direction = c.getInt(c.getColumnIndex(COL_Direction));
			o.IsSynced = c.getInt(c.getColumnIndex(COL_IsSynced)) == 1;
		}
		catch (Exception e)	{
		}
	}

	// add a new Message object to database
	public synchronized void AddMessage(MessageData message) {
		if(exist(message.ClientId, message.DriverId, message.CreateTime)){
			return;
		}

		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues contentValues = new ContentValues();
			contentValues.put(COL_ID,message.DriverId);
			contentValues.put(COL_ClientID,message.ClientId);
			contentValues.put(COL_DriverID,message.DriverId);
			contentValues.put(COL_DataTypeId,message.DataTypeId);
			contentValues.put(COL_Data,message.Data);
			contentValues.put(COL_CreateTime,message.CreateTime);
			contentValues.put(COL_DeliveredTime,message.DeliveredTime);
			contentValues.put(COL_ReadTime,message.ReadTime);
			contentValues.put(COL_Direction,message.Direction);
			// SQLite has no boolean type, so the flag is stored as 0 or 1. readFromCursor and the
			// IsSynced = 0 filter both rely on this encoding.
			contentValues.put(COL_IsSynced,message.IsSynced ? 1 : 0);

			db.insert(TABLE_MESSAGES, null, contentValues);
		}
		catch (Exception e)
		{
		}
	}

	// check if Message already exist in the database
	public synchronized boolean exist(String clientId,String driverId,long createAt) {
		String query = "SELECT  COUNT(*) FROM " + TABLE_MESSAGES + String.format(" WHERE LOWER(%s) = LOWER(?) AND LOWER(%s) = LOWER(?) AND %s = %s",COL_ClientID,COL_DriverID,COL_CreateTime,createAt) + " ;";
		return DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), query, new String[] { String.valueOf(clientId), String.valueOf(driverId) }) > 0;
	}

	/**
	 * Returns the conversation oldest first by CreateTime. The list is never null and is empty
	 * when no rows match.
	 */
	public synchronized List<MessageData> getMessages(String clientId,String driverId) {
		List<MessageData> messages = new ArrayList<>();
		String query = String.format("SELECT  * FROM " + TABLE_MESSAGES + " WHERE LOWER(%s) = LOWER(?) AND LOWER(%s) = LOWER(?) ORDER BY %s ;",COL_ClientID,COL_DriverID,COL_CreateTime);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(clientId), String.valueOf(driverId) });
		if (cursor.moveToFirst()) {
			do {

				MessageData message = new MessageData();
				readFromCursor(cursor, message);
				messages.add(message);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return messages;
	}
	// outgoing messages (direction 1) not yet synced
	public synchronized List<MessageData> getUnSyncedMessages(String clientId) {
		List<MessageData> messages = new ArrayList<>();
		// Direction 1 and IsSynced 0 are inlined literals. A message built by the five-argument
		// MessageData constructor with Direction 1 is picked up here, because IsSynced starts
		// false.
		String query = String.format("SELECT  * FROM " + TABLE_MESSAGES + " WHERE LOWER(%s) = LOWER(?) AND %s=%s AND %s = 0 ;",COL_ClientID,COL_Direction,1,COL_IsSynced);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(clientId) });
		if (cursor.moveToFirst()) {
			do {

				MessageData message = new MessageData();
				readFromCursor(cursor, message);
				messages.add(message);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return messages;
	}


	// incoming messages (direction 2) created after the last read time
	public synchronized long getCountUnread(String clientId, String driverId){
		long lastRead = PreferenceUtil.getLastReadMessageTime(PreferenceUtil.getGroupDriverId(driverId));
		// With no stored read time, nothing counts as unread. This returns 0 rather than the count
		// of incoming messages.
		if(lastRead <= 0)
			return 0;

		// The comparison is strictly later, so a message whose CreateTime equals the stored read
		// time counts as read.
		String query = "SELECT  COUNT(*) FROM " + TABLE_MESSAGES+ String.format(" WHERE LOWER(%s) = LOWER(?) AND  LOWER(%s) = LOWER(?) AND %s = %s AND %s > %s ;",
				COL_ClientID,COL_DriverID,
				COL_Direction,2,
				COL_CreateTime,lastRead);

		return DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), query, new String[] { String.valueOf(clientId), String.valueOf(driverId) });
	}
	/**
	 * Counts every row in the conversation whatever its direction. The fragment compares this
	 * count with its loaded list size to detect new rows.
	 */
	public synchronized long getCountMessages(String clientId, String driverId){

		String query = "SELECT  COUNT(*) FROM " + TABLE_MESSAGES+ String.format(" WHERE LOWER(%s) = LOWER(?) AND  LOWER(%s) = LOWER(?) ;",
				COL_ClientID,COL_DriverID);

		return DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), query, new String[] { String.valueOf(clientId), String.valueOf(driverId) });
	}


	/**
	 * Rows are matched on the same client, driver and create-time triple used by exist, so every
	 * matching row is marked. Errors are only logged. CreateTime is passed as text, and SQLite
	 * converts it to a number because the column has INTEGER affinity.
	 */
	public synchronized void setAsSynced(MessageData messageData) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// mark the message as synced
			ContentValues contentValues = new ContentValues();
			contentValues.put(COL_IsSynced, 1);
			db.update(TABLE_MESSAGES, contentValues, "LOWER("+COL_ClientID+")=LOWER(?) AND LOWER("+COL_DriverID+")=LOWER(?) AND " +COL_CreateTime+"=?",
					new String[] { messageData.ClientId,messageData.DriverId,messageData.CreateTime+"" });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * DatabaseHelper.onCreate runs this as its only schema statement.
	 */
	public static String getCreateStr() {
		return CREATE_MESSAGES_TABLE;
	}




}
