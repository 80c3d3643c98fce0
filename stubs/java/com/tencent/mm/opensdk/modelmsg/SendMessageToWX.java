// Stand-in for the WeChat open SDK's send request.
package com.tencent.mm.opensdk.modelmsg;

public class SendMessageToWX {

    public static class Req {

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
