package nortavio.ExeApp.module;

import org.json.JSONObject;

import nortavio.ExeApp.entity.returnObj;
import nortavio.ExeApp.survey.MainActivity;

public class MessageHandle {

    public returnObj Handle(JSONObject jobject, MainActivity mainActivity) throws Exception
    {
        returnObj rtnobj = new returnObj();

        rtnobj.rtnBool = true;
        //业务模块对象
        Mod_Login mod_login = new Mod_Login(mainActivity);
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

        int cmd = jobject.getInt("C");
        switch (cmd)
        {
            case 10000:                                // 登陆
                rtnobj = mod_login.Login(jobject);
                break;
            case 1000:                                 // 登出
                rtnobj = mod_login.Logout(jobject);
                break;
            case 10001:                            // 获取配置
                rtnobj.rtnStr = mod_login.GetConfig(jobject);
                break;
            case 10002:                            // 设置配置
                rtnobj.rtnStr = mod_login.SetConfig(jobject);
                break;
            case 10003:                             // 获取校验码
                rtnobj = mod_login.GetCheck(jobject);
                break;
            case 10004:                             // 获取Token
                rtnobj = mod_login.GetToken(jobject);
                break;
            case 10005:                            // 自动登陆
                rtnobj = mod_login.AutoLogin(jobject);
                break;
            case 10006:                             // 获取用户信息
                rtnobj = mod_login.UserInfo(jobject);
                break;
            case 10007:                           // 修改密码
                rtnobj = mod_login.modifyPwd(jobject);
                break;
            case 10008:                            // 校验用户名
                rtnobj = mod_login.CheckUser(jobject);
                break;
            case 10009:                     // 验证码
                rtnobj = mod_login.checkMessageCode(jobject);
                break;
            case 10010:                          // 短信验证码
                rtnobj = mod_login.getMessageCode(jobject);
                break;
            case 10011:                         // 修改密码
                rtnobj = mod_login.modifyPwd_1(jobject);
                break;
            case 10013:                          // 短信验证码
                rtnobj = mod_login.getMessageCode1(jobject);
                break;
            case 10014:                     // 验证码
                rtnobj = mod_login.checkMessageCode1(jobject);
                break;
            case 10015:                           // 更新版本
                rtnobj = mod_login.updateVersion(jobject);
                break;
            case 11000:                          // 获取项目列表
                rtnobj = mod_setProject.GetProjectList(jobject);
                break;
            case 11001:                           // 设置项目
                rtnobj = mod_setProject.SetProject(jobject);
                break;
            case 12000:                      // 获取未处理任务
                rtnobj = mod_task.GetUnsolve(jobject);
                break;
            case 12001:             // 获取已处理任务
                rtnobj = mod_task.GetSolve(jobject);
                break;
            case 12002:                   // 获取样本列表
                rtnobj = mod_task.GetSampleList(jobject);
                break;
            case 12003:                 // 获取申诉按钮
                rtnobj = mod_task.GetAppealbtn(jobject);
                break;
            case 12004:                   // 保存检索条件
                rtnobj = mod_task.SaveSearch(jobject);
                break;
            case 12005:      // 拨打电话
                rtnobj = mod_task.CallPhone(jobject);
                break;
            case 12006:        // 重置任务
                rtnobj = mod_task.ResetTask(jobject);
                break;
            case 13000:                // 获取任务详情
                rtnobj = mod_taskdetail.GetTaskDetail(jobject);
                break;
            case 13001:               // 获取资源
                rtnobj = mod_taskdetail.GetResourceUrl(jobject);
                break;
            case 13002:            // 获取题目
                rtnobj = mod_taskdetail.GetQuestionDetail(jobject);
                break;
            case 13004:                 // 设置图片状态
                rtnobj = mod_taskdetail.SetImgStatus(jobject);
                break;
            case 13005:                    // GPS采集信息
                rtnobj = mod_taskdetail.GPSDepose(jobject);
                break;
            case 14000:                 // 获取样本详情
                rtnobj = mod_sampledetail.GetSampleDetail(jobject);
                break;
            case 14001:               // 获取资源
                rtnobj = mod_sampledetail.GetResourceUrl(jobject);
                break;
            case 15000:                     // 获取题目详情
                rtnobj = mod_questiondetail.GetQuestionDetail(jobject);
                break;
            case 15001:                   // 获取资源
                rtnobj = mod_questiondetail.GetResourceUrl(jobject);
                break;
            case 16007:        // 获取申诉列表
                rtnobj = mod_task.GetAppealList(jobject);
                break;
            case 16008:     // 获取申诉详情
                rtnobj = mod_task.GetAppealDetail(jobject);
                break;
            case 16009:         // 提交申诉
                rtnobj = mod_task.AppeaSubmit(jobject);
                break;
            case 16000:        // 获取任务状态
                rtnobj = mod_taskcheck.GETTASKSTATUS(jobject);
                break;
            case 16001:          // 提交任务
                rtnobj = mod_taskcheck.Tasksubmit(jobject);
                break;
            case 16002:        // 获取图片
                rtnobj = mod_taskcheck.GetImg(jobject);
                break;
            case 16003:              // 获取视频
                rtnobj = mod_taskcheck.GetVideo(jobject);
                break;
            case 16004:       // 开始录音
                rtnobj = mod_taskcheck.StartRecord(jobject);
                break;
            case 16005:        // 结束录音
                rtnobj = mod_taskcheck.EndRecord(jobject);
                break;
            case 16006:        // 删除任务资源
                rtnobj = mod_taskcheck.DeleteMedia(jobject);
                break;
            case 15999:        // 保存视频
                rtnobj = mod_taskcheck.SaveVideo(jobject);
                break;
            case 16010:       // 申诉 获取图片
                rtnobj = mod_task.GetImg(jobject);
                break;
            case 16011:        // 申诉 获取视频
                rtnobj = mod_task.GetVideo(jobject);
                break;
            case 16012:      // 申诉 开始录音
                rtnobj = mod_task.StartRecord(jobject);
                break;
            case 16013:        // 申诉 停止录音
                rtnobj = mod_task.EndRecord(jobject);
                break;
            case 16014:        // 申诉 删除文件
                rtnobj = mod_task.DeleteMedia(jobject);
                break;
            case 16017:          // 获取日期信息
                rtnobj = mod_task.GetDateInfo(jobject);
                break;
            case 16018:          // 获取html问卷
                rtnobj = mod_task.GetQuestionHtml(jobject);
                break;
            case 16016:          // 获取资源
                rtnobj = mod_task.GetResourceUrl(jobject);
                break;
            case 16019:          // 显示问卷
                rtnobj = mod_task.ShowQuestionHtml(jobject);
                break;
            case 16020:          // 获取网页资源
                rtnobj = mod_task.GetHtmlResourceUrl(jobject);
                break;
            case 16021:                      // 获取GPS信息.
                rtnobj = mod_taskcheck.GetGPS(jobject);
                break;
            case 17000:               // 获取报表列表.
                rtnobj = mod_report.GetReportList(jobject);
                break;
            case 17001:              // 获取样本和外部信息.
                rtnobj = mod_report.GetSamplesAndExterds(jobject);
                break;
            case 17002:              // 获取报表内容.
                rtnobj = mod_report.GetInfo(jobject);
                break;
            case 18000:              // 获取报表项.
                rtnobj = mod_reportCount.GetReportItem(jobject);
                break;
            case 17003:              // 获取操作记录列表.
                rtnobj = mod_report.GetOptList(jobject);
                break;
            case 17004:              // 获取操作记录详情.
                rtnobj = mod_report.GetOptDetail(jobject);
                break;
            case 19000:           // 获取样本信息.
                rtnobj = mod_sampleList.GetSampleList(jobject);
                break;
            case 19001:           // 获取样本明细.
                rtnobj = mod_sampleList.GetSampleDetail(jobject);
                break;
            case 19002:           // 获取样本明细文件.
                rtnobj = mod_sampleList.GetResourceUrl(jobject);
                break;
            case 20000:        // 获取未读通知
                rtnobj = mod_notice.GetUnsolveNotice(jobject);
                break;
            case 20001:          // 获取已读通知
                rtnobj = mod_notice.GetSolveNotice(jobject);
                break;
            case 21000:         // 获取通知明细
                rtnobj = mod_notice.GetNoticeDetail(jobject);
                break;
            case 21001:         // 获取通知资源
                rtnobj = mod_notice.GetResourceUrl(jobject);
                break;
            case 21002:        // 设置为已读
                rtnobj = mod_notice.SetReadStatus(jobject);
                break;
            case 22000:        // 回复通知
                rtnobj = mod_notice.NoticeReply(jobject);
                break;
            case 22001:      // 请求拍照
                rtnobj = mod_notice.GetImg(jobject);
                break;
            case 22002:        // 获取视频
                rtnobj = mod_notice.GetVideo(jobject);
                break;
            case 22003:      // 开始录音
                rtnobj = mod_notice.StartRecord(jobject);
                break;
            case 22004:      // 结束录音
                rtnobj = mod_notice.EndRecord(jobject);
                break;
            case 22005:        // 删除文件
                rtnobj = mod_notice.DeleteMedia(jobject);
                break;
            case 22006:        // 获取回复信息
                rtnobj = mod_notice.GetReplyMsg(jobject);
                break;
            case 22007:        // 获取回复信息文件
                rtnobj = mod_notice.GetResourceUrl1(jobject);
                break;
            case 23000:        // 获取资源
                rtnobj = mod_notice.GetResourceUrl2(jobject);
                break;
            case 24000:        // 发送通知拍照
                rtnobj = mod_notice.GetSendImg(jobject);
                break;
            case 24001:        // 发送通知录音
                rtnobj = mod_notice.StartSendRecord(jobject);
                break;
            case 24002:        // 发送通知结束录音
                rtnobj = mod_notice.EndSendRecord(jobject);
                break;
            case 24003:        // 发送通知录像
                rtnobj = mod_notice.GetSendVideo(jobject);
                break;
            case 24004:        // 删除发送通知文件
                rtnobj = mod_notice.DeleteSendMedia(jobject);
                break;
            case 24005:        // 发送通知
                rtnobj = mod_notice.NoticeSend(jobject);
                break;
            case 24006:        // 获取联系人信息
                rtnobj = mod_notice.GetNoticeContacts(jobject);
                break;
            case 24007:        // 自定义发送通知
                rtnobj = mod_notice.CusNoticeSend(jobject);
                break;
            case 25000:        // 获取角色列表
                rtnobj = mod_setRole.GetRoleList(jobject);
                break;
            case 25001:        // 设置角色
                rtnobj = mod_setRole.SetRole(jobject);
                break;
            case 800:        // 获取图片
                rtnobj = mod_media.GetImage();
                break;
            case 801:        // 获取视频
                rtnobj = mod_media.GetVideo();
                break;
            case 802:        // 开始录音
                rtnobj = mod_media.StartRecord(jobject);
                break;
            case 803:        // 停止录音
                rtnobj = mod_media.StopRecord(jobject);
                break;
            default:
                rtnobj.rtnBool = false;
                break;
        }


        return rtnobj;

    }
}
