/*
 * Compile-time int constants tag messages and results: negative network codes, small codes for
 * recording, camera and project events, general outcome codes near 1000 and 9000, and module
 * blocks from 10000 to 25000. Because they are static final primitives, javac copies each value
 * into the classes that use it, so a changed value takes effect only where those classes are
 * recompiled. Two constants with the same value cannot both label cases of one switch, since
 * duplicate case labels do not compile.
 */
package nortavio.ExeApp.common;

/**
 * Integer codes shared across the app. Http sets rtnInt to NetworkError on any exception, and
 * Http.DownLoad answers sysException when the file is not written. Most modules own a block of
 * thousands, so a new code must stay clear of every value already taken, including the outliers
 * below.
 */
public class MsgCMD {
	/**
	 * updateDataRespone, at 2000, sits alone between AppExit at 1000 and the 10000 blocks.
	 */
	public static final int updateDataRespone = 2000;// 更新数据返回信息
	// 系统基本消息
	public static final int NetworkError = -1000;
	public static final int NetworkTimeout = -1001;
	public static final int NetworkBusy = -1002;
	/**
	 * Recording events take 100 to 106.
	 */
	public static final int MSG_RECORDING_START = 100;
	public static final int MSG_RECORDING_STOP = 101;
	public static final int MSG_RECORDING_STATE_ERROR = 102;
	public static final int MSG_RECORDING_EXCEPTION = 103;
	public static final int MSG_RECORDING_RELEASE = 104;
	public static final int MSG_DRAW_ENDING = 105;
	public static final int MSG_FILE_EXCEPTION = 106;
	
	/**
	 * OptSuc and OptFail are 9000 and 9001, while OptWait is 902, outside that pair.
	 */
	public static final int OptSuc = 9000;// 操作成功
	public static final int OptFail = 9001;// 操作失败
	public static final int OptWait = 902;// 操作等待

	/**
	 * 996 to 1000 hold general codes; sysSizeChange is declared last but has the lowest value,
	 * 996.
	 */
	public static final int JsException = 997;// JS调用异常
	public static final int sysException = 998;// 程序异常
	public static final int msgError = 999;// 提示
	public static final int AppExit = 1000;// 程序退出
	public static final int sysSizeChange = 996;// 尺寸变化
	
	/**
	 * Login uses 10000 to 10015 without gaps, so the next free login code is 10016.
	 */
	public static final int mod_login_log = 10000;
	public static final int mod_login_getConfig = 10001;
	public static final int mod_login_setConfig = 10002;
	public static final int mod_login_getCheck = 10003;
	public static final int mod_login_getToken = 10004;
	public static final int mod_login_isAutoLog = 10005;
	public static final int mod_login_userInfo = 10006;
	public static final int mod_login_modifyPwd = 10007;
	public static final int mod_login_fine_user = 10008;
	public static final int mod_login_fine_phone = 10009;
	public static final int mod_login_fine_code = 10010;
	public static final int mod_login_fine_pwd = 10011;
	public static final int mod_login_ShowOptionHelp = 10012;
	public static final int mod_login_bindphone_checkcode = 10013;
	public static final int mod_login_bindphone_sure = 10014;
	public static final int mod_login_updateVersion = 10015;
	
	/**
	 * Project selection takes 11000 and 11001, and the task list that follows takes 12000 to
	 * 12006.
	 */
	public static final int mod_setProject_getProjectList = 11000;
	public static final int mod_setProject_sureClick = 11001;
	
	public static final int mod_task_unsolve = 12000;
	public static final int mod_task_solve = 12001;
	public static final int mod_task_getSampleList = 12002;
	public static final int mod_task_getAppealbtn = 12003;
	public static final int mod_task_saveSearch = 12004;
	public static final int mod_task_callphone = 12005;
	public static final int mod_task_reset = 12006;

	/**
	 * Task detail takes 13000 to 13005.
	 */
	public static final int mod_taskDetail_showDetail = 13000;
	public static final int mod_taskDetail_getResourceUrl = 13001;
	public static final int mod_taskDetail_gethtml = 13002;
	public static final int mod_taskDetail_GetImgStatus = 13003;
	public static final int mod_taskDetail_SetImgStatus = 13004;
	public static final int mod_taskDetail_GPSDepose = 13005;
	
	/**
	 * Sample detail takes 14000 and 14001, question detail 15000 and 15001.
	 */
	public static final int mod_sampleDetail_getDetail = 14000;
	public static final int mod_sampleDetail_getResourceUrl = 14001;
	public static final int mod_questionDetail_showhtml = 15000;
	public static final int mod_questionDetail_getResourceUrl = 15001;
	
	/**
	 * The 16000 block is shared. taskcheck uses 16000 to 16006 and 16021, appeal uses 16009 to
	 * 16016, mod_Appeal uses 16017 and 16018, and mod_QuestionHtml uses 16019 and 16020, and
	 * 16007 and 16008 (the appeal list and detail) have no name here.
	 * taskcheck_savevideo is 15999, just below the block.
	 */
	public static final int taskcheck_showcontent = 16000;
	public static final int taskcheck_submit = 16001;
	public static final int taskcheck_image = 16002;
	public static final int taskcheck_vedio = 16003;
	public static final int taskcheck_recordstart = 16004;
	public static final int taskcheck_recordend = 16005;
	public static final int taskcheck_mediodelete = 16006;
	public static final int taskcheck_savevideo = 15999;
	public static final int taskcheck_getgps = 16021;
	
	public static final int appeal_submit = 16009;
	public static final int appeal_image = 16010;
	public static final int appeal_vedio = 16011;
	public static final int appeal_recordstart = 16012;
	public static final int appeal_recordend = 16013;
	public static final int appeal_mediodelete = 16014;
	public static final int appeal_getReplyMsg = 16015;
	public static final int appeal_getResourceUrl = 16016;

	public static final int mod_Appeal_getdata = 16017;
	public static final int mod_Appeal_gethtml = 16018;

	public static final int mod_QuestionHtml_showhtml = 16019;
	public static final int mod_QuestionHtml_getResourceUrl = 16020;
	
	
	/**
	 * Camera codes are 800 to 803, below every module block.
	 */
	public static final int mod_camera_image = 800;
	public static final int mod_camera_video = 801;
	public static final int mod_camera_recordStart = 802;
	public static final int mod_camera_recordStop = 803;

	/**
	 * Report management takes 17000 to 17004, and report counting 18000.
	 */
	public static final int mod_reportManager_getReportList = 17000;
	public static final int mod_reportManager_getSamplesAndExterds = 17001;
	public static final int mod_reportManager_getInfo = 17002;
	public static final int mod_reportManager_getOptList = 17003;
	public static final int mod_reportManager_getOptDetail = 17004;
	
	public static final int mod_reportCount_getItem = 18000;
	
	/**
	 * 19001 and 19002 are declared before 19000; declaration order has no effect on the values.
	 */
	public static final int mod_sampleList_getDetail = 19001;
	public static final int mod_sampleList_getResourceUrl = 19002;
	public static final int mod_sampleList_getSampleList = 19000;
	
	public static final int notice_unsolve = 20000;
	public static final int notice_solve = 20001;
	/**
	 * mod_project_list and mod_project_notelist are 20 and 21, not in the 20000 notice block
	 * beside them.
	 */
	public static final int mod_project_list = 20;
	public static final int mod_project_notelist =21;
	
	/**
	 * Notice detail takes 21000 to 21002, notice reply 22000 to 22007, and notice html 23000.
	 */
	public static final int noticedetail_shownotice = 21000;
	public static final int noticedetail_getResourceUrl = 21001;
	public static final int noticedetail_setReadStatus = 21002;

	
	public static final int noticereply_submit = 22000;
	public static final int noticereply_image = 22001;
	public static final int noticereply_vedio = 22002;
	public static final int noticereply_recordstart = 22003;
	public static final int noticereply_recordend = 22004;
	public static final int noticereply_mediodelete = 22005;
	public static final int noticereply_getReplyMsg = 22006;
	public static final int noticereply_getResourceUrl = 22007;

	
	public static final int noticehtml_getResourceUrl = 23000;
	
	/**
	 * noticesend is declared out of value order: image 24000, recordstart 24001, recordend 24002,
	 * vedio 24003, mediodelete 24004, submit 24005, showcontacts 24006; cusnoticesend_submit goes
	 * on at 24007.
	 */
	public static final int noticesend_image = 24000;
	public static final int noticesend_vedio = 24003;
	public static final int noticesend_recordstart = 24001;
	public static final int noticesend_recordend = 24002;
	public static final int noticesend_mediodelete = 24004;
	public static final int noticesend_submit = 24005;
	public static final int noticesend_showcontacts = 24006;
	
	public static final int cusnoticesend_submit = 24007;
	
	/**
	 * Role selection, at 25000 and 25001, is the highest block.
	 */
	public static final int mod_setRole_getRoleList = 25000;
	public static final int mod_setRole_sureClick = 25001;

	
}
