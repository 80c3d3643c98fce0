// Stand-in for the WeChat open SDK's mini-program object (the WeChat app is not on these machines).
package com.tencent.mm.opensdk.modelmsg;

public class WXMiniProgramObject {

    public String webpageUrl;
    public String userName;
    public String path;
}
