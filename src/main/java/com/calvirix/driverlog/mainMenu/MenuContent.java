/*
 * Builds the navigation drawer entries as arrays of MenuItem id and label pairs, choosing a layout
 * from the stored role and rule preferences and from the screen currently open. Administrator and
 * viewer roles get fixed menus whatever the screen, co-drivers get a short menu, and drivers get a
 * menu assembled slot by slot. For the driver menu, the array size is counted up front to match
 * the items that later conditions will add. Labels are read from the application's string
 * resources at call time. A single static flag decides whether the co-driver's deleted-entries
 * item offers to show or to hide edited entries.
 */
package com.calvirix.driverlog.mainMenu;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MenuContent {
    /**
     * Static, so one value is shared by every menu built in the process.
     */
    static boolean showDeletedEntries;

    public static boolean showDeletedEntries() {
        return showDeletedEntries;
    }

    public static void setDeletedEntries(boolean showDeletedEntries) {
        MenuContent.showDeletedEntries = showDeletedEntries;
    }

    public static void toggleDeletedEntries() {
        showDeletedEntries = !showDeletedEntries;
    }

    /**
     * The label follows the flag at build time, so a menu built before a toggle keeps the old
     * label until it is rebuilt.
     */
    private static String getDeletedEntriesText() {
        return showDeletedEntries() ? getString(R.string.hide_edited) : getString(R.string.show_edited);
    }

    static String getString(int res) {
        return DriverLogApplication.getApp().getString(res);
    }

    /**
     * True for pagers 1, 3 and 6, the same ids used below for the driver log, cycle report and
     * calendar items.
     */
    public static boolean canSubmit(int pager) {
        return pager == 1 || pager == 3 || pager == 6;
    }

    /**
     * fragmentId is the screen currently open, and isCoDriver selects the co-driver layout; the
     * method returns null for a driver screen id that the switch below does not handle.
     */
    public static MenuContent.MenuItem[] getMenu(int fragmentId, boolean isCoDriver) {
        // The base driver-menu size of 8 covers slot 0, two of the three driver log, cycle report
        // and calendar links, and the five items that are added in every case.
        int maxId = 8;
        if (PreferenceUtil.isAllowMessaging()) maxId++;

        if (PreferenceUtil.isAdmin()) {
            MenuContent.MenuItem[] ADMINISTRATOR_MENU = new MenuItem[8];
            ADMINISTRATOR_MENU[0] = new MenuItem(1, getString(R.string.driver_log));
            ADMINISTRATOR_MENU[1] = new MenuItem(3, getString(R.string.cycle_report));
            ADMINISTRATOR_MENU[2] = new MenuItem(4, getString(R.string.settings));
            ADMINISTRATOR_MENU[3] = new MenuItem(16, getString(R.string.languages));
            // In invest mode the switch-rules slot becomes a sync item with a fixed, untranslated
            // label.
            if (!PreferenceUtil.isInvestMode())
                ADMINISTRATOR_MENU[4] = new MenuItem(15, getString(R.string.switch_hos_rules));
            else
                ADMINISTRATOR_MENU[4] = new MenuItem(19, "Sync up data");
            ADMINISTRATOR_MENU[5] = new MenuItem(13, getString(R.string.info_menu));
            ADMINISTRATOR_MENU[6] = new MenuItem(7, getString(R.string.about));
            ADMINISTRATOR_MENU[7] = new MenuItem(11, getString(R.string.exit));
            return ADMINISTRATOR_MENU;

        }
        if (PreferenceUtil.isViewerMode()) {
            MenuContent.MenuItem[] INVESTIGATOR_MENU = new MenuItem[6];
            INVESTIGATOR_MENU[0] = new MenuItem(1, getString(R.string.driver_log));
            INVESTIGATOR_MENU[1] = new MenuItem(3, getString(R.string.cycle_report));
            INVESTIGATOR_MENU[2] = new MenuItem(16, getString(R.string.languages));
            INVESTIGATOR_MENU[3] = new MenuItem(13, getString(R.string.info_menu));
            INVESTIGATOR_MENU[4] = new MenuItem(7, getString(R.string.about));
            INVESTIGATOR_MENU[5] = new MenuItem(11, getString(R.string.exit));
            return INVESTIGATOR_MENU;
        }
        // Co-driver items use ids 101, 103 and 106 for log, cycle report and calendar, which are
        // separate from the driver's 1, 3 and 6.
        if (isCoDriver) {
            if (fragmentId == 108) {
                MenuContent.MenuItem[] CODRIVER_MESSAGE_MENU = new MenuItem[3];
                CODRIVER_MESSAGE_MENU[0] = new MenuItem(101, getString(R.string.driver_log));
                CODRIVER_MESSAGE_MENU[1] = new MenuItem(103, getString(R.string.cycle_report));
                CODRIVER_MESSAGE_MENU[2] = new MenuItem(106, getString(R.string.calendar));
                return CODRIVER_MESSAGE_MENU;
            }
            int maxCount = 4;
            if (PreferenceUtil.isAllowMessaging()) maxCount++;

            MenuContent.MenuItem[] CODRIVER_MENU = new MenuItem[maxCount];
            CODRIVER_MENU[0] = new MenuItem(101, getString(R.string.driver_log));
            CODRIVER_MENU[1] = new MenuItem(103, getString(R.string.cycle_report));
            CODRIVER_MENU[2] = new MenuItem(106, getString(R.string.calendar));
            // Id 10 is the toggle for showing or hiding edited entries, labelled from the static
            // flag.
            CODRIVER_MENU[3] = new MenuItem(10, getDeletedEntriesText());
            if (PreferenceUtil.isAllowMessaging())
                CODRIVER_MENU[4] = new MenuItem(108, getString(R.string.messages));

            return CODRIVER_MENU;
        } else {

            // The officer screen gets only the guide item.
            if (fragmentId == 12) {
                MenuContent.MenuItem[] OFFICER_MENU = new MenuItem[1];
                OFFICER_MENU[0] = new MenuItem(107, getString(R.string.officer_guide));
                return OFFICER_MENU;
            }

            if (fragmentId == 108) {
                MenuContent.MenuItem[] MESSAGE_MENU = new MenuItem[6];
                MESSAGE_MENU[0] = new MenuItem(1, getString(R.string.driver_log));
                MESSAGE_MENU[1] = new MenuItem(3, getString(R.string.cycle_report));
                MESSAGE_MENU[2] = new MenuItem(106, getString(R.string.calendar));
                MESSAGE_MENU[3] = new MenuItem(13, getString(R.string.info_menu));
                MESSAGE_MENU[4] = new MenuItem(7, getString(R.string.about));
                MESSAGE_MENU[5] = new MenuItem(17, getString(R.string.send_problom_report));
                return MESSAGE_MENU;
            }
            // Each increment matches one conditional item added below: languages on the driver log
            // screen or the settings or languages item in slot 0, switch rules, additional hours
            // and switch driver. Messaging was already counted at the top.
            if (fragmentId == 1 || fragmentId == 4 || fragmentId == 16) maxId++;
            if (PreferenceUtil.isSupportOtherRules()) {
                maxId++;
                if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules()) {
                    maxId++;
                }
            }

            if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                maxId++;
            }

            // Example: on the cycle report screen (3) with no messaging, no other rules and no
            // co-driver, maxId stays 8. The slots then fill as cycle report, driver log, calendar,
            // change password, add co-driver, info, about and problem report.
            MenuContent.MenuItem[] DRIVER_MENU = new MenuItem[maxId];

            // The current screen's item goes first
            switch (fragmentId) {
                case 6:
                    DRIVER_MENU[0] = new MenuItem(6, getString(R.string.calendar));
                    break;
                case 1:
                    DRIVER_MENU[0] = new MenuItem(1, getString(R.string.driver_log));
                    break;
                case 3:
                    DRIVER_MENU[0] = new MenuItem(3, getString(R.string.cycle_report));
                    break;
                case 4:
                    DRIVER_MENU[0] = new MenuItem(4, getString(R.string.settings));
                    break;
                case 12:
                    DRIVER_MENU[0] = new MenuItem(12, getString(R.string.officer_view));
                    break;
                case 108:
                    DRIVER_MENU[0] = new MenuItem(108, getString(R.string.messages));
                    break;
                case 15:
                    DRIVER_MENU[0] = new MenuItem(15, getString(R.string.switch_hos_rules));
                    break;
                case 16:
                    DRIVER_MENU[0] = new MenuItem(16, getString(R.string.languages));
                    break;
                // Any other screen id yields no menu at all.
                default:
                    return null;
            }
            int currentPos = 1;

            if (fragmentId != 1) {
                DRIVER_MENU[currentPos] = new MenuItem(1, getString(R.string.driver_log));
                currentPos++;
            }
            if (fragmentId != 3) {
                DRIVER_MENU[currentPos] = new MenuItem(3, getString(R.string.cycle_report));
                currentPos++;
            }

            if (fragmentId != 6) {
                DRIVER_MENU[currentPos] = new MenuItem(6, getString(R.string.calendar));
                currentPos++;
            }

            // Languages is offered only from the driver log screen. On the settings and languages
            // screens, the extra count pays instead for the third screen link, because all of
            // driver log, cycle report and calendar get added there.
            if (fragmentId == 1) {
                DRIVER_MENU[currentPos] = new MenuItem(16, getString(R.string.languages));
                currentPos++;
            }

            if (PreferenceUtil.isSupportOtherRules() && fragmentId != 15) {
                DRIVER_MENU[currentPos] = new MenuItem(15, getString(R.string.switch_hos_rules));
                currentPos++;
            }

            // The additional hours item carries id 111.
            if (PreferenceUtil.isSupportOtherRules() && PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules() && fragmentId != 112) {
                DRIVER_MENU[currentPos] = new MenuItem(111, getString(R.string.additional_hours));
                currentPos++;
            }


            DRIVER_MENU[currentPos++] = new MenuItem(8, getString(R.string.change_password));
            // The label depends on whether a co-driver id is stored; the same check adds the
            // switch-driver item just below.
            DRIVER_MENU[currentPos++] = new MenuItem(18, Utils.isNullOrEmpty(PreferenceUtil.getLastCoID()) ? getString(R.string.add_co_driver) : getString(R.string.remove_co_driver));

            if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                DRIVER_MENU[currentPos++] = new MenuItem(14, getString(R.string.switch_driver_menu));
            }
            if (PreferenceUtil.isAllowMessaging() && fragmentId != 108) {
                DRIVER_MENU[currentPos++] = new MenuItem(108, getString(R.string.messages));
            }
            DRIVER_MENU[currentPos++] = new MenuItem(13, getString(R.string.info_menu));
            DRIVER_MENU[currentPos++] = new MenuItem(7, getString(R.string.about));
            // There is no increment here because this item fills the last counted slot.
            DRIVER_MENU[currentPos] = new MenuItem(17, getString(R.string.send_problom_report));

            // Drops every item whose id equals the open screen, which removes slot 0. In the
            // example above, the result has 7 items and starts with driver log.
            List<MenuItem> drawerMenus = new ArrayList<>();
            for (int i = 0; i < maxId; i++) {
                if (DRIVER_MENU[i].id() != fragmentId) {
                    drawerMenus.add(DRIVER_MENU[i]);
                }

            }
            return drawerMenus.toArray(new MenuItem[0]);
        }
    }

    /**
     * toString returns the label, so default string conversion shows the menu text; id() and the
     * public id field hold the same value.
     */
    public static class MenuItem {
        public int id;
        public String content;

        public MenuItem(int id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            return content;
        }

        public int id() {
            return id;
        }
    }
}
