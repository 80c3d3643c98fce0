// Stand-in for the WeChat open SDK's media message.
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {

    public WXMiniProgramObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(WXMiniProgramObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
