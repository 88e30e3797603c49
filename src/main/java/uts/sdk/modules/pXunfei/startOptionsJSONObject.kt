package uts.sdk.modules.pXunfei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * This is the JS-facing form. startConvertAudioByJs forwards its fields and callbacks into startOptions.
 */
open class startOptionsJSONObject () : UTSJSONObject() {

	/**
	 * 录音文件路径
	 */
	@JsonNotNull
	open lateinit var filePath: String

	/**
	 * 应用ID
	 */
	@JsonNotNull
	open lateinit var appId: String

	/**
	 * 应用密钥
	 */
	@JsonNotNull
	open lateinit var appKey: String

	/**
	 * 源语言
	 */
	open var lang: String? = null

	/**
	 * 目标语言
	 */
	open var targetLang: String? = null

	/**
	 * 成功回调
	 */
	open var success:UTSCallback? = null

	/**
	 * 失败回调
	 */
	open var fail:UTSCallback? = null

	/**
	 * 完成回调
	 */
	open var complete:UTSCallback? = null
}
