/*
 * Holds one chat or inbox entry as a mutable, serializable set of public fields, each with a
 * default value. It also carries the lowercase attachment keywords and two static helpers: one
 * tests whether a string is such a keyword, and one maps some keywords to a display label.
 * getLastMessage picks a preview string from the first field of the entry that is filled in.
 */
package com.MIVEVEX.chatapp.lists;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class ChatListItem implements Serializable {

	/**
	 * Fixed so that stored or passed serialized instances still read back; changing it breaks
	 * reading those copies.
	 */
	private static final long serialVersionUID = 5326129470774435048L;
	public int id;

	public enum Direction {
        Inbound,
        Outbound
    }

    public Direction direction = Direction.Inbound;
    
    public enum Type {
        Text,
        Voice,
        Video,
        Location,
        Picture
    }
    
    public Type type = Type.Text;
    
    public int secondsText = 0;
    
    public String message = "";
    
    public String error = "";
    
    public String imageUrl = "";
    
    public String thumbUrl = "";
    
    public String audioUrl = "";
    
    public String videoUrl = "";
    
    public String mapTitle = "Location";
    
    public Bitmap thumbBitmap = null;
    
    public byte[] imageData = null;
    
    public HashMap<Object, Object> messageData = new HashMap<Object, Object>();
    
    public double latitude = 0;
    
    public double longitude = 0;
    
    public String profileName = "";
    
    public String profilePictureURL = "";
    
    public boolean initialMessageInThisSession = false;
    
    public String accountID = "";
    
    public long createdAt = 0;

    public static class Attachment {
        public static String Picture = "picture";
        public static String Voice = "voice";
        public static String Video = "video";
        public static String Audio = "audio";
        public static String Image = "image";
        public static String Location = "location";
        public static String Loc = "loc";
    }
    
    /**
     * Keywords are kept in lowercase, because isAttachment lowercases its input before the lookup.
     */
    public static final ArrayList<String> Attachments = new ArrayList<String>();
    
    static {
        Attachments.add(Attachment.Audio);
        Attachments.add(Attachment.Video);
        Attachments.add(Attachment.Image);
        Attachments.add(Attachment.Location);
        Attachments.add(Attachment.Loc);
        Attachments.add(Attachment.Voice);
        Attachments.add(Attachment.Picture);
    }
    
    @Override
    public String toString() {

        return "ChatListItem [direction=" + direction + ", type=" + type + ", secondsText=" + secondsText
                + ", message=" + message + ", error=" + error + ", imageUrl=" + imageUrl + ", thumbUrl=" + thumbUrl
                + ", audioUrl=" + audioUrl + ", videoUrl=" + videoUrl + ", mapTitle=" + mapTitle + ", thumbBitmap="
                + thumbBitmap + ", imageData=" + Arrays.toString(imageData) + ", messageData=" + messageData
                + ", latitude=" + latitude + ", longitude=" + longitude + ", profileName=" + profileName
                + ", profilePictureURL=" + profilePictureURL + ", initialMessageInThisSession="
                + initialMessageInThisSession + ", accountID=" + accountID + ", createdAt=" + createdAt + "]";
    }

    public String getLastMessage() {
    
        // Priority is text, then image, audio, video, then location; location needs both
        // coordinates nonzero, so (0, 5) gives the empty string.
        return !TextUtils.isEmpty(message) ? message : (!TextUtils.isEmpty(imageUrl) ? StringUtils
                .capitalize(Attachment.Image) : (!TextUtils.isEmpty(audioUrl) ? StringUtils
                .capitalize(Attachment.Audio) : (!TextUtils.isEmpty(videoUrl) ? StringUtils
                .capitalize(Attachment.Video) : (latitude != 0 && longitude != 0 ? StringUtils
                .capitalize(Attachment.Location) : ""))));
    }
    
    public static boolean isAttachment(String message) {
    
        if (message == null) {
            return false;
        }
        String lowercased = StringUtils.lowerCase(message);
        // Case-insensitive: "Voice" becomes "voice" and matches; null returns false.
        return Attachments.contains(lowercased);
    }
    
    public static String humanizeAttachment(String message) {
    
        String attachment;
        if (message == null) {
            return "";
        }
        // Matching is exact and case-sensitive; "voice" gives "Audio", "picture" gives "Image",
        // "loc" gives "Location", and anything else, such as "video" or "Voice", comes back
        // unchanged.
        if (message.equals(Attachment.Voice)) {
            attachment = StringUtils.capitalize(Attachment.Audio);
        } else if (message.equals(Attachment.Picture)) {
            attachment = StringUtils.capitalize(Attachment.Image);
        } else if (message.equals(Attachment.Loc)) {
            attachment = StringUtils.capitalize(Attachment.Location);
        } else {
            attachment = message;
        }
        return attachment;
    }
}
