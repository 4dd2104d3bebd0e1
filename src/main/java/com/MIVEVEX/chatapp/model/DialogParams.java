/*
 * Immutable holder for a dialog's message and display flags; the one-argument constructor defaults
 * to no dimmed background and a cancelable dialog.
 */
package com.MIVEVEX.chatapp.model;

public class DialogParams {
    private String message;
    private boolean dimBackground;
    private boolean cancelable;

    public DialogParams(String message){
        this.message = message;

        this.dimBackground = false;
        this.cancelable = true;
    }

    public DialogParams(String message, boolean dimBackground, boolean cancelable){
        this.message = message;

        this.dimBackground = dimBackground;
        this.cancelable = cancelable;
    }

    public String getMessage() {
        return message;
    }

    public boolean isDimBackground() {
        return dimBackground;
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
