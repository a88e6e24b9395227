package com.velnerix.websocket.drafts;

/**
 * A protocol draft: the handshake and framing the client speaks, done by org.java_websocket's draft.
 */
public class Draft {
    private final org.java_websocket.drafts.Draft mDraft;

    public Draft(org.java_websocket.drafts.Draft draft) {
        mDraft = draft;
    }

    public org.java_websocket.drafts.Draft getDraft() {
        return mDraft;
    }
}
