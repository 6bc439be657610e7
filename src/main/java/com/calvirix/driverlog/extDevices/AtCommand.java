package com.calvirix.driverlog.extDevices;

/**
 * An AT command queued for the unit, with the names of the reply parameters it asks for.
 */
public class AtCommand {

    private String command;
    private String[] params;

    public AtCommand(String command, String... params) {
        this.command = command;
        this.params = params;
    }

    public String getCommand() {
        return command;
    }

    public String[] getParams() {
        return params;
    }
}
