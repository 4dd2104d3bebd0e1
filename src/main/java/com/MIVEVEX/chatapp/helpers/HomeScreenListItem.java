/*
 * Serializable holder for one profile row on the home screen, with public fields and defaults for
 * names, status, picture and profile links, icon resource ids, counts per message kind and flags.
 * The fields have no accessors and are set and read directly. toString prints only a subset of
 * them as comma-joined {name:value} pairs.
 */
package com.MIVEVEX.chatapp.helpers;

import com.MIVEVEX.NightlineApp.R;

import java.io.Serializable;

public class HomeScreenListItem implements Serializable {

	/**
	 * Fixed so that serialized copies stay readable across builds as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 2105092570345544414L;
	public String profileName ="";
	public String statusMsg ="";
	public String profilePic ="";
	public String imageURL = "";
	public String profileURL = "";
	/**
	 * status alone has no default, so it is null until set and toString prints it as null.
	 */
	public String status;
	public String picId = "";
	/**
	 * These hold drawable resource ids, not image data; both buddy icons start with the same
	 * image.
	 */
	public int iconBuddyId = R.drawable.icon_favorite_remove;  // in buddylist
	public int iconBuddyMeId = R.drawable.icon_favorite_remove;  // buddy me
	public int iconStatusId =  R.drawable.icon_status_away;
	public String ageAndDistanceText ="";
	public Integer badgeNumber = 0;
	public boolean blocked = false;
	public String type = "app";
	public double distance = 0;
	public String units = "km";
	public int lastTime = 0;
	public String acct = "0";
	public String error ="";
	public String nickName="";
	public String cityName ="";

	public String id ="";
	public String tStamp ="";
	public String greetingURL ="";
	public String messageURL ="";
	public int msg = 0;
	public int age = 0;
	public String posPref ="";
	public int bud =0;  
	public String ivrGreet = "";
	public int theirBud = 0;
	public int picMsgs = 0;
	public int voiceMsgs = 0;
	public int videoMsgs = 0;
	public int txtMsgs = 0;
	public int locMsgs = 0;
	public int count = 0;
	public boolean ivrMessageWaiting = false;
	public boolean isCreateProfile = false;

	@Override
	public String toString() {
		StringBuilder info = new StringBuilder();
		info.append("{profileName:"+this.profileName+"}");
		info.append(","+"{statusMsg:"+this.statusMsg+"}");
		info.append(","+"{profilePic:"+this.profilePic+"}");
		info.append(","+"{imageURL:"+this.imageURL+"}");
		info.append(","+"{profileURL:"+this.profileURL+"}");	
		info.append(","+"{status:"+this.status+"}");
		info.append(","+"{ageAndDistanceText:"+this.ageAndDistanceText+"}");
		info.append(","+"{badgeNumber:"+this.badgeNumber+"}");
		info.append(","+"{blocked:"+this.blocked+"}");
		info.append(","+"{type:"+this.type+"}");
		info.append(","+"{error:"+this.error+"}");
		info.append(","+"{nickName:"+this.nickName+"}");
		info.append(","+"{cityName:"+this.cityName+"}");
		// The output keeps a trailing comma, e.g. a fresh item gives {profileName:},{statusMsg:},…
		// ,{status:null},… ,{cityName:}, ending in a comma.
		info.append(",");
		return info.toString();
	}

}
