/*
 * Marks a fragment that can be asked to refresh itself through update.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

public interface UpdateableFragment {
    public void update();
}
