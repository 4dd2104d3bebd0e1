/*
 * A task whose background step always returns null, plus string constants naming users, app and
 * ivr list kinds.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import com.MIVEVEX.chatapp.netResponse.Response;

public class GetListTask extends BaseTask<Void, Void, Response> {


    @Override
    protected Response doInBackground(Void... params) {
        return null;
    }

    public static class UserType {

        public static final String USER = "users";
        public static final String APP = "app";
        public static final String IVR = "ivr";
    }
}
