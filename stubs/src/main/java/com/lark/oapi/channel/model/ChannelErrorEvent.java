// Stand-in (stubs): part of the small com.lark.oapi.channel library that oapi-sdk 2.5.3 lacks; see LarkChannel.
package com.lark.oapi.channel.model;

/** Reported on "error" when a listener of the named event failed. */
public class ChannelErrorEvent {
    private final String eventName;

    public ChannelErrorEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
