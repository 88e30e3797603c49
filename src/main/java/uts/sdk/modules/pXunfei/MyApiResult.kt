/*
 * Success payload: checkAudioRermissions fills data, endConvertAudio fills outPcm and outMp3, and
 * both set code to 0.
 */
package uts.sdk.modules.pXunfei

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MyApiResult (

	/**
	 * 状态码，0为成功
	 */
	@JsonNotNull
	open var code: Number

	/**
	 * pcm路径
	 */
	,open var outPcm: String? = null

	/**
	 * mp3路径
	 */
	,open var outMp3: String? = null

	/**
	 * 权限查询数据
	 */
	,open var data: String? = null

	/**
	 * 消息说明
	 */
	,@JsonNotNull
	open var msg: String
) : UTSObject()
