/*
 * Mutable model for one menu row, holding a fixed Position and icon id plus a display name, alert
 * count, badge text and optional extra message that the adapter reads while drawing. The adapter
 * treats an icon id of -1 as a section header, and it draws the badge only for CHAT and
 * CREDITS_BALANCE.
 */
package com.MIVEVEX.chatapp.lists;

public class MainMenuItem {
    public enum Position {
        MAIN, SWITCH, APP, PHONE, LISTS, HOT, VIEWEDME, IVIEWED, ME, SETTINGS, PROFILE, LOCATION, HARDLINE_EVENTS, SIGNOUT,
        PHOTOS, UNLOCKED, MYUNLOCKS, UNLOCK_REQUESTS, PHOTOMANAGER, HOTLISTME, OPTIONS, CREDITS_BALANCE, CREDITS_BUY, ONLINE, CHAT
    }
    private String name;
    /**
     * Final, so an item cannot switch between header and icon row after construction.
     */
    private final int resourceID;
    private Position position;
    /**
     * Zero means no alert; the adapter highlights the row only when this is positive.
     */
    private int alert = 0;
    private String badge;
    private String extraMessage;

    /**
     * Equivalent to the four-argument form with a null extraMessage.
     */
    public MainMenuItem(Position position, String name, int resourceID) {
        this.name = name;
        this.resourceID = resourceID;
        this.position = position;
        this.extraMessage = null;
    }

    public MainMenuItem(Position position, String name, int resourceID, String extraMessage) {
        this.name = name;
        this.resourceID = resourceID;
        this.position = position;
        this.extraMessage = extraMessage;
    }

    public String getBadge() {
        return badge;
    }

    /**
     * The adapter reads this only for CHAT and CREDITS_BALANCE rows; for CREDITS_BALANCE it must
     * be numeric text.
     */
    public void setBadge(String badge) {
        this.badge = badge;
    }

    /**
     * For the CHAT row this value is used as a String.format pattern.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getResourceID() {
        return resourceID;
    }

    public Position getPosition() {
        return position;
    }

    public void setAlert(int newAlert) {
        alert = newAlert;
    }

    public int getAlert() {
        return alert;
    }

    public String getExtraMessage() {
        return extraMessage;
    }

    public void setExtraMessage(String extraMessage) {
        this.extraMessage = extraMessage;
    }
}
