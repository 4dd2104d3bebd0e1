/*
 * Contract for objects that carry an HTTP status line through a getter and a setter.
 */
package com.MIVEVEX.chatapp.netResponse;

import org.apache.http.StatusLine;

public interface Responsible {
	public void setStatusLine(StatusLine statusLine);
	public StatusLine getStatusLine();
}
