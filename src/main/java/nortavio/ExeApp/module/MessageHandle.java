/*
 * Routes one decoded JSON command from the activity to the business module that serves it, and
 * returns that module's returnObj. Handle reads the integer under key "C" and switches on it to
 * call one method on one of the module objects it builds for this call, each bound to the same
 * MainActivity. Most cases replace the whole result with the module's own returnObj, so the flags
 * and strings come from that module. The two config cases keep the local result, which stays
 * flagged true, and only fill its rtnStr. A command that matches no case returns a result flagged
 * false with empty strings.
 */
package nortavio.ExeApp.module;

import org.json.JSONObject;

import nortavio.ExeApp.common.MsgCMD;
import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;

/**
 * Holds no fields, so one instance can serve any number of calls.
 */
public class MessageHandle {

    /**
     * The caller must pass a JSON object with an integer under "C". Nothing here catches
     * exceptions, so a failure in reading the key or in the chosen module method reaches the
     * caller.
     */
    public returnObj Handle(JSONObject jobject, MainActivity mainActivity) throws Exception
    {
        returnObj rtnobj = new returnObj();

        // Preset to true so the cases that only fill rtnStr report success. Cases that assign a
        // module's returnObj drop this object and its flag along with it.
        rtnobj.rtnBool = true;
        //业务模块对象
        Mod_Login mod_login = new Mod_Login(mainActivity);
        // Every module is built anew on each call and shares the caller's activity, so these
        // objects carry nothing from one command to the next. State that must last between
        // commands, such as the recording path used by Mod_Media, lives in static fields instead.
        Mod_Media mod_media = new Mod_Media(mainActivity);
        Mod_Notice mod_notice = new Mod_Notice(mainActivity);
        Mod_SetProject mod_setProject = new Mod_SetProject(mainActivity);
        Mod_SetRole mod_setRole = new Mod_SetRole(mainActivity);
        Mod_TaskCheck mod_taskcheck = new Mod_TaskCheck(mainActivity);
        Mod_Task mod_task = new Mod_Task(mainActivity);
        Mod_TaskDetail mod_taskdetail = new Mod_TaskDetail(mainActivity);
        Mod_SampleDetail mod_sampledetail = new Mod_SampleDetail(mainActivity);
        Mod_QuestionDetail mod_questiondetail = new Mod_QuestionDetail(mainActivity);
        Mod_Report mod_report = new Mod_Report(mainActivity);
        Mod_ReportCount mod_reportCount = new Mod_ReportCount(mainActivity);
        Mod_SampleList mod_sampleList = new Mod_SampleList(mainActivity);

        // org.json's getInt throws when "C" is absent or not numeric, and this happens before any
        // module is called. A numeric string value is coerced to an int and accepted.
        int cmd = jobject.getInt("C");
        // Case labels must be compile-time constants, so every MsgCMD value used below is a
        // constant int. Two equal labels would not compile, so each command value maps to exactly
        // one handler.
        switch (cmd)
        {
            // The account, session, password and version commands all go to mod_login, and each of
            // these cases passes the whole JSON object on.
            case MsgCMD.mod_login_log:                                // 登陆
                rtnobj = mod_login.Login(jobject);
                break;
            case MsgCMD.AppExit:                                 // 登出
                rtnobj = mod_login.Logout(jobject);
                break;
            // Unlike its neighbours, GetConfig returns a plain string. It goes into the local
            // result's rtnStr, so the reply keeps the preset true flag.
            case MsgCMD.mod_login_getConfig:                            // 获取配置
                rtnobj.rtnStr = mod_login.GetConfig(jobject);
                break;
            case MsgCMD.mod_login_setConfig:                            // 设置配置
                // SetConfig's string is stored the same way, and the flag stays true whatever text
                // comes back.
                rtnobj.rtnStr = mod_login.SetConfig(jobject);
                break;
            case MsgCMD.mod_login_getCheck:                             // 获取校验码
                rtnobj = mod_login.GetCheck(jobject);
                break;
            case MsgCMD.mod_login_getToken:                             // 获取Token
                rtnobj = mod_login.GetToken(jobject);
                break;
            case MsgCMD.mod_login_isAutoLog:                            // 自动登陆
                rtnobj = mod_login.AutoLogin(jobject);
                break;
            case MsgCMD.mod_login_userInfo:                             // 获取用户信息
                rtnobj = mod_login.UserInfo(jobject);
                break;
            case MsgCMD.mod_login_modifyPwd:                           // 修改密码
                rtnobj = mod_login.modifyPwd(jobject);
                break;
            case MsgCMD.mod_login_fine_user:                            // 校验用户名
                rtnobj = mod_login.CheckUser(jobject);
                break;
            // The handler chosen here is what decides the behaviour: fine_phone calls
            // checkMessageCode and fine_code calls getMessageCode.
            case MsgCMD.mod_login_fine_phone:                     // 验证码
                rtnobj = mod_login.checkMessageCode(jobject);
                break;
            case MsgCMD.mod_login_fine_code:                          // 短信验证码
                rtnobj = mod_login.getMessageCode(jobject);
                break;
            case MsgCMD.mod_login_fine_pwd:                         // 修改密码
                rtnobj = mod_login.resetPwd(jobject);
                break;
            case MsgCMD.mod_login_bindphone_checkcode:                          // 短信验证码
                // This pair is split the same way: bindphone_checkcode requests a code, and
                // bindphone_sure checks the code the user entered.
                rtnobj = mod_login.getBindPhoneMessageCode(jobject);
                break;
            case MsgCMD.mod_login_bindphone_sure:                     // 验证码
                rtnobj = mod_login.checkBindPhoneMessageCode(jobject);
                break;
            case MsgCMD.mod_login_updateVersion:                           // 更新版本
                rtnobj = mod_login.updateVersion(jobject);
                break;
            case MsgCMD.mod_setProject_getProjectList:                          // 获取项目列表
                // Project list and project selection both go to mod_setProject.
                rtnobj = mod_setProject.GetProjectList(jobject);
                break;
            case MsgCMD.mod_setProject_sureClick:                           // 设置项目
                rtnobj = mod_setProject.SetProject(jobject);
                break;
            case MsgCMD.mod_task_unsolve:                      // 获取未处理任务
                // The task-list, sample-list, search, phone-call and reset commands go to
                // mod_task.
                rtnobj = mod_task.GetUnsolve(jobject);
                break;
            case MsgCMD.mod_task_solve:             // 获取已处理任务
                rtnobj = mod_task.GetSolve(jobject);
                break;
            case MsgCMD.mod_task_getSampleList:                   // 获取样本列表
                rtnobj = mod_task.GetSampleList(jobject);
                break;
            case MsgCMD.mod_task_getAppealbtn:                 // 获取申诉按钮
                rtnobj = mod_task.GetAppealbtn(jobject);
                break;
            case MsgCMD.mod_task_saveSearch:                   // 保存检索条件
                rtnobj = mod_task.SaveSearch(jobject);
                break;
            case MsgCMD.mod_task_callphone:      // 拨打电话
                rtnobj = mod_task.CallPhone(jobject);
                break;
            case MsgCMD.mod_task_reset:        // 重置任务
                rtnobj = mod_task.ResetTask(jobject);
                break;
            case MsgCMD.mod_taskDetail_showDetail:                // 获取任务详情
                // These task-detail commands go to mod_taskdetail, a separate object from
                // mod_task.
                rtnobj = mod_taskdetail.GetTaskDetail(jobject);
                break;
            case MsgCMD.mod_taskDetail_getResourceUrl:               // 获取资源
                rtnobj = mod_taskdetail.GetResourceUrl(jobject);
                break;
            case MsgCMD.mod_taskDetail_gethtml:            // 获取题目
                rtnobj = mod_taskdetail.GetQuestionDetail(jobject);
                break;
            case MsgCMD.mod_taskDetail_SetImgStatus:                 // 设置图片状态
                rtnobj = mod_taskdetail.SetImgStatus(jobject);
                break;
            case MsgCMD.mod_taskDetail_GPSDepose:                    // GPS采集信息
                rtnobj = mod_taskdetail.GPSDepose(jobject);
                break;
            case MsgCMD.mod_sampleDetail_getDetail:                 // 获取样本详情
                // The sample-detail commands have their own module, apart from the sample-list
                // commands further down.
                rtnobj = mod_sampledetail.GetSampleDetail(jobject);
                break;
            case MsgCMD.mod_sampleDetail_getResourceUrl:               // 获取资源
                rtnobj = mod_sampledetail.GetResourceUrl(jobject);
                break;
            case MsgCMD.mod_questionDetail_showhtml:                     // 获取题目详情
                // Mod_QuestionDetail.GetQuestionDetail returns at once with a result flagged
                // false. Its real reply is broadcast later from a background thread, so this
                // returned object carries no data.
                rtnobj = mod_questiondetail.GetQuestionDetail(jobject);
                break;
            case MsgCMD.mod_questionDetail_getResourceUrl:                   // 获取资源
                // Mod_QuestionDetail.GetResourceUrl answers synchronously: the returned object is
                // flagged true and holds the reply text in rtnStr.
                rtnobj = mod_questiondetail.GetResourceUrl(jobject);
                break;
            // This case and the next use bare numbers rather than MsgCMD names. They still share
            // the switch, so they must not equal any other label here.
            case 16007:        // 获取申诉列表
                rtnobj = mod_task.GetAppealList(jobject);
                break;
            case 16008:     // 获取申诉详情
                rtnobj = mod_task.GetAppealDetail(jobject);
                break;
            case MsgCMD.appeal_submit:         // 提交申诉
                // Appeal submission goes to mod_task, which also serves every other appeal command
                // below.
                rtnobj = mod_task.AppeaSubmit(jobject);
                break;
            case MsgCMD.taskcheck_showcontent:        // 获取任务状态
                // The task-check commands go to mod_taskcheck; they cover status, submit, GPS and
                // media capture for a task.
                rtnobj = mod_taskcheck.GETTASKSTATUS(jobject);
                break;
            case MsgCMD.taskcheck_submit:          // 提交任务
                rtnobj = mod_taskcheck.Tasksubmit(jobject);
                break;
            case MsgCMD.taskcheck_image:        // 获取图片
                rtnobj = mod_taskcheck.GetImg(jobject);
                break;
            case MsgCMD.taskcheck_vedio:              // 获取视频
                rtnobj = mod_taskcheck.GetVideo(jobject);
                break;
            case MsgCMD.taskcheck_recordstart:       // 开始录音
                rtnobj = mod_taskcheck.StartRecord(jobject);
                break;
            case MsgCMD.taskcheck_recordend:        // 结束录音
                rtnobj = mod_taskcheck.EndRecord(jobject);
                break;
            case MsgCMD.taskcheck_mediodelete:        // 删除任务资源
                rtnobj = mod_taskcheck.DeleteMedia(jobject);
                break;
            case MsgCMD.taskcheck_savevideo:        // 保存视频
                rtnobj = mod_taskcheck.SaveVideo(jobject);
                break;
            case MsgCMD.appeal_image:       // 申诉 获取图片
                // The appeal media commands have their own handlers in mod_task, separate from the
                // task-check and notice handlers of the same kind and from mod_media's generic
                // ones.
                rtnobj = mod_task.GetImg(jobject);
                break;
            case MsgCMD.appeal_vedio:        // 申诉 获取视频
                rtnobj = mod_task.GetVideo(jobject);
                break;
            case MsgCMD.appeal_recordstart:      // 申诉 开始录音
                rtnobj = mod_task.StartRecord(jobject);
                break;
            case MsgCMD.appeal_recordend:        // 申诉 停止录音
                rtnobj = mod_task.EndRecord(jobject);
                break;
            case MsgCMD.appeal_mediodelete:        // 申诉 删除文件
                rtnobj = mod_task.DeleteMedia(jobject);
                break;
            case MsgCMD.mod_Appeal_getdata:          // 获取日期信息
                // The appeal date, questionnaire and resource commands, and the questionnaire-page
                // commands after them, all go to mod_task.
                rtnobj = mod_task.GetDateInfo(jobject);
                break;
            case MsgCMD.mod_Appeal_gethtml:          // 获取html问卷
                rtnobj = mod_task.GetQuestionHtml(jobject);
                break;
            case MsgCMD.appeal_getResourceUrl:          // 获取资源
                rtnobj = mod_task.GetResourceUrl(jobject);
                break;
            case MsgCMD.mod_QuestionHtml_showhtml:          // 显示问卷
                rtnobj = mod_task.ShowQuestionHtml(jobject);
                break;
            case MsgCMD.mod_QuestionHtml_getResourceUrl:          // 获取网页资源
                rtnobj = mod_task.GetHtmlResourceUrl(jobject);
                break;
            case MsgCMD.taskcheck_getgps:                      // 获取GPS信息.
                // Cases in an int switch need no order, so this task-check command can follow the
                // appeal group without changing any dispatch.
                rtnobj = mod_taskcheck.GetGPS(jobject);
                break;
            case MsgCMD.mod_reportManager_getReportList:               // 获取报表列表.
                // The report commands go to mod_report, except the report-item command, which has
                // its own module.
                rtnobj = mod_report.GetReportList(jobject);
                break;
            case MsgCMD.mod_reportManager_getSamplesAndExterds:              // 获取样本和外部信息.
                rtnobj = mod_report.GetSamplesAndExterds(jobject);
                break;
            case MsgCMD.mod_reportManager_getInfo:              // 获取报表内容.
                rtnobj = mod_report.GetInfo(jobject);
                break;
            case MsgCMD.mod_reportCount_getItem:              // 获取报表项.
                // mod_reportCount serves only this one command.
                rtnobj = mod_reportCount.GetReportItem(jobject);
                break;
            case MsgCMD.mod_reportManager_getOptList:              // 获取操作记录列表.
                rtnobj = mod_report.GetOptList(jobject);
                break;
            case MsgCMD.mod_reportManager_getOptDetail:              // 获取操作记录详情.
                rtnobj = mod_report.GetOptDetail(jobject);
                break;
            case MsgCMD.mod_sampleList_getSampleList:           // 获取样本信息.
                // The sample-list commands go to mod_sampleList, a different object from the one
                // serving the sample-detail commands above.
                rtnobj = mod_sampleList.GetSampleList(jobject);
                break;
            case MsgCMD.mod_sampleList_getDetail:           // 获取样本明细.
                rtnobj = mod_sampleList.GetSampleDetail(jobject);
                break;
            case MsgCMD.mod_sampleList_getResourceUrl:           // 获取样本明细文件.
                rtnobj = mod_sampleList.GetResourceUrl(jobject);
                break;
            case MsgCMD.notice_unsolve:        // 获取未读通知
                // Every notice command, whether read, reply, media, send or contacts, goes to
                // mod_notice.
                rtnobj = mod_notice.GetUnsolveNotice(jobject);
                break;
            case MsgCMD.notice_solve:          // 获取已读通知
                rtnobj = mod_notice.GetSolveNotice(jobject);
                break;
            case MsgCMD.noticedetail_shownotice:         // 获取通知明细
                rtnobj = mod_notice.GetNoticeDetail(jobject);
                break;
            case MsgCMD.noticedetail_getResourceUrl:         // 获取通知资源
                rtnobj = mod_notice.GetResourceUrl(jobject);
                break;
            case MsgCMD.noticedetail_setReadStatus:        // 设置为已读
                rtnobj = mod_notice.SetReadStatus(jobject);
                break;
            case MsgCMD.noticereply_submit:        // 回复通知
                rtnobj = mod_notice.NoticeReply(jobject);
                break;
            case MsgCMD.noticereply_image:      // 请求拍照
                rtnobj = mod_notice.GetImg(jobject);
                break;
            case MsgCMD.noticereply_vedio:        // 获取视频
                rtnobj = mod_notice.GetVideo(jobject);
                break;
            case MsgCMD.noticereply_recordstart:      // 开始录音
                rtnobj = mod_notice.StartRecord(jobject);
                break;
            case MsgCMD.noticereply_recordend:      // 结束录音
                rtnobj = mod_notice.EndRecord(jobject);
                break;
            case MsgCMD.noticereply_mediodelete:        // 删除文件
                rtnobj = mod_notice.DeleteMedia(jobject);
                break;
            case MsgCMD.noticereply_getReplyMsg:        // 获取回复信息
                rtnobj = mod_notice.GetReplyMsg(jobject);
                break;
            case MsgCMD.noticereply_getResourceUrl:        // 获取回复信息文件
                rtnobj = mod_notice.GetReplyResourceUrl(jobject);
                break;
            case MsgCMD.noticehtml_getResourceUrl:        // 获取资源
                rtnobj = mod_notice.GetNoticeHtmlResourceUrl(jobject);
                break;
            case MsgCMD.noticesend_image:        // 发送通知拍照
                // The send-side media commands use separate methods from the reply-side ones
                // above, so the two flows call different handlers.
                rtnobj = mod_notice.GetSendImg(jobject);
                break;
            case MsgCMD.noticesend_recordstart:        // 发送通知录音
                rtnobj = mod_notice.StartSendRecord(jobject);
                break;
            case MsgCMD.noticesend_recordend:        // 发送通知结束录音
                rtnobj = mod_notice.EndSendRecord(jobject);
                break;
            case MsgCMD.noticesend_vedio:        // 发送通知录像
                rtnobj = mod_notice.GetSendVideo(jobject);
                break;
            case MsgCMD.noticesend_mediodelete:        // 删除发送通知文件
                rtnobj = mod_notice.DeleteSendMedia(jobject);
                break;
            case MsgCMD.noticesend_submit:        // 发送通知
                rtnobj = mod_notice.NoticeSend(jobject);
                break;
            case MsgCMD.noticesend_showcontacts:        // 获取联系人信息
                rtnobj = mod_notice.GetNoticeContacts(jobject);
                break;
            case MsgCMD.cusnoticesend_submit:        // 自定义发送通知
                rtnobj = mod_notice.CusNoticeSend(jobject);
                break;
            case MsgCMD.mod_setRole_getRoleList:        // 获取角色列表
                // Role list and role selection go to mod_setRole.
                rtnobj = mod_setRole.GetRoleList(jobject);
                break;
            case MsgCMD.mod_setRole_sureClick:        // 设置角色
                rtnobj = mod_setRole.SetRole(jobject);
                break;
            case MsgCMD.mod_camera_image:        // 获取图片
                // GetImage and GetVideo take no JSON. They either ask for camera permission or
                // start the capture activity, so the result they return is not the captured media.
                rtnobj = mod_media.GetImage();
                break;
            case MsgCMD.mod_camera_video:        // 获取视频
                rtnobj = mod_media.GetVideo();
                break;
            case MsgCMD.mod_camera_recordStart:        // 开始录音
                // Mod_Media's recording methods accept the JSON object, but they do not read it.
                // Their reply is sent as a broadcast.
                rtnobj = mod_media.StartRecord(jobject);
                break;
            case MsgCMD.mod_camera_recordStop:        // 停止录音
                rtnobj = mod_media.StopRecord(jobject);
                break;
            default:
                // An unknown command changes nothing else, so the caller gets false with empty
                // strings and -1 ints.
                rtnobj.rtnBool = false;
                break;
        }


        // The object returned is either the preset local result or whatever the chosen module
        // built.
        return rtnobj;

    }
}
