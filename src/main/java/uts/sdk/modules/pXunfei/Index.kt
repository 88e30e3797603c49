/*
 * Drives a speech recording and conversion plugin and reports its events through typed callbacks.
 * startConvertAudio hands the options to the shared audioPlug with a callback that reacts to two
 * payload kinds: a "start" notice, or a "data" string that filterData flattens before its fields
 * are copied into startData. endConvertAudio stops that same plugin instance and returns the
 * output file paths. The ByJs functions wrap JSON-object options into typed options so the same
 * logic serves both entry styles.
 */
package uts.sdk.modules.pXunfei

import com.alibaba.fastjson.JSONObject
import com.panda.xunfei.MyCallBack
import com.panda.xunfei.Plug
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.parseInt

/**
 * One shared plugin instance, so endConvertAudio acts on the recording that startConvertAudio
 * began.
 */
var audioPlug = Plug();


/**
 ** 检查麦克风权限
 **/
fun checkAudioRermissions(option:MyApiOptions) {
	
	// The permission result goes into the data field while outPcm and outMp3 stay null; the !!
	// throws if there is no current activity.
	option.success?.invoke(MyApiResult(0, null, null, Plug.checkAudioRermissions(UTSAndroid.getUniActivity()!!), "获取权限"));
}


/**
 ** 开始录音转换
 **/
fun startConvertAudio(option:startOptions) {
	// Null language fields become empty strings before they reach startRecording.
	if (option.lang == null) {
		option.lang = "";
	}
	if (option.targetLang == null) {
		option.targetLang = "";
	}
    open class  StartCallback(
    private val option:startOptions
    ):MyCallBack {
    /**
     * A payload with neither a "start" nor a "data" key triggers no callback.
     */
    override fun onSuccess(res: JSONObject) {
        if (res.get("start") != null) {
            option.success?.invoke(StartApiResult(0, null, "开始录音转换"));
        }else if (res.get("data") != null) {
            var str = res.get("data") as String
            var data = startData();
            // Payloads without "cn" pass through unchanged and must already carry every field read
            // below, or the casts throw.
            var filtered = filterData(str);
            var json = JSON.parse(filtered)as UTSJSONObject;
            data.src = json.get("src")as String;
            data.from = json.get("from")as String;
            data.to = json.get("to")as String;
            data.bg = json.get("bg")as Number;
            data.ed = json.get("ed")as Number;
            data.dst = json.get("dst")as String;
            data.biz = json.get("biz")as String;
            data.isEnd = json.get("isEnd")as Boolean;
            data.type = json.get("type")as Number;
            option.success?.invoke(StartApiResult(0, data, "内容转换"));
        }
    }
}
    audioPlug.startRecording(option.filePath,option.appId,option.appKey,option.lang,option.targetLang,UTSAndroid.getAppContext(),StartCallback(option));
}

//过滤数据：拼接识别结果中的所有词语
 fun filterData (data:String):String{
	 var res = "";	 
      var json = JSON.parseObject(data)!!;
    var cn =json.get("cn");
	var result = data;
    if(cn != null){
    var st = (cn as UTSJSONObject).get("st")as UTSJSONObject;
    // The type arrives as a string and is converted with parseInt when the result is built.
    var stType = st.get("type")as String;
    var rt = st.get("rt")as UTSArray<UTSJSONObject>;
    for (item in rt) {
    var ws = item.get("ws")as UTSArray<UTSJSONObject>;
        for (item2 in ws) {
   			var cw = item2.get("cw") as UTSArray<UTSJSONObject>;
   			for (item3 in cw) {
   			  res+=item3.get("w") as String;
   			  }
   			
        }
      }
					// Emits the same keys startConvertAudio reads, using "null" strings and zero
					// times for fields recognition does not supply, with isEnd fixed to false.
					result=JSON.stringify(object: UTSJSONObject(){
					var src=res;
					var type=parseInt(stType);
					var from="null";
					var to="null";
					var bg: Number=0;
					var ed: Number=0;
					var dst="null";
					var biz="null";
					var isEnd=false;
				});
    }
    return result;
}

/**
 ** 结束录音转换
 **/
fun endConvertAudio(option:MyApiOptions) {
    open class  EndCallback(
    private val option:MyApiOptions
    ):MyCallBack {
    override fun onSuccess(res: JSONObject) {
    	// The "outpcm" and "outmp3" keys of the plugin result map to outPcm and outMp3.
    	option.success?.invoke(MyApiResult(0, res.getString("outpcm"), res.getString("outmp3"), null, "结束录音转换"));
    
    }  
	}
    audioPlug.endRecording(EndCallback(option));
}


fun checkAudioRermissionsByJs(option:MyApiOptionsJSONObject) {
    // Each option callback is wrapped in a lambda that forwards the result to the matching
    // UTSCallback.
    checkAudioRermissions(MyApiOptions(fun(res) {
            option.success?.invoke(res);
    }
    , fun(res) {
            option.fail?.invoke(res);
    }
    , fun(res) {
            option.complete?.invoke(res);
    }));
}

fun startConvertAudioByJs(option:startOptionsJSONObject) {
    // Path, credentials and languages pass through unchanged; only the callbacks are rewrapped.
    startConvertAudio(startOptions(
    option.filePath
    ,option.appId
    ,option.appKey
    ,option.lang
    ,option.targetLang
    ,fun(res) {
            option.success?.invoke(res);
    }
    , fun(res) {
            option.fail?.invoke(res);
    }
    , fun(res) {
            option.complete?.invoke(res);
    }));
}

fun endConvertAudioByJs(option:MyApiOptionsJSONObject) {
    endConvertAudio(MyApiOptions(fun(res) {
            option.success?.invoke(res);
    }
    , fun(res) {
            option.fail?.invoke(res);
    }
    , fun(res) {
            option.complete?.invoke(res);
    }));
}
