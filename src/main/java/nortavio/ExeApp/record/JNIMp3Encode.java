package nortavio.ExeApp.record;

/*
 * LAME库的JNI接口
 */
public class JNIMp3Encode 
{ 
	static
	{
		//对library进行初始化:参数为文件名中'lib'与后缀'.'之间的名字
		System.loadLibrary("mp3lame");
	}
	
	public native void destroy();

 	/*
 	 * 编码工具
 	 * @param buffer pcm数据
 	 * @param samples 样本数
 	 */
	public native byte[] encode(short[] buffer, int samples);

	//初始化
 	public native void init(int inSamplerate, int inChannelCount,  int outBitrate);
}
