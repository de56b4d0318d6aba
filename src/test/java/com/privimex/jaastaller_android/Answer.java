/*
 * Records the last answer a channel call gave, keeping error's message as value and dropping its
 * details. toString renders that answer as one line, which ChannelExample prints after each call.
 */
package com.privimex.jaastaller_android;

import callback.ResultCallback;

/** What the Dart side gets back for one call; count tells how many answers came. */
final class Answer implements ResultCallback {
    String kind;
    Object value;
    String code;
    int count;

    @Override
    public void success(Object result) {
        answer("success", null, result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer("error", errorCode, errorMessage);
    }

    @Override
    public void notImplemented() {
        answer("notImplemented", null, null);
    }

    private void answer(String kind, String code, Object value) {
        this.kind = kind;
        this.code = code;
        this.value = value;
        // Counting every answer lets tests tell an unanswered call (0) from one answered twice
        // (2).
        count++;
    }

    @Override
    public String toString() {
        switch (kind == null ? "" : kind) {
            case "success": return "success " + value;
            case "error": return "error " + code + ": " + value;
            case "notImplemented": return "notImplemented";
            default: return "no answer";
        }
    }
}
