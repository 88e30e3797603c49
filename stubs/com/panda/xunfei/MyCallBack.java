/* Stand-in for the speech plug-in's callback interface: each message arrives as a JSONObject. */
package com.panda.xunfei;

import com.alibaba.fastjson.JSONObject;

public interface MyCallBack {

    void onSuccess(JSONObject res);
}
