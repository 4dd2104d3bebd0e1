/*
 * Models one chat message, together with its type and direction enums and static lookups over
 * message lists. The enums carry Gson @SerializedName names for JSON mapping, plus separate value
 * strings used by the from-value lookups. Instances come from the constructor or from Gson through
 * the annotated fields. isNew sits outside the constructor and changes only through setIsNew.
 */
package com.MIVEVEX.chatapp.netResponse;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Message extends Response {
	public static final int DUMMY_VOICE_MESSAGE = -99;
	
	public enum MessageType {
		@SerializedName("text")
		TEXT("text"),
		@SerializedName("location")
		LOCATION("location"),
		@SerializedName("audio")
		AUDIO("audio"),
		@SerializedName("picture")
		PICTURE("picture"),
		@SerializedName("video")
		VIDEO("video"),
		@SerializedName("ivr")
		IVR("ivr");

		private final String value;
		private MessageType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
		
		/**
		 * Linear scan comparing each constant's value string. An unknown or null value returns
		 * null, so callers must check the result before using it.
		 */
		public static MessageType getMessageTypeFromValue(String value) {
		    for (MessageType b : MessageType.values()) {
		        if (b.getValue().equals(value)) {
		            return b;
		        }
		    }
		    return null;
		}
	}
	
	/**
	 * The JSON names (received, sent) differ from the value strings (incoming, outgoing). Gson
	 * maps "received" to INCOMING, but getDirectionFromValue("received") returns null because it
	 * matches only the value strings.
	 */
	public enum Direction {
		@SerializedName("received")
		INCOMING("incoming"),
		@SerializedName("sent")
		OUTGOING("outgoing");
		
		private final String value;
		private Direction(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
		
		public static Direction getDirectionFromValue(String value) {
		    for (Direction b : Direction.values()) {
		        if (b.getValue().equals(value)) {
		            return b;
		        }
		    }
		    return null;
		}
	}
	
	protected int id;
	protected int from;
	protected int to;
	protected MessageType type;
	protected String data;
	protected int unread;
	@SerializedName("time_inserted")
	protected String timeInserted;
	@SerializedName("secs_ago")
	protected int secondsAgo;
	protected Direction direction;
	/**
	 * The constructor does not set this, so it starts false until setIsNew is called.
	 */
	private boolean isNew;
	
	public Message(int id, int from, int to, MessageType type, String data,
			int unread, String timeInserted, int secondsAgo,
			Direction direction) {
		super(null);
		this.id = id;
		this.from = from;
		this.to = to;
		this.type = type;
		this.data = data;
		this.unread = unread;
		this.timeInserted = timeInserted;
		this.secondsAgo = secondsAgo;
		this.direction = direction;
	}
	
	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	public int getId() {
		return id;
	}


	public int getFrom() {
		return from;
	}


	public int getTo() {
		return to;
	}


	public MessageType getType() {
		return type;
	}


	public String getData() {
		return data;
	}


	public int getUnread() {
		return unread;
	}


	public String getTimeInserted() {
		return timeInserted;
	}


	public int getSecondsAgo() {
		return secondsAgo;
	}


	public Direction getDirection() {
		return direction;
	}


	@Override
	public String toString() {
		return "Message [id=" + id + ", from=" + from + ", to=" + to
				+ ", type=" + type + ", data=" + data + ", unread=" + unread
				+ ", timeInserted=" + timeInserted + ", secondsAgo="
				+ secondsAgo + ", direction=" + direction + ", isNew="
				+ isNew + "]";
	}
	
	/**
	 * Returns the first message in list order whose id matches, or null if none does. A null list
	 * throws NullPointerException from the loop. findFirstById behaves the same way.
	 */
	public static Message findById(List<Message> messages, int id) {
		for (Message m: messages) {
			if (m.getId() == id) {
				return m;
			}
		}
		return null;
	}
	
	/**
	 * Collects every match in list order. With no match the result is an empty list, never null.
	 */
	public static List<Message> findAllById(List<Message> messages, int id) {
		List<Message> result = new ArrayList<Message>();
		for (Message m: messages) {
			if (m.getId() == id) {
				result.add(m);
			}
		}
		return result;
	}
	
	public static Message findFirstById(List<Message> messages, int id) {
		for (Message m: messages) {
			if (m.getId() == id) {
				return m;
			}
		}
		return null;
	}
	
	
}
