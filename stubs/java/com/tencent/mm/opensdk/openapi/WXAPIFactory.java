// Stand-in for the WeChat open SDK's factory. Its API hands a message to the WeChat app
// (package com.tencent.mm) by an Intent that carries the title, description, thumbnail, path and
// scene, so a run can read what was shared.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

public class WXAPIFactory {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * checkSignature is ignored here; the real SDK uses it to check the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                // The real SDK returns false for a request failing its argument checks; here
                // nothing is checked.
                WXMediaMessage message = req.message;
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE)
                        .putExtra("appId", registeredAppId != null ? registeredAppId : appId)
                        .putExtra("transaction", req.transaction)
                        .putExtra("scene", req.scene)
                        .putExtra("title", message.title)
                        .putExtra("description", message.description)
                        .putExtra("thumbData", message.thumbData)
                        .putExtra("userName", message.mediaObject.userName)
                        .putExtra("path", message.mediaObject.path)
                        .putExtra("webpageUrl", message.mediaObject.webpageUrl);
                if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
