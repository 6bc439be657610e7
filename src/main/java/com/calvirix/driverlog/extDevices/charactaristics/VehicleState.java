/*
 * Lists the vehicle states by numeric id 0-4 and maps each to a LogEntryType. getById searches
 * values() one by one and returns null for an id that has no constant.
 */
package com.calvirix.driverlog.extDevices.charactaristics;

import com.calvirix.driverlog.calculateLogic.LogEntry.LogEntryType;

public enum VehicleState {
	POWER_DOWN(0),
	POWER_UP(1),
	START_TO_MOVE(2),
	STOPPED(3),
	INTERMEDIATE_LOG(4);
	int id;
	VehicleState(int pId) {
		id = pId;
	}
	public int id() {
		return id;
	}
	static public VehicleState getById(int pId) {
		for (VehicleState as : values()) {
			if (as.id == pId) {
				return as;
			}
		}
		return null;
	}
	
	/**
	 * Switches on the numeric id rather than on the constant. Ids 0-4 map as listed, and no
	 * current constant reaches the UNKNOWN default.
	 */
	public LogEntryType getLogEntryType (){
		switch (id()) {
		case 0:
			return LogEntryType.ENG_SHUT_DOWN;
		case 1:
			return LogEntryType.ENG_POWER_UP;
		case 2:
			return LogEntryType.STATE_DRIVING;
		case 3:
			return LogEntryType.STATE_ON_DUTY;
		case 4:
			return LogEntryType.INTERMEDIATE_LOG;
		default:
			return LogEntryType.UNKNOWN;
		}	
	}
}
