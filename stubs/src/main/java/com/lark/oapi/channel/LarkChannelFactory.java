// Stand-in (stubs): part of the small com.lark.oapi.channel library that oapi-sdk 2.5.3 lacks; see LarkChannel.
package com.lark.oapi.channel;

import com.lark.oapi.channel.config.LarkChannelOptions;

public final class LarkChannelFactory {
    private LarkChannelFactory() {
    }

    public static LarkChannel createLarkChannel(LarkChannelOptions options) {
        return new LarkChannel(options);
    }
}
