/*
 * Writes the user list section: a heading, then one line per configured user with its order
 * number, account type, last name and first name, writing null or empty names as "". getList
 * returns null because this section uses no log entries.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.List;

class UserList extends BaseSegment {

    public UserList(OfficerFileGenerator officerFileGenerator) {
        super(officerFileGenerator);

        headAppender("User List:");
        for(OutputFileParameters.User user : OfficerFileGenerator.getOutputFileParameters().users){
            String accoutType = user.accountType;
            String lastName = OfficerFileGenerator.isNullOrEmpty(user.lastName) ? "" : user.lastName;
            String firstName = OfficerFileGenerator.isNullOrEmpty(user.firstName) ? "" : user.firstName;
            lineAppender(getValuesFormated(user.order, accoutType, lastName, firstName));
        }
    }
    @Override
    List<LogEntry> getList() {
        return null;
    }
}
