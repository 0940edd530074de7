package com.evvivex.msg;

/**
 * The message text of a {@link Return}.
 */
public class Message {

    private final String text;

    Message(String text) {
        this.text = text;
    }

    /**
     * An unchecked exception carrying the message, for callers to throw.
     */
    public RuntimeException getException() {
        return new RuntimeException(text);
    }
}
