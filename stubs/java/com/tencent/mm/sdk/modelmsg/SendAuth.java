/*
 * Stand-in for the WeChat open SDK (not available): sign in with WeChat. The answer carries a code (usable as the access token with the
 * backend stand-in) and, in openId, the user's openid.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
