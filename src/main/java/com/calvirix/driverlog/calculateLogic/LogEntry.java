/*
 * Models one entry of a driver's hours-of-service log and the rules that classify it. Entries are
 * chained through the public next and prev links, and the duration and state lookups walk those
 * links, so callers must keep the chain in time order. Much of an entry's meaning sits in the
 * free-form otherInfo text, which CalculateTimers.breakToMap splits into keys such as Reason,
 * Rules, Cycle, Deferral, Manifest and Code. The nested LogEntryType enum decides what each entry
 * counts as, and maps it to an HOS event type and code pair. DriverStatus turns driver-state
 * entries into status constants, and ViolationType maps stored violation ids. Date formatting goes
 * through one static formatter and a time zone that every instance shares.
 */
package com.calvirix.driverlog.calculateLogic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class LogEntry implements Comparable<LogEntry>
{
	/**
	 * Walks backward from the immediate predecessor and returns the first entry whose
	 * isDriverState() is true, or null when the start of the chain is reached. Deleted entries and
	 * non-state entries such as comments or intermediate logs are stepped over, because
	 * isDriverState() is false for them.
	 */
	public LogEntry getPrevDriverState()
	{
		LogEntry prev = this.prev;
		if (null != prev)
		{
			do
			{
				if (prev.isDriverState())
				{
					break;
				}
				prev = prev.prev;
			}
			while (null != prev);
		}

		return prev;
	}

	/**
	 * Mirror of getPrevDriverState: walks forward through next links, skips deleted and non-state
	 * entries, and returns null when no later driver state exists.
	 */
	public LogEntry getNextDriverState()
	{
		LogEntry next = this.next;
		if (null != next)
		{
			while (null != next)
			{
				if (next.isDriverState())
				{
					break;
				}
				next = next.next;
			}
		}

		return next;
	}

	/**
	 * The end point is the time of the nearest earlier driver state if one exists, and timeNow
	 * otherwise. The result is that end minus this entry's time, truncated to whole seconds.
	 * Example with no earlier state: timeNow 90,000 ms and this time 30,000 ms give 60. When an
	 * earlier state exists, the caller's timeNow is ignored.
	 */
	public int durationSec(long timeNow)
	{
		long d;
		LogEntry prev = this.prev;
		if (null != prev)
		{
			// The first candidate checked is this.prev itself, so an immediate predecessor that is
			// a driver state ends the search at once.
			while (!prev.isDriverState())
			{
				prev = prev.prev;
				if (prev == null)
				{
					break;
				}
			}

			if (null != prev)
			{
				timeNow = prev.getTime();
			}
		}

		d = timeNow - getTime();

		return (int) (d / 1000); 
	}

	/**
	 * Milliseconds until the next linked entry of any type, not just the next driver state. The
	 * last entry in the chain is measured against the wall clock, so its value grows on each call.
	 */
	public long duration()
	{
		long d;
		if (null == next)
			d = System.currentTimeMillis() - getTime();
		else
			d = next.getTime() - getTime();

		return d; 
	}

	/**
	 * A driver ID of "unidentified", in any letter case, never needs a sequence number. Otherwise
	 * the answer depends on the HOS event type falling in the 1..7 band (driver state up to
	 * diagnostic/malfunction). Types mapped to -1 or to the 20..23 band fail this test.
	 */
	public boolean isNeedSeqNumber()
	{
		if ("unidentified".equalsIgnoreCase(getDriverID()))
			return false;

		if (getEntryType().getHOSEventType() >= LogEntryType.HOS_EVENT_TYPE_DRIVER_STATE &&
				getEntryType().getHOSEventType() <= LogEntryType.HOS_EVENT_TYPE_DIAGNOSTIC_AND_MALFUNCTION)
			return true;

		return false;
	}

	/**
	 * The listed constants are exactly the values getHOSEventType can return besides -1. In effect
	 * this is true for every mapped event type, for any driver other than "unidentified".
	 */
	public boolean isNeedSeqNumberCa()
	{
		if ("unidentified".equalsIgnoreCase(getDriverID()))
			return false;

		return (getEntryType().getHOSEventType() == LogEntryType.HOS_EVENT_TYPE_DEFERRAL ||
				getEntryType().getHOSEventType() == LogEntryType.HOS_EVENT_TYPE_CYCLE_SET ||
				getEntryType().getHOSEventType() == LogEntryType.HOS_EVENT_TYPE_JURISDICTION_SET ||
				getEntryType().getHOSEventType() == LogEntryType.HOS_EVENT_TYPE_ADDITIONAL_HOURS_NOT_RECORDED ||
				getEntryType().getHOSEventType() == LogEntryType.HOS_EVENT_TYPE_DRIVER_STATE ||
				getEntryType().getHOSEventType() == LogEntryType.HOS_EVENT_TYPE_INTERMEDIATE ||
				getEntryType().getHOSEventType() == LogEntryType.HOS_EVENT_TYPE_DRIVE_INDICATION ||
				getEntryType().getHOSEventType() == LogEntryType.HOS_EVENT_TYPE_CERTIFICATION ||
				getEntryType().getHOSEventType() == LogEntryType.HOS_EVENT_TYPE_LOGIN_LOGOUT ||
				getEntryType().getHOSEventType() == LogEntryType.HOS_EVENT_TYPE_ENGINE_ON_OFF ||
				getEntryType().getHOSEventType() == LogEntryType.HOS_EVENT_TYPE_DIAGNOSTIC_AND_MALFUNCTION);

	}

	/**
	 * True for a SUBMIT entry and for a truck or jurisdiction switch (isRuleChanged). For any
	 * other type it is true only when an original time above zero was stored through setOrigTime.
	 * The field's default of -1 therefore gives false.
	 */
	public boolean isNeedRecalculate()
	{
		switch (_entryType) 
		{
		case SUBMIT:
			return true;
		default:
			if (_entryType.isRuleChanged())
			{
				return true;
			}
			else 
			{
				return _timeOrig > 0;	
			}
		}
	}

	public boolean isNeedToSubmit() 
	{
		return getEntryType().isNeedToSubmit();
	}

	/**
	 * Two lines: the grid short name, then the elapsed time from duration(), converted to seconds.
	 * Example: a driving entry lasting 5,400,000 ms gives "D\n01:30".
	 */
	public String getSummaryText()
	{
		return String.format("%s\n%s", getEntryType().getShortName(), convertSecToString(duration()/1000));
	}

	/**
	 * A negative input is flipped to positive, and seconds are dropped. Example: 3,725 gives h = 1
	 * and m = (3725 - 3600) / 60 = 2, so "01:02". Any total of 99 hours or more returns "99h+", so
	 * the result never shows more than two hour digits.
	 */
	public static String convertSecToString(long l)
	{
		int h;
		int m;

		if (l < 0)
			l *= -1;

		h = (int)l / 60 / 60;
		m = (int) (l - (h * 3600)) / 60;
		    
		if (h >= 99)
			return "99h+";
		else
			return String.format("%02d:%02d", h, m);
	}

	/**
	 * Every type except the two AG source markers is eligible for address resolution.
	 */
	public boolean needResolveAddress()
	{
		switch (getEntryType()) 
		{
		case AG_SOURCE_SET:
		case AG_SOURCE_CLEAR:
			return false;

		default:
			return true;
		}
	}

	/**
	 * Maps this entry's type to a driver status and attaches this entry to it. Because the
	 * returned constant is shared, any entry attached earlier is overwritten. An entry that is not
	 * a driver state, such as a comment, gives null.
	 */
	public DriverStatus getDriverState()
	{
		DriverStatus res = null;
		switch (getEntryType())
		{
		case STATE_OFF_DUTY:
			// An off-duty entry becomes OFF_DUTY_BREAK when its Reason value is "Break", compared
			// case-insensitively (see isBreak).
			if (isBreak())
				res = DriverStatus.OFF_DUTY_BREAK;
			else
				res = DriverStatus.OFF_DUTY;
			break;
		case STATE_SLEEP_BERTH:
			res = DriverStatus.SLEEP_BERTH;
			break;
		case STATE_ADVERSE_DRIVING:
			res = DriverStatus.ADVERSE_DRIVING;
			break;
		case STATE_DRIVING:
			res = DriverStatus.DRIVING;
			break;
		case STATE_ON_DUTY:
			res = DriverStatus.ON_DUTY_NOT_DRIVING;
			break;
		case YARD_MOVES:
			res = DriverStatus.YARD_MOVES;
			break;
		case AUTHORIZED_PERSONAL_USE:
			res = DriverStatus.AUTHORIZED_PERSONAL_USE;
			break;
		case AG_EXEMPTION_USE:	
			res = DriverStatus.AG_EXEMPTION_USE;
			break;
			
		default:
			break;
		}

		if (res != null)
			res.setLogEntry(this);
		return res;
	}

	/**
	 * Returns the first character of the Code value parsed from otherInfo, or the char 0 when
	 * there is no Code key. typeEquals uses this to tell apart entries of the same type.
	 */
	public char getEventCode()
	{
		Map<String, String> map = CalculateTimers.breakToMap(getOtherInfo());
		if (map.containsKey("Code"))
		{
			return map.get("Code").charAt(0);
		}
		else
			return 0;
	}

	/**
	 * Only data-diagnostic logged or cleared entries can qualify. It reads ordered tokens rather
	 * than a map, so Code must be the first token in otherInfo (its name compared
	 * case-insensitively). Its value must start with DIAG_UNIDENTIFIED_DRIVER.
	 */
	public boolean isUnidentifiedDriverDiagnostic()
	{
		if (getEntryType() != LogEntryType.DATA_DIAG_LOGGED && getEntryType() != LogEntryType.DATA_DIAG_CLEARED)
			return false;

		ArrayList<CalculateTimers.Tuple<String, String>> tokens = CalculateTimers.breakToTokens(getOtherInfo());
		if (tokens.size() == 0)
			return false;

		boolean valid = true;
		if (tokens.get(0).name.compareToIgnoreCase("Code") != 0)
			valid = false;
		
		String code = tokens.get(0).value;

		if (code == null || code.length() == 0)
			valid = false;	
		
		// The valid flag guards charAt, so a null or empty code returns false before it is
		// indexed.
		if (valid && code.charAt(0) != DIAG_UNIDENTIFIED_DRIVER)
			valid = false;

		return valid;
	}

	/**
	 * Converts the stored numeric cargo id through Rules.CargoType.fromId.
	 */
	public Rules.CargoType getCargoType()
	{
		return Rules.CargoType.fromId(getCargo_type()); 
	}

	/**
	 * Values for _hos_status, the lifecycle of an entry: active, inactive after a change, change
	 * requested, change rejected. STATUS_DEF is shown as "Active" by getStatusStr.
	 */
	public static final int STATUS_DEF = 0;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_INACTIVE = 2;
	public static final int STATUS_INACTIVE_CHANGE_REQ = 3;
	public static final int STATUS_INACTIVE_CHANGE_REJECT = 4;
	/**
	 * ORing 1, 2, 3 and 4 gives 7, a mask over the low three bits that hold these status values.
	 */
	public static final int STATUS_MASK = (STATUS_ACTIVE | STATUS_INACTIVE | STATUS_INACTIVE_CHANGE_REQ | STATUS_INACTIVE_CHANGE_REJECT);

	/**
	 * Bit layout of _status. Bits 5-7 (0xe0) hold a three-bit distance field read and written
	 * through a shift by 5. The setter caps it at 6.
	 */
	public static final int STATUS_HAS_MALFUNCTION_BIT = 0x08;
	public static final int STATUS_HAS_DIAGNOSTIC_BIT = 0x10;
	public static final int STATUS_DIST_FROM_VALID_GPS = 0xe0;

	/**
	 * REASON is looked up with its colon removed ("Reason") as a breakToMap key.
	 * ADD_MANIFEST_COMMENT is the prefix that getManifest strips and isAddManifest searches for.
	 */
	public static final String REASON = "Reason:";
	public static final String ADD_MANIFEST_COMMENT = "Manifest:";

	/**
	 * Malfunction codes are letters and diagnostic codes are digits. They are stored as the Code
	 * value in otherInfo, and getMalfunctionDiagStr gives the description for each.
	 */
	public static final char MALFUNCTION_POWER = 'P';
	public static final char MALFUNCTION_ENGINE_SYNC = 'E';
	public static final char MALFUNCTION_TIMING = 'T';
	public static final char MALFUNCTION_POSITION = 'L';
	public static final char MALFUNCTION_DATA_RECORD = 'R';
	public static final char MALFUNCTION_DATA_TRANSFER = 'S';
	public static final char MALFUNCTION_OTHER = 'O';

	public static final char DIAG_POWER = '1';
	public static final char DIAG_MOALFUNCTION_NOCODE = '0'; 
	public static final char DIAG_ENGINE_SYNC = '2';
	public static final char DIAG_MISSING_DATA = '3';
	public static final char DIAG_DATA_TRANSFER = '4';
	public static final char DIAG_UNIDENTIFIED_DRIVER = '5'; 
	public static final char DIAG_OTHER = '6';
	public static final char DIAG_OTHER_POSITION = '7';

	/**
	 * Values for _origin. ORIGIN_DEF is shown as "Driver", and isMissingRequiredFiled reports an
	 * origin of 0 or less as missing.
	 */
	public static final int ORIGIN_DEF = 0;
	public static final int ORIGIN_AUTO = 1;
	public static final int ORIGIN_DRIVER = 2;
	public static final int ORIGIN_AUTHENTICATED_USER = 3;
	public static final int ORIGIN_ASSUMED_FROM_UNIDENTIFIED_DRIVER_PROFILE = 4;
	public static final int ORIGIN_UNKNOWN = 99;
	
	/**
	 * The grouped cases fall through to true. DIAG_OTHER_POSITION, DIAG_MOALFUNCTION_NOCODE and
	 * any other character fall through to false.
	 */
	public boolean isValidHosMalfunctionDiagnosticCode(char ch)
	{
		switch (ch)
		{
		case MALFUNCTION_POWER:
		case MALFUNCTION_ENGINE_SYNC:
		case MALFUNCTION_TIMING:
		case MALFUNCTION_POSITION:
		case MALFUNCTION_DATA_RECORD:
		case MALFUNCTION_DATA_TRANSFER:
		case MALFUNCTION_OTHER:
			
		case DIAG_POWER:
		case DIAG_ENGINE_SYNC:
		case DIAG_MISSING_DATA:
		case DIAG_DATA_TRANSFER:
		case DIAG_UNIDENTIFIED_DRIVER: 
		case DIAG_OTHER:
			return true;
			
		case DIAG_OTHER_POSITION:
			
		default:
			return false;
		}
	}
	
	/**
	 * Returns DIAG_MOALFUNCTION_NOCODE when otherInfo is empty, when it has no Code key, when the
	 * code is not exactly one character, or when isValidHosMalfunctionDiagnosticCode rejects it.
	 * Example: if breakToMap yields Code = "E", the result is MALFUNCTION_ENGINE_SYNC.
	 */
	public char getMalfunctionDiagnosticCode()
	{
		char res = DIAG_MOALFUNCTION_NOCODE;
		String code = getOtherInfo();
		if (code == null || code.isEmpty())
			return res;

		HashMap<String, String> params = CalculateTimers.breakToMap(getOtherInfo());
		if (!params.containsKey("Code"))
			return res;

		code = params.get("Code");
		if (code.length() != 1)
			return res;
		else if (!isValidHosMalfunctionDiagnosticCode(code.charAt(0)))
			return res;
		
		res = code.charAt(0);
		return res;
	}

	/**
	 * Reads the character straight after a leading "Code:", which is index 5, without calling
	 * breakToMap. So it depends on the exact layout that getMalfunctionDiagOtherInfo writes. It
	 * returns null for entries that are not malfunction or diagnostic entries, and for text that
	 * is shorter or differently prefixed. DIAG_OTHER_POSITION is folded into DIAG_OTHER, and no
	 * other validation is done.
	 */
	public static Character getMalfunctionDiagCode(LogEntry logEntry)
	{
		if (!logEntry.isMalfunctionDiag())
			return null;

		String s = logEntry.getOtherInfo();
		if (s != null && s.length() >= 6 && s.startsWith("Code:"))
		{
			char c = s.charAt(5);
			c = c == DIAG_OTHER_POSITION ? DIAG_OTHER : c;
			return c;
		}
		else
			return null;
	}

	/**
	 * True for malfunction and data-diagnostic entries, both logged and cleared.
	 */
	public boolean isMalfunctionDiag()
	{
		switch (getEntryType()) 
		{
		case MALFUNCTION_LOGGED:
		case MALFUNCTION_CLEARED:
		case DATA_DIAG_LOGGED:
		case DATA_DIAG_CLEARED:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Builds the otherInfo text that getMalfunctionDiagCode parses back. Example:
	 * MALFUNCTION_POWER gives "Code:P, Description:Malfunction - Power compliance".
	 */
	public static String getMalfunctionDiagOtherInfo(char type)
	{
		return "Code:" + type + ", Description:" + getMalfunctionDiagStr(type);
	}

	/**
	 * The switch has no default branch, so any unlisted character, including
	 * DIAG_MOALFUNCTION_NOCODE, keeps the "NA" result.
	 */
	public static String getMalfunctionDiagStr(char type)
	{
		String res = "NA";
		switch (type)
		{
		case MALFUNCTION_ENGINE_SYNC:
			res = "Malfunction - Engine synchronization compliance";
			break;

		case MALFUNCTION_POWER:
			res = "Malfunction - Power compliance";
			break;

		case MALFUNCTION_TIMING:
			res = "Malfunction - Timing compliance";
			break;

		case MALFUNCTION_POSITION:
			res = "Malfunction - Positioning compliance";
			break;

		case MALFUNCTION_DATA_RECORD:
			res = "Malfunction - Data recording compliance";
			break;

		case MALFUNCTION_DATA_TRANSFER:
			res = "Malfunction - Data transfer compliance";
			break;

		case MALFUNCTION_OTHER:
			res = "Malfunction - Other detected malfunction";
			break;

		case DIAG_POWER:
			res = "Diagnostic - Power data event";
			break;

		case DIAG_ENGINE_SYNC:
			res = "Diagnostic - Engine synchronization event";
			break;

		case DIAG_MISSING_DATA:
			res = "Diagnostic - Missing required data event";
			break;

		case DIAG_DATA_TRANSFER:
			res = "Diagnostic - Data transfer event";
			break;

		case DIAG_UNIDENTIFIED_DRIVER:
			res = "Diagnostic - Unidentified driving records event";
			break;

		case DIAG_OTHER:
			res = "Diagnostic - Other identified event";
			break;

		case DIAG_OTHER_POSITION:
			res = "Diagnostic - Other, Position identified event";
			break;
		}

		return res;
	}

	/**
	 * Adds the label of each missing field to the caller's list, but only for the seven listed
	 * driver-state types; every other type adds nothing. It returns whether the list is non-empty
	 * afterwards, so a list that already holds items yields true. Coordinates count as missing
	 * while they still hold the 360 default, and odometer and engine hours count as missing when 0
	 * or less. A sequence number is required only when isNeedSeqNumber() says so.
	 */
	public boolean isMissingRequiredFiled(List<String> result)
	{
		switch (_entryType) 
		{
		case STATE_OFF_DUTY:
		case AUTHORIZED_PERSONAL_USE:
		case STATE_SLEEP_BERTH:
		case STATE_ADVERSE_DRIVING:
		case STATE_DRIVING:
		case STATE_ON_DUTY:
		case YARD_MOVES:
		{
			if (isNeedSeqNumber())
			{
				if (_seqNumber == 0)
				{
					result.add("Seq Number");
				}
			}
			
			if (isNullOrEmpty(_driver_id))
			{
				result.add("DriverId");
			}
			
			if (_hos_status <= 0)
			{
				result.add("Status");
			}
			
			if (_origin <= 0)
			{
				result.add("Origin");
			}
			
			if (isNullOrEmpty(_truck_id))
			{
				result.add("VehicleId");
			}
			
			if (_hos_status <= 0)
			{
				result.add("Status");
			}
			
			if (_longitude == 360)
			{
				result.add("Latitude");
			}
			
			if (_latitude == 360)
			{
				result.add("Longitude");
			}
			
			if (_time == 0)
			{
				result.add("Time");
			}
			
			if (_odometer <= 0)	
			{
				result.add("Odometer");
			}
			
			if (_engHoures <= 0)
			{
				result.add("EngineHours");
			}
			
			break;
		}
		}
		
		return result.size() > 0;
	}
	
	/**
	 * Package-private helper that treats null and "" alike.
	 */
	boolean isNullOrEmpty(String s)
	{
		return (s == null || s.length() == 0);
	}

	/**
	 * Formats a count of seconds as hours:minutes with two-digit minutes and unpadded hours;
	 * negative input gives "NA". Example: 5,430 s gives h = 1 and m = (5430 / 60) % 60 = 30, so
	 * "1:30".
	 */
	public static String getEngineHoursSecStr(long engHour)
	{
		if (engHour < 0)
			return "NA";

		String res;
		long h = engHour / 60 / 60;
		long m = (engHour / 60) % 60;
		
		if (m < 10)
			res = h + ":0" + m;
		else
			res = h + ":" + m;
		
		return res;
	}

	/**
	 * True only for jurisdiction switches (isSwitchRule, which leaves out SWITCH_TRUCK) that were
	 * recorded automatically.
	 */
	public boolean isAutoSwitchRule()
	{
		return getEntryType().isSwitchRule() && getOrigin() == ORIGIN_AUTO;
	}



	/**
	 * Set and read through get_/set_endAutoDriving and carried over by the copy constructor.
	 * Nothing else in this class reads it.
	 */
	long _endAutoDriving;
	long _drive_seqNumber = 0;
	String _driver_id;
	String _deviceIdentifier;
	String _driverComment;
	String _unidentifiedReviewBy;
	String coDriver;

	public String getCoDriver() {
		return coDriver;
	}

	public void setCoDriver(String coDriver) {
		this.coDriver = coDriver;
	}

	LogEntryType _entryType;
	/**
	 * 360 marks a coordinate that was never set. Both isMissingRequiredFiled and the
	 * officer-screen strings test for this value, and the officer-screen strings also treat 0.0 as
	 * missing.
	 */
	double _longitude = 360;
	double _latitude = 360; 
	String _city = "";
	String _state = ""; 
	/**
	 * -1 marks an unset time. For _timeOrig it means no original time was kept, so getOrigTime
	 * falls back to _time.
	 */
	long _time = -1;
	long _timeOrig = -1;
	double _odometer = 0;
	String _otherInfo = "";
	float _speed = -1;
	boolean _isDeleted = false;
	String _gpsAddress = "";
	String _gpsCountry = "";
	String _gpsPostalCode = "";
	long _gpsTime = -1;
	String _jbus = "";
	String _nearestCity = "";
	String _truck_id = "";
	String trailer1;
	String trailer2;
	
	String _vin;
	/**
	 * isSynced() treats only the value 1 as synced.
	 */
	int _sync = 0;
	/**
	 * 0 means unassigned. isMissingRequiredFiled reports "Seq Number" when this is 0 and a
	 * sequence number is needed. The Ca variant is chosen for the officer screen by
	 * getSeqNumberForOfficerScreen.
	 */
	long _seqNumber = 0;
	long _seqNumberCa = 0;
	String editedByPersonnelId;
	String batteryStatus = "";

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	String extraData = "";

	public int get_flags() {
		return _flags;
	}

	public void set_flags(int _flags) {
		this._flags = _flags;
	}

	public String getTrailer1() {
		return trailer1;
	}

	public void setTrailer1(String trailer1) {
		this.trailer1 = trailer1;
	}

	public String getTrailer2() {
		return trailer2;
	}

	public void setTrailer2(String trailer2) {
		this.trailer2 = trailer2;
	}

	public int getCargo_type() {
		return _cargo_type;
	}

	public void setCargo_type(int _cargo_type) {
		this._cargo_type = _cargo_type;
	}

	public int get_odometer_flag() {
		return _odometer_flag;
	}

	public void set_odometer_flag(int _odometer_flag) {
		this._odometer_flag = _odometer_flag;
	}

	String shippingDocument;
	int _origin = 0; // see ORIGIN_* constants
	int _status = 0; // bit 3: malfunction, bit 4: diagnostic, bits 5-7: distance since last valid GPS
	int _hos_status = 0; // see STATUS_* constants
	/**
	 * Engine hours. toString formats this value with getEngineHoursSecStr, which reads it as
	 * seconds.
	 */
	long _engHoures = 0;
	String _geoLocation = "";
	int _violation_type = 0;
	String _violation_rule = "";
	int _odometer_flag = 0;
	int _cargo_type = 0;
	int _flags = 0;
	
	/**
	 * Key prefixes matched with startsWith on each comma-separated token of the jbus string.
	 */
	public static final String KEY_ENG_HOURS = "engH";
 	public static final String KEY_VEHICLE_ID = "vid";
 	
	public String getUnidentifiedReviewBy() {
		return _unidentifiedReviewBy;
	}

	public void setUnidentifiedReviewBy(String _unidentifiedReviewBy) {
		this._unidentifiedReviewBy = _unidentifiedReviewBy;
	}
	
	public String getEditedByPersonnelId() {
		return editedByPersonnelId;
	}

	public void setEditedByPersonnelId(String editedByPersonnelId) {
		this.editedByPersonnelId = editedByPersonnelId;
	}

	public String getBatteryStatus() {
		return batteryStatus;
	}

	public void setBatteryStatus(String batteryStatus) {
		this.batteryStatus = batteryStatus;
	}

	public void setDriverComment(String s)
	{
		_driverComment = s;
	}

	public String getDriverComment()
	{
		return _driverComment;
	}

	public String getViolationRule()
	{
		return _violation_rule;
	}

	public void setViolationRule(String violationRule)
	{
		_violation_rule = violationRule;
	}

	public int getViolationType()
	{
		return _violation_type;
	}

	public void setViolationType(int violationType)
	{
		_violation_type = violationType;
	}

	/**
	 * The entry type stays null until setEntryType is called. Many methods dereference it, so it
	 * should be set before use.
	 */
	public LogEntry()
	{
		_hos_status = STATUS_ACTIVE;
	}

	public LogEntry(LogEntryType type)
	{
		_entryType = type;
		_hos_status = STATUS_ACTIVE;
	}
	
	
	/**
	 * Copies scalar fields and shares string references. The copy starts unlinked (next and prev
	 * are null) with an empty manifest list. GPS address, country, postal code and time, the
	 * trailers, co-driver, battery status, linked time and all sequence numbers are not copied, so
	 * they keep their defaults.
	 */
	public LogEntry(LogEntry logEntry)
	{
		_entryType = logEntry._entryType;
		_driver_id = logEntry._driver_id;
		_longitude = logEntry._longitude;
		_latitude = logEntry._latitude;
		_city = logEntry._city;
		_state = logEntry._state;
		_time = logEntry._time;
		_timeOrig = logEntry._timeOrig;
		_odometer = logEntry._odometer;
		_otherInfo = logEntry._otherInfo;
		_speed = logEntry._speed;
		_isDeleted = logEntry._isDeleted;
		_jbus = logEntry._jbus;
		_nearestCity = logEntry._nearestCity;
		_truck_id = logEntry._truck_id;

		_sync = logEntry._sync;

		_origin = logEntry._origin;
		_status = logEntry._status;
		_hos_status = logEntry._hos_status;
		_engHoures = logEntry._engHoures;
		_geoLocation = logEntry._geoLocation;
		_violation_type = logEntry._violation_type;
		_violation_rule = logEntry._violation_rule;
		_hos_status = logEntry._hos_status;

		_driverComment = logEntry._driverComment;

		_unidentifiedReviewBy = logEntry._unidentifiedReviewBy;
		_vin = logEntry._vin;
		shippingDocument = logEntry.shippingDocument;
		_deviceIdentifier = logEntry._deviceIdentifier;

		_odometer_flag = logEntry._odometer_flag;

		editedByPersonnelId = logEntry.editedByPersonnelId;
		_endAutoDriving = logEntry._endAutoDriving;

		_cargo_type = logEntry._cargo_type;
		
		extraData = logEntry.extraData;
		
		_flags = logEntry._flags;
	}

	public String getDeviceIdentifier()
	{
		return _deviceIdentifier;
	}

	public void setDeviceIdentifier(String deviceIdentifier)
	{
		this._deviceIdentifier = deviceIdentifier;
	}	
	
	public long get_endAutoDriving()
	{
		return _endAutoDriving;
	}

	public void set_endAutoDriving(long _endAutoDriving)
	{
		this._endAutoDriving = _endAutoDriving;
	}
	
	public String get_vin() {
		return _vin;
	}

	public void set_vin(String _vin) {
		this._vin = _vin;
	}

	public String getShippingDocument()
	{
		return shippingDocument;
	}

	public void setShippingDocument(String shippingDocument)
	{
		this.shippingDocument = shippingDocument;
	}	
	
	public String getDriverID()
	{
		return _driver_id;
	}
	public void setDriverID(String id)
	{
		_driver_id = id;
	}

	public LogEntryType getEntryType()
	{
		return _entryType;
	}
	public void setEntryType(LogEntryType type)
	{
		_entryType = type;
	}
	
	/**
	 * An id with no matching constant gives LogEntryType.UNKNOWN, not null.
	 */
	public void setEntryType(int id)
	{
		_entryType = LogEntryType.fromId(id);
	}

	public double getLongitude()
	{
		return _longitude;
	}

	public void setLongitude(double longitude)
	{
		_longitude = longitude;
	}
	
	public double getLatitude()
	{
		return _latitude;
	}
	
	public void setLatitude(double latitude) 
	{
		this._latitude = latitude;
	}

	/**
	 * A latitude of 0.0 or 360 counts as no position. It then shows "E" when the malfunction bit
	 * is set and Flags marks a position malfunction in _flags, "M" when both city and state are
	 * filled, and "X" otherwise. A real value is rounded to two decimals in the default locale,
	 * e.g. 41.8781 gives "41.88".
	 */
	public String getLatitudeOfficerScreenString()
	{
		return _latitude == 0.0 || _latitude == 360 ? (hasMalfunction() && Flags.isSet(get_flags(), Flags.MALFUNCTION_POSITION) ? 
				"E" :
				(!isNullOrEmpty(getState()) && !isNullOrEmpty(getCity()) ? "M" : "X")) : 
					String.format("%.2f", _latitude);
	}

	/**
	 * Same rules as the latitude string, applied to longitude.
	 */
	public String getLongitudeOfficerScreenString()
	{
		return _longitude == 0.0 || _longitude == 360 ? (hasMalfunction() && Flags.isSet(get_flags(), Flags.MALFUNCTION_POSITION) ? 
				"E" :
				(!isNullOrEmpty(getState()) && !isNullOrEmpty(getCity()) ? "M" : "X")) : 
					String.format("%.2f", _longitude);
	}

	public long getTime()
	{
		return _time;
	}
	public void setTime(long time)
	{
		_time = time;
	}
	/**
	 * An unset original time (-1) falls back to the current time, so compareTo and backTimeWasSet
	 * always have a value to compare.
	 */
	public long getOrigTime()
	{
		return _timeOrig == -1 ? _time : _timeOrig;
	}
	public void setOrigTime(long time)
	{
		_timeOrig = time;
	}
	
	public boolean isSynced()
	{
		return (_sync == 1 ? true : false);
	}

	/**
	 * True when an original time is known and differs from the current one. Example: orig 1000 and
	 * time 2000 give true; an unset orig falls back to the time itself and gives false.
	 */
	public boolean backTimeWasSet()
	{
		return getOrigTime() > -1 && getOrigTime() != getTime();
	}

	public double getOdometer()
	{
		return _odometer;
	}

	/**
	 * Text that does not parse, including null (parseDouble throws NullPointerException, which is
	 * caught here), stores 0. isMissingRequiredFiled then reports the odometer as missing.
	 */
	public void setOdometer(String odometer)
	{
		double d = 0;
		try
		{
			d = Double.parseDouble(odometer);
		}
		catch (Exception e)
		{

		}

		_odometer = d; 
	}

	public void setOdometer(double odometer)
	{
		this._odometer = odometer;
	}	
	
	public String getCity()
	{
		return _city;
	}
	/**
	 * Null is stored as "", so the isNullOrEmpty checks and toString see an empty string instead.
	 */
	public void setCity(String city)
	{
		if (city == null)
			_city = "";
		else
			_city = city;
	}

	public String getState()
	{
		return _state;
	}
	public void setState(String state)
	{
		if (state == null)
			_state = "";
		else
			_state = state;
		
	}

	/**
	 * Compares numeric ids rather than constants; either intermediate variant counts.
	 */
	public boolean isIntermediateLog()
	{
		return (_entryType.id() == LogEntryType.INTERMEDIATE_LOG.id() || _entryType.id() == LogEntryType.INTERMEDIATE_LOG_REDUCED.id()); 
	}

	public boolean isOtherInfoSet()
	{
		return _otherInfo != null && _otherInfo.length() > 0;		
	}

	public boolean isDriverCommentSet()
	{
		return _driverComment != null && _driverComment.length() > 0;		
	}

	public String getOtherInfo()
	{
		return _otherInfo;
	}

	/**
	 * Only COMMENT entries qualify, and the "Manifest:" marker may appear anywhere in otherInfo.
	 * getManifest uses a separate path for ADD_MANIFEST entries.
	 */
	public boolean isAddManifest()
	{
		if (_entryType.id() != LogEntryType.COMMENT.id())
			return false;

		if (!isOtherInfoSet())
			return false;

		return _otherInfo.contains(ADD_MANIFEST_COMMENT);
	}

	public void setOtherInfo(String otherInfo)
	{
		_otherInfo = otherInfo;
	}

	/**
	 * Casts without a type check, so obj must be a LogEntry, and this entry's driver ID must be
	 * non-null. Two entries match on driver ID (ignoring case), entry type and event code; their
	 * times are not compared.
	 */
	public boolean typeEquals(Object obj) 
	{
		if (obj == null)
		{
			return false;
		}

		LogEntry le = (LogEntry) obj;

		if (!this.getDriverID().equalsIgnoreCase(le.getDriverID()))
		{
			return false;
		}

		if (this.getEntryType() != le.getEntryType())
		{
			return false;
		}

		if (this.getEventCode() != le.getEventCode())
		{
			return false;
		}

		return true;
	}

	/**
	 * Deleted entries and entries with a pending change request are locked, whatever their type
	 * allows.
	 */
	public boolean isEditable()
	{
		if (isDeleted() || getHosStatus() == STATUS_INACTIVE_CHANGE_REQ)
		{
			return false;	
		}
		else
			return _entryType.isEditable();
	}

	/**
	 * Deleted entries never count as driver states, which is how the prev/next walks skip them.
	 */
	public boolean isDriverState()
	{
		if (isDeleted())
		{
			return false;	
		}
		else
			return _entryType.isDriverState();
	}

	public boolean isForIntermediateLog()
	{
		if (isDeleted())
		{
			return false;	
		}
		else
			return _entryType.isForIntermediateLog();
	}

	/**
	 * Unlike the neighbouring predicates, this one does not check whether the entry is deleted.
	 */
	public boolean isEndViolation() 
	{
		switch (_entryType) 
		{
		case AUTHORIZED_PERSONAL_USE:
		case STATE_OFF_DUTY:
		case STATE_SLEEP_BERTH:
		case STATE_ON_DUTY:
			return true;
		
		default:
			return false;
		}
		
	}

	public boolean isOnDutyState()
	{
		if (isDeleted())
		{
			return false;	
		}
		else
			return _entryType.isOnDutyState();
	}

	public boolean isDrivingNow()
	{
		if (isDeleted())
		{
			return false;	
		}
		else
			return _entryType.isDrivingNow();
	}

	public boolean isOnDutyNonDriverState()
	{
		if (isDeleted())
		{
			return false;	
		}
		else
			return _entryType.isOnDutyNonDriverState();
	}

	public boolean isResting()
	{
		if (isDeleted())
		{
			return false;	
		}
		else
			return _entryType.isResting();
	}

	public float getSpeed()
	{
		return _speed;
	}
	public void setSpeed(float speed)
	{
		_speed = speed;
	}

	/**
	 * Each manifest string is stored as its own key, so adding the same value twice keeps one
	 * entry. The getter returns the live map, not a copy.
	 */
	private HashMap<String, String> manifestList = new HashMap<String, String>();

	public HashMap<String, String> getManifestList()
	{
		return manifestList;
	}

	public void setManifestList(HashMap<String, String> manifestList)
	{
		this.manifestList = manifestList;
	}

	public void addManifestToList(String str)
	{
		manifestList.put(str, str);
	}
	
	/**
	 * An ADD_MANIFEST entry returns the text after the "Manifest:" prefix, e.g. "Manifest:ABC123"
	 * gives "ABC123". If the prefix is missing or nothing follows it, the second branch does not
	 * apply to that type, so the result is null. Login and truck or trailer switch entries return
	 * the Manifest key parsed from otherInfo.
	 */
	public String getManifest()
	{
		if (getEntryType() == LogEntryType.ADD_MANIFEST)
		{
			String s = getOtherInfo();
			if (getOtherInfo() != null && getOtherInfo().startsWith(ADD_MANIFEST_COMMENT))
			{
				s = getOtherInfo().substring(ADD_MANIFEST_COMMENT.length());
				if (s != null && s.length() > 0)
					return s;
			}
		}

		if (getEntryType() == LogEntryType.LOGIN || getEntryType() == LogEntryType.SWITCH_TRUCK || getEntryType() == LogEntryType.SWITCH_TRAILER)
		{
			String s = getOtherInfo();
			if (s != null && !s.isEmpty())
			{
				final Map<String, String> props = CalculateTimers.breakToMap(getOtherInfo());
				if (props.containsKey("Manifest"))
				{
					return props.get("Manifest");
				}
				
			}
		}

		return null;
	}

	/**
	 * The reason checks below all require an off-duty entry, and they compare the Reason value
	 * case-insensitively.
	 */
	public boolean isWaiting()
	{
		return getEntryType() == LogEntryType.STATE_OFF_DUTY && getReason() != null && getReason().equalsIgnoreCase("Waiting time");
	}

	public boolean isEndOfShift() 
	{
		return getEntryType() == LogEntryType.STATE_OFF_DUTY && getReason() != null && getReason().equalsIgnoreCase("End of shift");
	}
	
	public boolean isNewDriver()
	{
		return getEntryType() == LogEntryType.STATE_OFF_DUTY && getReason() != null && getReason().equalsIgnoreCase("New driver");
	}


	public boolean isBreak()
	{
		return getEntryType() == LogEntryType.STATE_OFF_DUTY && getReason() != null && getReason().equalsIgnoreCase("Break");
	}

	public boolean isOffDutyReason(final String _reason)
	{
		return getEntryType() == LogEntryType.STATE_OFF_DUTY && getReason() != null && getReason().equalsIgnoreCase(_reason);
	}

	/**
	 * The key is REASON with its colon removed. The result is null when otherInfo is empty or has
	 * no Reason key.
	 */
	public String getReason() 
	{
		final String s = getOtherInfo();
		if (s == null || s.isEmpty())
		{
			return null;	
		}
		
		final Map<String, String> props = CalculateTimers.breakToMap(getOtherInfo());
		final String key = REASON.replace(":", "");
		if (props.containsKey(key))
		{
			return props.get(key);
		}

		return null;
	}

	/**
	 * Falls back to "us" when otherInfo is empty or has no Rules key. Note that the defaults
	 * differ across these accessors: getDeferralTime gives "" and getCycle gives null.
	 */
	public String getRules()
	{
		final String s = getOtherInfo();
		if (s == null || s.isEmpty())
		{
			return "us";	
		}
		final Map<String, String> props = CalculateTimers.breakToMap(getOtherInfo());
		final String key = "Rules".replace(":", "");
		if (props.containsKey(key))
		{
			return props.get(key);
		}

		return "us";
	}

	public String getDeferralTime()
	{
		final String s = getOtherInfo();
		if (s == null || s.isEmpty())
		{
			return "";	
		}
		final Map<String, String> props = CalculateTimers.breakToMap(getOtherInfo());
		final String key = "Deferral".replace(":", "");
		if (props.containsKey(key))
		{
			return props.get(key);
		}

		return "";
	}

	public String getCycle() 
	{
		final String s = getOtherInfo();
		if (s == null || s.isEmpty())
		{
			return null;	
		}
		final Map<String, String> props = CalculateTimers.breakToMap(getOtherInfo());
		final String key = "Cycle".replace(":", "");
		if (props.containsKey(key))
		{
			return props.get(key);
		}
		
		return null;
	}

	public boolean isDeleted()
	{
		return _isDeleted;
	}
	/**
	 * Deleting an active entry demotes it to STATUS_INACTIVE, while other statuses are kept.
	 * Clearing the flag does not restore STATUS_ACTIVE.
	 */
	public void setIsDeleted(boolean f)
	{
		_isDeleted = f;
		if (_isDeleted && _hos_status == STATUS_ACTIVE)
			setHosStatus(STATUS_INACTIVE);
	}


	/**
	 * One time zone and one formatter shared by all entries. The format is month/day/year, a
	 * 12-hour clock with AM/PM, and the zone abbreviation.
	 */
	static TimeZone timeZone = TimeZone.getDefault();
	final static SimpleDateFormat shortDateFormat = new SimpleDateFormat("M/d/yyyy hh:mm a zzz");

	public static String getShortDateString(Calendar c)
	{
		// Applied again on every call, so a zone changed through setTimeZone takes effect on the
		// next format.
		shortDateFormat.setTimeZone(timeZone);
		return shortDateFormat.format(c.getTime());
	}

	/**
	 * Any exception gives "Error". toString passes -1 for unset times, which formats as the moment
	 * just before the epoch.
	 */
	public static String getShortDateString(long l)
	{
		try
		{
			Calendar c = Calendar.getInstance(timeZone);
			c.setTimeInMillis(l);
			return getShortDateString(c);
		}
		catch (Exception e)
		{
			return "Error";
		}
	}
	
	public static void setTimeZone(final TimeZone tz)
	{
		timeZone = tz;
	}

	public String getGpsAddress()
	{
		return _gpsAddress;
	}
	public void setGpsAddress(String value)
	{
		_gpsAddress = value;
	}

	public String getGpsCountry()
	{
		return _gpsCountry;
	}
	public void setGpsCountry(String value)
	{
		_gpsCountry = value;
	}
	public String getGpsPostalCode()
	{
		return _gpsPostalCode;
	}
	public void setGpsPostalCode(String value)
	{
		_gpsPostalCode = value;
	}

	public long getGpsTime()
	{
		return _gpsTime;
	}
	public void setGpsTime(long value)
	{
		_gpsTime = value;
	}

	public void setJBus(String jbus)
	{
		_jbus = jbus;
	}
	public void setNearestCity(String city)
	{
		_nearestCity = city;
	}
	public void setTruckId(String id)
	{
		_truck_id = id;
	}
	public void setSync(int sync)
	{
		_sync = sync;
	}


	public boolean isJBusSet()
	{
		return _jbus != null && _jbus.length() > 0;		
	}

	public String getJBus()
	{
		return _jbus;
	}

	public String getNearestCity()
	{
		return _nearestCity;
	}

	public String getTruckId()
	{
		return _truck_id;
	}

	/**
	 * -1 when no jbus data is stored; otherwise the value parsed by extractEngineMin.
	 */
	public long getEngineMin()
	{
		if (_jbus == null || _jbus.length() == 0)
			return -1;
		return extractEngineMin(_jbus);
	}

	public String getVID()
	{
		if (_jbus == null || _jbus.length() == 0)
			return null;
		return extractVID(_jbus);
	}


	/**
	 * Splits on commas and does not trim a token before matching it, so a key must follow the
	 * comma with no space. The value is the text after the first colon, trimmed. Null input or a
	 * missing key gives null.
	 */
	public static String extractVID(String jbus)
	{
		try
		{
			String[] tokens = jbus.split(",");

			for (String token : tokens)
			{
				if (token.startsWith(KEY_VEHICLE_ID))
				{
					String subTokens[] = token.split(":");
					if (subTokens.length >= 2)
					{
						return subTokens[1].trim();
					}
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}

		return null;

	}

	/**
	 * Returns the first matching token's hours × 60 + minutes. Example: "engH:12:30" gives 12 × 60
	 * + 30 = 750. No match, too few fields, or a number that fails to parse gives -1.
	 */
	public static long extractEngineMin(String jbus)
	{
		long min = -1;

		try 
		{
			String[] tokens = jbus.split(",");

			for (String token : tokens)
			{
				// token format: engH:<hours>:<minutes>
				if (token.startsWith(KEY_ENG_HOURS))
				{
					String subTokens[] = token.split(":"); 
					if (subTokens.length >= 3)
					{
						return (Integer.parseInt(subTokens[1]) * 60L) + Integer.parseInt(subTokens[2]);
					}
				}
			}
		}
		catch (Exception e) 
		{
			return -1;
		}

		return min;
	}

	public void setOrigin(int i)
	{
		_origin = i;
	}

	public int getOrigin()
	{
		return _origin;
	}

	/**
	 * ORIGIN_DEF and ORIGIN_DRIVER both display as "Driver"; unknown values, including
	 * ORIGIN_UNKNOWN, display as "NA".
	 */
	public String getOriginStr()
	{
		switch (_origin)
		{
		case ORIGIN_AUTO: return "Auto";
		case ORIGIN_DEF:
		case ORIGIN_DRIVER: return "Driver";
		case ORIGIN_AUTHENTICATED_USER: return "Authenticated User";
		case ORIGIN_ASSUMED_FROM_UNIDENTIFIED_DRIVER_PROFILE: return "Assumed Unidentified";
		default:
			return "NA";
		}
	}

	public String getStatusStr()
	{
		switch (getHosStatus())
		{
		case STATUS_DEF:
		case STATUS_ACTIVE: return "Active";
		case STATUS_INACTIVE: return "Inactive Changed";
		case STATUS_INACTIVE_CHANGE_REQ: return "Inactive Change requested";
		case STATUS_INACTIVE_CHANGE_REJECT: return "Inactive Change rejected";
		default:
			return "NA";
		}
	}

	public int getStatusRaw()
	{
		return _status;
	}
	public void setStatusRaw(int status)
	{
		_status = status;
	}

	public int getHosStatus()
	{
		return _hos_status;
	}
	public void setHosStatus(int status)
	{
		_hos_status = status;
	}

	/**
	 * The diagnostic and malfunction flags are single bits of _status. Their setters change only
	 * their own bit and leave the rest.
	 */
	public boolean hasDiagnostic()
	{
		return (_status & STATUS_HAS_DIAGNOSTIC_BIT) != 0;
	}

	public void setHasDiagnostic(boolean set)
	{
		if (set)
			_status = _status | STATUS_HAS_DIAGNOSTIC_BIT;
		else
			_status = _status & ~STATUS_HAS_DIAGNOSTIC_BIT;
	}

	public boolean hasMalfunction()
	{
		return (_status & STATUS_HAS_MALFUNCTION_BIT) != 0;
	}

	public void setHasMalfunction(boolean set)
	{
		if (set)
			_status = _status | STATUS_HAS_MALFUNCTION_BIT;
		else
			_status = _status & ~STATUS_HAS_MALFUNCTION_BIT;
	}

	/**
	 * Masks bits 5-7 and shifts them down. Example: _status 0x48 gives (0x48 & 0xe0) >> 5 = 2, and
	 * that same value also has the malfunction bit set.
	 */
	public int getDistanceSinceLastGPS()
	{
		return (_status & STATUS_DIST_FROM_VALID_GPS) >> 5;
	}

	/**
	 * Values above 6 are capped. The old field is cleared before the new one is ORed in, so the
	 * other bits survive. Example: 9 is capped to 6 and stored as 0xC0.
	 */
	public void setDistanceSinceLastGPS(int value)
	{
		if (value > 6)
			value = 6;

		int d = value << 5;
		_status = _status & ~STATUS_DIST_FROM_VALID_GPS;
		_status = _status | d; 
	}

	public long getEngHoures()
	{
		return _engHoures;
	}

	public void setEngHoures(long hours)
	{
		_engHoures = hours;
	}

	public String getGeoLocation()
	{
		return _geoLocation;
	}

	public void setGeoLocation(String geoLocation)
	{
		_geoLocation = geoLocation;
	}

	public long getSeqNumber()
	{
		return _seqNumber;
	}

	/**
	 * Uses the Ca sequence number whenever isNeedSeqNumberCa() is true, which is any mapped HOS
	 * event type for a driver other than "unidentified".
	 */
	public long getSeqNumberForOfficerScreen()
	{
		return isNeedSeqNumberCa() ? getSeqNumberCa() : getSeqNumber();
	}

	public void setSeqNumber(long seqNumber) 
	{
		this._seqNumber = seqNumber;
	}

	public long getSeqNumberCa()
	{
		return _seqNumberCa;
	}

	public void setSeqNumberCa(long seqNumberCa) 
	{
		this._seqNumberCa = seqNumberCa;
	}

	public long getDriveSeqNumber()
	{
		return _drive_seqNumber;
	}

	public void setDriveSeqNumber(long _drive_seqNumber) 
	{
		this._drive_seqNumber = _drive_seqNumber;
	}

	long _linkedTime = 0;

	public long getLinkedTime() 
	{
		return _linkedTime;
	}

	public void setLinkedTime(long linkedTime) 
	{
		this._linkedTime = linkedTime;
	}

	/**
	 * Orders entries by original time, falling back to the current time, so an entry whose time
	 * was moved still sorts at its original place. Equal times compare as 0.
	 */
	@Override
	public int compareTo(LogEntry entry)
	{
		if (getOrigTime() < entry.getOrigTime())
			return -1;
		else if (getOrigTime() > entry.getOrigTime()) 
			return 1;

		return 0;
	}

	@Override
	public String toString()
	{
		return "[" + (_entryType == null ? "null" : _entryType.name())
				+ ", driverId:" + _driver_id
				+ ", longitude:" + _longitude
				+ ", latitude:" + _latitude
				+ ", city:" + _city
				+ ", state:" + _state
				+ ", time:" + getShortDateString(_time) + " (" + _time + ")"
				+ ", timeOrig:" + getShortDateString(_timeOrig) + " (" + _timeOrig + ")"
				+ ", odometer:" + _odometer
				+ ", speed:" + _speed
				+ ", isDeleted:" + _isDeleted
				+ ", JBus:" + _jbus
				+ ", NearestCity:" + _nearestCity
				+ ", TruckID:" + _truck_id
				+ ", Sync:" + _sync
				+ ", seqNumber:" + _seqNumber
				+ ", origin:" + getOriginStr()
				+ ", otherInfo:" + _otherInfo
				+ ", status:" + getStatusStr()
				+ ", hasMalfunction:" + (hasMalfunction() ? "Yes" : "No")
				+ ", hasDiag:" + (hasDiagnostic() ? "Yes" : "No")
				+ ", distanceSinceLastGPS:" + getDistanceSinceLastGPS()
				+ ", status:" + getStatusStr()
				+ ", engHoures:" + getEngineHoursSecStr(_engHoures)
				+ ", geoLocation:" + _geoLocation
				+ ", violationType:" + _violation_type
				+ ", violationRule:" + _violation_rule
				+ ", driverComment:" + _driverComment
				+ ", hosStatus:" + _hos_status
				+ ", vin:" + _vin
				+ ", shippingDocument:" + shippingDocument
				+ ", unidentifiedReviewBy:" + _unidentifiedReviewBy
				+ ", deviceIdentifier:" + _deviceIdentifier
				+ "]";
	}

	/**
	 * Links maintained by whoever builds the chain, null at both ends. getPrev/NextDriverState,
	 * durationSec and duration all follow them.
	 */
	public LogEntry next;
	public LogEntry prev;


	/**
	 * Each constant is a single shared instance, so the entry references stored on it are
	 * overwritten by the next caller. OFF_DUTY and OFF_DUTY_BREAK both map to STATE_OFF_DUTY. The
	 * predicates delegate to the mapped LogEntryType.
	 */
	public enum DriverStatus
	{
		UNKNOWN(LogEntryType.UNKNOWN),

		OFF_DUTY(LogEntryType.STATE_OFF_DUTY),
		OFF_DUTY_BREAK(LogEntryType.STATE_OFF_DUTY),
		SLEEP_BERTH(LogEntryType.STATE_SLEEP_BERTH),
		ON_DUTY_NOT_DRIVING(LogEntryType.STATE_ON_DUTY),
		DRIVING(LogEntryType.STATE_DRIVING),
		ADVERSE_DRIVING(LogEntryType.STATE_ADVERSE_DRIVING),

		AUTHORIZED_PERSONAL_USE(LogEntryType.AUTHORIZED_PERSONAL_USE),
		YARD_MOVES(LogEntryType.YARD_MOVES),
		AG_EXEMPTION_USE(LogEntryType.AG_EXEMPTION_USE);
		
		LogEntryType entryType; 
		/**
		 * Two separate slots: getDriverState fills logEntry, while entry is only touched through
		 * setEntry and getEntry.
		 */
		LogEntry entry;
		LogEntry logEntry;

		public void setLogEntry(LogEntry logEntry)
		{
			this.logEntry = logEntry;
		}

		public LogEntry getLogEntry() 
		{
			return logEntry;
		}

		private DriverStatus(LogEntryType entryType) 
		{
			this.entryType = entryType;
		}
		
		public LogEntryType getLogEntryType()
		{
			return entryType;
		}

		public boolean isDrivingNow()
		{
			return entryType.isDrivingNow();
		}

		public boolean isAdverseDriving()
		{
			return this == ADVERSE_DRIVING;
		}
		public boolean isPersonalUes()
		{
			return this == AUTHORIZED_PERSONAL_USE;
		}
		public boolean isYardMoves()
		{
			return this == YARD_MOVES;
		}

		public boolean isNeedCaptureOdometer()
		{
			return entryType.isNeedCaptureOdometer();
		}

		public boolean isOnDutyState() 
		{
			return entryType.isOnDutyState();
		}
		public boolean isOffDutyState()
		{
			return entryType.isOffDutyState();
		}

		public void setEntry(LogEntry entry)
		{
			this.entry = entry;
		}

		public LogEntry getEntry()
		{
			return entry;
		}		
	}

	/**
	 * Each constant has a numeric id used by setEntryType(int) and fromId, and a display name. The
	 * ids are unique but are not in declaration order.
	 */
	public enum LogEntryType
	{
		UNKNOWN(-1, "Unknown"),
		LOGIN(0, "Login"),
		LOGOUT(1, "Logout"),
		COMMENT(2, "Comment"),
		VIOLATION(3, "Violation"),
		STATE_DRIVING(4, "Driving"),
		STATE_OFF_DUTY(5, "Off Duty"),
		STATE_SLEEP_BERTH(6, "Sleeper Berth"), 
		STATE_ON_DUTY(7, "On Duty - not driving"),
		STATE_ADVERSE_DRIVING(8, "Adverse Driving"), 
		SUBMIT(9, "Submit"),
		CYCLE_RESET(10, "Cycle Reset"),
		ADD_MANIFEST(11, "New Manifest"),
		SWITCH_TRUCK(12, "Switch Truck"),
		DRIVER_CHANGE_PIN(13, "Driver Change Password"),
		WARNING(14, "Warning"),
		INTERMEDIATE_LOG(15, "Intermediate"),
		INTERMEDIATE_LOG_REDUCED(16, "Intermediate (reduced GPS)"),
		AUTHORIZED_PERSONAL_USE(17, "Personal Use"),
		AUTHORIZED_PERSONAL_USE_CLEAR(18, "Personal Use Clear"),
		YARD_MOVES(19, "Yard Moves"),
		YARD_MOVES_CLEAR(20, "Yard Moves Clear"),
		ENG_POWER_UP(21, "Eng Power Up"),
		ENG_POWER_UP_REDUCED_LOC(22, "Eng Power Up (reduced GPS)"),
		ENG_SHUT_DOWN(23, "Eng Shut Down"),
		ENG_SHUT_DOWN_REDUCED(24, "Eng Shut Down (reduced GPS)"),
		MALFUNCTION_LOGGED(25, "Malfunction"),
		MALFUNCTION_CLEARED(26, "Malfunction Cleared"),
		DATA_DIAG_LOGGED(27, "Data Diagnostic"),
		DATA_DIAG_CLEARED(28, "Data Diagnostic Cleared"),
		
		AG_SOURCE_SET(40, "AG Source Set"),
		AG_SOURCE_CLEAR(41, "AG Source Clear"),
		AG_EXEMPTION_USE(42, "AG Exemption Use"),
		CO_DRIVER_ADDED(43, "Co-Driver Added"),
		CO_DRIVER_REMOVED(44, "Co-Driver Removed"),
		
		
		EDIT_ENTRY(99, "Edit Entry"),
		EXIT(100, "Exit"),
		EMPTY(101, "Empty"),
		
		DEFERRAL_ONE(1003, "Deferral 1"),
		DEFERRAL_TWO(1004, "Deferral 2"),
		INSPECTION(1000, "Inspection"),
		SWITCH_TO_US(1001, "Switch to US"),
		SWITCH_TO_CANADA(1002, "Switch to Canada"),
		SWITCH_TO_CALIFORNIA(1005, "Switch to California"),
		SWITCH_TO_TEXAS(1006, "Switch to Texas"),
		SWITCH_TO_CANADA_N60(1007, "Switch to Canada N60"),
		SWITCH_TO_MEXICO(10071, "Switch to Mexico"),
		SWITCH_TRAILER(1008, "Switch Trailer"),
		FUELING(1009, "Fueling"),
		OUTPUT_FILE(1010, "Output File"),
		ADDITIONAL_HOURS_NOT_RECORDED(10011, "Additional hours not recorded"),

		SIXTEEN_HOUR_EXCEPTION(1020, "Take 16 Hour Exception"),
		START_ODOMETER(1021, "Start Odometer"),
		END_ODOMETER(1022, "End Odometer"),
		SWITCH_TO_CYCLE_1(1023, "Switch to Cycle 1"),
		SWITCH_TO_CYCLE_2(1024, "Switch to Cycle 2"),
		
		CLEAR_MANIFEST(1111, "Clear Manifest"),
		ERROR(9999, "Error");

		/**
		 * HOS event type numbers returned by getHOSEventType. The 1..7 band drives
		 * isNeedSeqNumber; the 20..23 band counts only for isNeedSeqNumberCa.
		 */
		public static int HOS_EVENT_TYPE_DRIVER_STATE = 1;
		public static int HOS_EVENT_TYPE_INTERMEDIATE = 2;
		public static int HOS_EVENT_TYPE_DRIVE_INDICATION = 3;
		public static int HOS_EVENT_TYPE_CERTIFICATION = 4;
		public static int HOS_EVENT_TYPE_LOGIN_LOGOUT = 5;
		public static int HOS_EVENT_TYPE_ENGINE_ON_OFF = 6;
		public static int HOS_EVENT_TYPE_DIAGNOSTIC_AND_MALFUNCTION = 7;

		public static int HOS_EVENT_TYPE_DEFERRAL = 20;
		public static int HOS_EVENT_TYPE_CYCLE_SET = 21;
		public static int HOS_EVENT_TYPE_JURISDICTION_SET = 22;
		public static int HOS_EVENT_TYPE_ADDITIONAL_HOURS_NOT_RECORDED = 23;
		
		
		int id;
		String name;

		LogEntryType(int id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Short grid label: personal use shows as OFF, yard moves as ON, and adverse driving as D.
		 * Types without a label give "", which getSummaryText prints as an empty first line.
		 */
		public String getShortName()
		{
			switch (this)
			{
			case STATE_OFF_DUTY:
			case AUTHORIZED_PERSONAL_USE:
				return "OFF";
			case STATE_SLEEP_BERTH:
				return "SB";
			case STATE_ADVERSE_DRIVING:
			case STATE_DRIVING:
				return "D";
			case STATE_ON_DUTY:
			case YARD_MOVES:
				return "ON";
			case AG_EXEMPTION_USE:
				return "AG";
			default:
				return "";
			}
		}

		/**
		 * Gives separate start and end labels for yard moves and personal use, and distinct labels
		 * for driving and adverse driving. All other types fall back to getShortName.
		 */
		public String getShortNameForCanadaOfficer()
		{
			switch (this)
			{
			case STATE_OFF_DUTY:
				return "OFF";
			case STATE_SLEEP_BERTH:
				return "SB";
			case STATE_ADVERSE_DRIVING:
				return "ADV DR";
			case STATE_DRIVING:
				return "DR";
			case STATE_ON_DUTY:
				return "ON";
			case YARD_MOVES:
				return "YM start";
			case YARD_MOVES_CLEAR:
				return "YM end";
			case AUTHORIZED_PERSONAL_USE:
				return "PC start";
			case AUTHORIZED_PERSONAL_USE_CLEAR:
				return "PC end";
			default:
				return getShortName();
			}
		}
		
		/**
		 * Returns the display name exactly as declared, in mixed case.
		 */
		public String lowerString()
		{
			return name;
		}
		
		public int id()
		{
			return id;
		}

		/**
		 * Upper-cases the display name, except for two types whose text keeps a mixed-case part.
		 */
		public String toString()
		{
			if (this == STATE_ON_DUTY)
				return "ON DUTY - not driving";
			else if (this == DRIVER_CHANGE_PIN)
				return "DRIVER CHANGE Password";

			return name.toUpperCase();
		}

		/**
		 * Linear scan over values(). An unknown id gives UNKNOWN, so the result is never null,
		 * unlike ViolationType.fromId.
		 */
		public static LogEntryType fromId(int id)
		{
			for (LogEntryType t : LogEntryType.values())
			{
				if (t.id == id)
				{
					return t;
				}
			}

			return UNKNOWN;
		}

		/**
		 * Types with no listed case give -1, including comments, truck and Mexico switches, and
		 * AG_EXEMPTION_USE, even though that type is a driver state. For example, STATE_DRIVING
		 * gives 1 and YARD_MOVES gives 3.
		 */
		public int getHOSEventType()
		{
			switch (this)
			{
			case STATE_OFF_DUTY:
			case STATE_SLEEP_BERTH:
			case STATE_ADVERSE_DRIVING:
			case STATE_DRIVING:
			case STATE_ON_DUTY:
				return HOS_EVENT_TYPE_DRIVER_STATE;

			case AUTHORIZED_PERSONAL_USE:
			case AUTHORIZED_PERSONAL_USE_CLEAR:
			case YARD_MOVES:
			case YARD_MOVES_CLEAR:
				return HOS_EVENT_TYPE_DRIVE_INDICATION;

			case INTERMEDIATE_LOG:
			case INTERMEDIATE_LOG_REDUCED:
				return HOS_EVENT_TYPE_INTERMEDIATE;

			case SUBMIT:
				return HOS_EVENT_TYPE_CERTIFICATION;

			case LOGIN:
			case LOGOUT:
				return HOS_EVENT_TYPE_LOGIN_LOGOUT;

			case ENG_POWER_UP:
			case ENG_POWER_UP_REDUCED_LOC:
			case ENG_SHUT_DOWN:
			case ENG_SHUT_DOWN_REDUCED:
				return HOS_EVENT_TYPE_ENGINE_ON_OFF;

			case MALFUNCTION_LOGGED:
			case MALFUNCTION_CLEARED:
			case DATA_DIAG_LOGGED:
			case DATA_DIAG_CLEARED:
				return HOS_EVENT_TYPE_DIAGNOSTIC_AND_MALFUNCTION;
				
			case DEFERRAL_ONE:
			case DEFERRAL_TWO:
				return HOS_EVENT_TYPE_DEFERRAL;
				
			case SWITCH_TO_CYCLE_1:
			case SWITCH_TO_CYCLE_2:
				return HOS_EVENT_TYPE_CYCLE_SET;
				
			case SWITCH_TO_US:
			case SWITCH_TO_CALIFORNIA:
			case SWITCH_TO_TEXAS:
			case SWITCH_TO_CANADA:
			case SWITCH_TO_CANADA_N60:
				return HOS_EVENT_TYPE_JURISDICTION_SET;
				
			case ADDITIONAL_HOURS_NOT_RECORDED:
				return HOS_EVENT_TYPE_ADDITIONAL_HOURS_NOT_RECORDED;
				
			default:
				return -1;
			}
		}

		/**
		 * A code is meaningful only together with getHOSEventType, because the same number repeats
		 * across types. For example, 1 is off duty, login, engine power-up and malfunction logged.
		 * STATE_DRIVING gives the pair (1, 3), and YARD_MOVES gives (3, 2).
		 */
		public int getHOSEventCode()
		{
			switch (this)
			{
			case STATE_OFF_DUTY:
			case AUTHORIZED_PERSONAL_USE:
				return 1;
			case AUTHORIZED_PERSONAL_USE_CLEAR:
			case YARD_MOVES_CLEAR:
				return 0;

			case STATE_SLEEP_BERTH:
				return 2;
			case STATE_ADVERSE_DRIVING:
			case STATE_DRIVING:
				return 3;
			case STATE_ON_DUTY:
				return 4;
			case YARD_MOVES:
				return 2;
			case INTERMEDIATE_LOG:
				return 1;
			case INTERMEDIATE_LOG_REDUCED:
				return 2;
			case SUBMIT:
				return 1;
			case LOGIN:
				return 1;
			case LOGOUT:
				return 2;
			case ENG_POWER_UP:
				return 1;
			case ENG_POWER_UP_REDUCED_LOC:
				return 2;
			case ENG_SHUT_DOWN:
				return 3;
			case ENG_SHUT_DOWN_REDUCED:
				return 4;
			case MALFUNCTION_LOGGED:
				return 1;
			case MALFUNCTION_CLEARED:
				return 2;
			case DATA_DIAG_LOGGED:
				return 3;
			case DATA_DIAG_CLEARED:
				return 4;
				
			case DEFERRAL_ONE:
				return 1;

			case DEFERRAL_TWO:
				return 2;
				
			case SWITCH_TO_CYCLE_1:
				return 1;
				
			case SWITCH_TO_CYCLE_2:
				return 2;
				
			case SWITCH_TO_US:
				return 3;
				
			case SWITCH_TO_CALIFORNIA:
				return 3;
				
			case SWITCH_TO_TEXAS:
				return 3;
				
			case SWITCH_TO_CANADA:
				return 1;
				
			case SWITCH_TO_CANADA_N60:
				return 2;
				
			case ADDITIONAL_HOURS_NOT_RECORDED:
				return 1;
				
			default:
				return -1;
			}
		}		
		
		/**
		 * Core state, engine, login, certification, malfunction and manifest events are always
		 * shown. Deferral, cycle, jurisdiction, additional-hours and comment entries are shown
		 * only under the CANADA or CANADA_N60 ruleset. Any unlisted type is hidden.
		 */
		public boolean isForOfficer(CalculateTimers.CalculateRules ruleset)
		{
			switch (this)
			{
			case STATE_OFF_DUTY:
			case AUTHORIZED_PERSONAL_USE:
			case AUTHORIZED_PERSONAL_USE_CLEAR:
			case STATE_SLEEP_BERTH:
			case STATE_ADVERSE_DRIVING:
			case STATE_DRIVING:
			case STATE_ON_DUTY:
			case YARD_MOVES:
			case YARD_MOVES_CLEAR:
			case INTERMEDIATE_LOG:
			case INTERMEDIATE_LOG_REDUCED:
			case SUBMIT:
			case LOGIN:
			case LOGOUT:
			case ENG_POWER_UP:
			case ENG_POWER_UP_REDUCED_LOC:
			case ENG_SHUT_DOWN:
			case ENG_SHUT_DOWN_REDUCED:
			case MALFUNCTION_LOGGED:
			case MALFUNCTION_CLEARED:
			case DATA_DIAG_LOGGED:
			case DATA_DIAG_CLEARED:
			case ADD_MANIFEST:
				return true;
				
			case DEFERRAL_ONE:
			case DEFERRAL_TWO:
			case SWITCH_TO_CYCLE_1:
			case SWITCH_TO_CYCLE_2:
			case SWITCH_TO_US:
			case SWITCH_TO_CANADA:
			case SWITCH_TO_CANADA_N60:
			case ADDITIONAL_HOURS_NOT_RECORDED:
			case COMMENT:
				return ruleset == CalculateTimers.CalculateRules.CANADA || ruleset == CalculateTimers.CalculateRules.CANADA_N60; 

			default:
				return false;
			}
		}

		/**
		 * The listed types cannot be edited; every other type, including the driver states, can.
		 */
		public boolean isEditable() 
		{
			switch (this)
			{
			case LOGIN:
			case LOGOUT:
			case COMMENT:
			case VIOLATION:
			case SUBMIT:
			case SWITCH_TRUCK:
			case WARNING:
			case INTERMEDIATE_LOG:
			case ENG_POWER_UP:
			case ENG_SHUT_DOWN:
			case MALFUNCTION_LOGGED:
			case MALFUNCTION_CLEARED:
			case DATA_DIAG_LOGGED:
			case DATA_DIAG_CLEARED:
			case AG_SOURCE_SET:
			case AG_SOURCE_CLEAR:
			case AG_EXEMPTION_USE:
			case CO_DRIVER_ADDED:
			case CO_DRIVER_REMOVED:
			case FUELING:
			case OUTPUT_FILE:
			case ADDITIONAL_HOURS_NOT_RECORDED:
			case SIXTEEN_HOUR_EXCEPTION:
			case ERROR:
				return false;

			default:
				return true;
			}
		}

		/**
		 * Covers the jurisdiction switches that isSwitchRule covers, plus SWITCH_TRUCK.
		 */
		public boolean isRuleChanged()
		{
			switch (this)
			{
			case SWITCH_TRUCK:
			case SWITCH_TO_US:
			case SWITCH_TO_CANADA:
			case SWITCH_TO_CALIFORNIA: 
			case SWITCH_TO_TEXAS: 
			case SWITCH_TO_CANADA_N60: 
			case SWITCH_TO_MEXICO: 
				return true;

			default:
				return false;
			}					
		}

		/**
		 * Same set as isResting: off duty, personal use, sleeper berth and AG exemption.
		 */
		public boolean isOffDutyState()
		{
			switch (this)
			{
			case STATE_OFF_DUTY:
			case AUTHORIZED_PERSONAL_USE:
			case STATE_SLEEP_BERTH:
			case AG_EXEMPTION_USE:

				return true;

			default:
				return false;
			}
		}

		/**
		 * Eight state types. The *_CLEAR markers are not included, so a walk to the nearest state
		 * passes over them.
		 */
		public boolean isDriverState()
		{
			switch (this)
			{
			case STATE_OFF_DUTY:
			case AUTHORIZED_PERSONAL_USE:
			case STATE_SLEEP_BERTH:
			case STATE_ADVERSE_DRIVING:
			case STATE_DRIVING:
			case STATE_ON_DUTY:
			case YARD_MOVES:
			case AG_EXEMPTION_USE:

				return true;

			default:
				return false;
			}
		}

		/**
		 * The driver states plus intermediate-log and engine power events.
		 */
		public boolean isForIntermediateLog()
		{
			switch (this)
			{
			case STATE_OFF_DUTY:
			case AUTHORIZED_PERSONAL_USE:
			case STATE_SLEEP_BERTH:
			case STATE_ADVERSE_DRIVING:
			case STATE_DRIVING:
			case STATE_ON_DUTY:
			case YARD_MOVES:
			case AG_EXEMPTION_USE:
			case INTERMEDIATE_LOG:
			case INTERMEDIATE_LOG_REDUCED:
			case ENG_POWER_UP:
			case ENG_POWER_UP_REDUCED_LOC:
			case ENG_SHUT_DOWN:
			case ENG_SHUT_DOWN_REDUCED:
				return true;
			default:
				return false;
			}
		}

		/**
		 * The explicitly listed false cases give the same answer as the default.
		 */
		public boolean isNeedToSubmit()
		{
			switch (this)
			{
			case STATE_OFF_DUTY:
			case STATE_SLEEP_BERTH:
			case STATE_ADVERSE_DRIVING:
			case STATE_DRIVING:
			case STATE_ON_DUTY:
			case AUTHORIZED_PERSONAL_USE:
			case YARD_MOVES:
			case LOGIN:
			case COMMENT:
			case ADD_MANIFEST:
			case SWITCH_TO_CYCLE_1:
			case SWITCH_TO_CYCLE_2:
				return true;

			case AUTHORIZED_PERSONAL_USE_CLEAR:
			case YARD_MOVES_CLEAR:
			case SUBMIT:
			case LOGOUT:
				return false;

			default:
				return false;
			}
		}

		public boolean isOnDutyNonDriverState()
		{
			switch (this)
			{
			case STATE_ON_DUTY:
			case YARD_MOVES:
				return true;

			default:
				return false;
			}
		}

		public boolean isDrivingNow()
		{
			switch (this)
			{
			case STATE_ADVERSE_DRIVING:
			case STATE_DRIVING:
				return true;

			default:
				return false;
			}
		}

		/**
		 * Personal use is included along with both driving types.
		 */
		public boolean isNeedCaptureOdometer()
		{
			switch (this)
			{
			case AUTHORIZED_PERSONAL_USE:
			case STATE_ADVERSE_DRIVING:
			case STATE_DRIVING:
				return true;

			default:
				return false;
			}
		}

		/**
		 * Driving, adverse driving, on duty and yard moves; personal use and AG exemption are not
		 * included.
		 */
		public boolean isOnDutyState() 
		{
			switch (this)
			{
			case STATE_ADVERSE_DRIVING:
			case STATE_DRIVING:
			case STATE_ON_DUTY:
			case YARD_MOVES:
				return true;

			default:
				return false;
			}
		}

		public boolean isResting() 
		{
			switch (this)
			{
			case STATE_OFF_DUTY:
			case AUTHORIZED_PERSONAL_USE:
			case STATE_SLEEP_BERTH:
			case AG_EXEMPTION_USE:
				return true;

			default:
				return false;
			}
		}

		public boolean isSwitchRule()
		{
			switch (this)
			{
			case SWITCH_TO_US:
			case SWITCH_TO_CANADA:
			case SWITCH_TO_CALIFORNIA: 
			case SWITCH_TO_TEXAS: 
			case SWITCH_TO_CANADA_N60: 
			case SWITCH_TO_MEXICO: 
				return true;

			default:
				return false;
			}
		}

		public boolean isEngineState()
		{
			switch (this)
			{
			case ENG_POWER_UP:
			case ENG_POWER_UP_REDUCED_LOC:
			case ENG_SHUT_DOWN:
			case ENG_SHUT_DOWN_REDUCED:
				return true;

			default:
				return false;
			}
		}

		public boolean isEngineOn()
		{
			switch (this)
			{
			case ENG_POWER_UP:
			case ENG_POWER_UP_REDUCED_LOC:
				return true;

			default:
				return false;
			}
		}
		
		public boolean isEngineOff()
		{
			switch (this)
			{
			case ENG_SHUT_DOWN:
			case ENG_SHUT_DOWN_REDUCED:
				return true;

			default:
				return false;
			}
		}

	}

	/**
	 * Numeric violation kinds with ids 1 to 10. fromId returns null for any other id, including 0.
	 */
	public enum ViolationType
	{
		VIOLATION_SHORT_PASSED_MAX_ON_DUTY(1),
		VIOLATION_MAX_DRIVE_IN_SHIFT(2),
		VIOLATION_MAX_ON_DUTY_IN_CYCLE(3),
		VIOLATION_MAX_ON_DUTY_IN_SHIFT(4),
		VIOLATION_EIGHT_HOURS_NO_BREAK(5),
		VIOLATION_MAX_DRIVE_IN_DAY(6),
		VIOLATION_MAX_ON_DUTY_IN_DAY(7),
		VIOLATION_MAX_SHIFT_LENGTH(8),
		VIOLATION_MIN_OFF_DUTY_IN_DAY(9),
		VIOLATION_SHORT_HAUL_OVER_RADIUS(10);

		int id;

		ViolationType(int id)
		{
			this.id = id;			
		}

		public int getId()
		{
			return id;
		}

		public static ViolationType fromId(int id)
		{
			for (ViolationType t : ViolationType.values())
			{
				if (t.getId() == id)
				{
					return t;
				}
			}

			return null;
		}
	};	
}
