/*
 * Integer error codes for the screen recorder. Prepare_* codes cover failures during preparation,
 * Recorder_* codes cover failures while recording or streaming over RTMP, and RTMP_RET_STATUS_*
 * are the results of an RTMP connect. Because the class extends MagicErrCode, that class's
 * constants can also be reached through this class name.
 */
package com.velnerix.service;

import com.velnerix.magicsdk.core.MagicErrCode;

public class RecorderErrorCode extends MagicErrCode {
	/**
	 * 准备失败 【BASE】
	 */
	public static final int Prepare_Base = -16646144;
	/**
	 * 准备失败 【加载库】
	 */
	public static final int Prepare_LibLoaded = -16646143;
	/**
	 * 准备失败 【录屏参数】
	 */
	public static final int Prepare_RecorderPrepare = -16646142;
	/**
	 * 准备失败 【创建录像文件夹失败】
	 */
	public static final int Prepare_CreatePath = -16646141;
	/**
	 * 准备失败 【异常】
	 */
	public static final int Prepare_Exception = -16646140;
	/**
	 * 准备失败 【附加自身到游戏引擎】
	 */
	public static final int Prepare_GameEnginAttach = -16646139;
	/**
	 * 准备失败 【CPU_CHECK】
	 */
	public static final int Prepare_CPUCheck = -16646137;
	/**
	 * 准备失败 【能否运行Vorbis】
	 */
	public static final int Prepare_AndroidSDKVersion = -16646138;
	/**
	 * 准备失败 【SD卡未挂载】
	 */
	public static final int Prepare_SDCardNotMount = -16646136;
	/**
	 * 准备失败 【SD卡读写错误】
	 */
	public static final int Prepare_SDCardCantWriten = -16646135;
	/**
	 * 准备失败 【SD卡空间不足】
	 */
	public static final int Prepare_SDCardInsufficentSpace = -16646134;
	/**
	 * 准备失败 【Vorbis未初始化】
	 */
	public static final int Prepare_NotInit = -16646133;
	/**
	 * 准备失败 【设备不受支持】
	 */
	public static final int Prepare_UnsupportedDevice = -16646132;
	/**
	 * 准备失败 【初始化正在进行】
	 */
	public static final int Prepare_Processing = -16646131;

	/**
	 * Recorder_* values use each number from -16711663 to -16711656 exactly once but are declared
	 * out of order, with CreateRtmp the highest. Prepare_* values likewise use -16646144 to
	 * -16646131, with CPUCheck and AndroidSDKVersion swapped. Choose any new code by value,
	 * outside both ranges.
	 */
	public static final int Recorder_Prepare_Error = -16711663;

	public static final int Recorder_Codec_Close_Error = -16711662;
	public static final int Recorder_Muxer_Close_Error = -16711661;

	public static final int Recorder_ConnectRtmp = -16711660;
	public static final int Recorder_CreateRtmp = -16711656;
	public static final int Recorder_No_Encorder_Matched = -16711657;
	public static final int Recorder_Unsupported_Encoder = -16711658;

	public static final int Recorder_Cancel_ConnectRtmp_for_noNet = -16711659;

	// rtmp connect 返回的错误 码
	public static final int RTMP_RET_STATUS_FAILED = -1;
	/**
	 * Only 0 means success. FAILED and ERR are two different non-zero results, so a failure test
	 * has to cover both, not just negative values.
	 */
	public static final int RTMP_RET_STATUS_SUCCESS = 0;
	public static final int RTMP_RET_STATUS_ERR = 1;
}
