/*
 * Wraps an input stream as a multipart body part that reports a size given by the caller as its
 * content length.
 */
package com.MIVEVEX.chatapp.helpers;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

/**
* Input stream body with a known size.
* 
*/
public class InputStreamKnownSizeBody extends InputStreamBody {
	
    private int lenght;
	
    public InputStreamKnownSizeBody(final InputStream in, int size, final String mimeType,
            final String filename){
    	
    	super(in, mimeType, filename);
    	lenght = size;
    }
    
    @Override
    public long getContentLength() {
        // Returns the constructor's size as given; nothing checks it against the bytes the stream
        // actually holds.
        return lenght;    
    }
}
