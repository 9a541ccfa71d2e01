// Stand-in (stubs): part of the small com.lark.oapi.channel library that oapi-sdk 2.5.3 lacks; see LarkChannel.
package com.lark.oapi.channel.model;

/** A resource a message carries, such as an image, named by its file key. */
public class ResourceDescriptor {
    private final String type;
    private final String fileKey;

    public ResourceDescriptor(String type, String fileKey) {
        this.type = type;
        this.fileKey = fileKey;
    }

    public String getType() {
        return type;
    }

    public String getFileKey() {
        return fileKey;
    }
}
