/*
 * Bundles a response's picture, thumb, greeting and video strings. Response.getMedia builds one
 * from its own fields.
 */
package com.MIVEVEX.chatapp.netResponse;

public class Media extends Response {
	
	public Media(String picture, String thumb, String greeting,
			String video) {
		// Null skips Response's parcel reading, so only these four inherited fields hold values.
		super(null);
		this.picture = picture;
		this.thumb = thumb;
		this.greeting = greeting;
		this.video = video;
	}
	
	public String getVideo() {
		return video;
	}

	public String getPicture() {
		return picture;
	}

	public String getThumb() {
		return thumb;
	}

	public String getGreeting() {
		return greeting;
	}


	@Override
	public String toString() {
		return "Media [picture=" + picture + ", thumb=" + thumb + ", greeting="
				+ greeting + ", video=" + video + "]";
	}

}
