/*
 * Mutable record of one profile's identity, picture and greeting URLs, age, distance and units,
 * message counts by kind, and block, hot, online and buddy flags, all public fields with no
 * checks.
 */
package com.MIVEVEX.chatapp.model;


public class Profile {
    public String id;
    public String name;
    public String profilePictureURL;
    public String greetingURL;
    public String imageURL;
    public int age;
    public double distance;
    public String distanceUnits;
    public boolean isBlocked;
    public int numMessages;
    public int numTextMessages;
    public int numPicMessages;
    public int numVideoMessages;
    public int numLocMessages;

    public boolean isHot;
    public boolean isOnline;

    public int lastTimeOnline;
    public String statusMessage;
    public String timeStampe;
    public int acct;
    public String ivrGreet;
    public String positionPreferance;


    public boolean isMyBuddy;
}
