/*
 * Static helpers run HTTP calls with HttpURLConnection and fold each outcome into a returnObj: a
 * plain GET, a form-encoded POST, a multipart file upload, and a download that streams the body
 * into a file through FileUtils, plus a connectivity check. On success rtnBool is true, rtnStr
 * holds the body and rtnInt comes from the RETCODE response header. Any exception is caught,
 * logged through Log4j_android and turned into rtnInt MsgCMD.NetworkError, with rtnStr set to the
 * exception text. No state is kept between calls; each call opens and disconnects its own
 * connection.
 */
package nortavio.ExeApp.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import nortavio.ExeApp.entity.returnObj;

public class Http {
	/**
	 * 发送GET 请求,
	 * @param strUrl 请求的地址,编码后
	 * @return 将反回的内容,转成string
	 */
	public static returnObj Get(String strUrl) {
		returnObj ret = new returnObj();
		
		try {
			URL url = new URL(strUrl);// 创建URL
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();// 联接
																				// Connection为URl连接
			conn.setUseCaches(false);
			// Timeouts are in milliseconds: 30 s to connect and 120 s for each read.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(120000);
			// No status check comes first; for an error status getInputStream throws, so the
			// caller sees NetworkError instead of the error body.
			InputStreamReader m_ISRreader = new InputStreamReader(
					conn.getInputStream(), "utf-8");
			BufferedReader bufferedReader = new BufferedReader(m_ISRreader);
			StringBuilder builder = new StringBuilder();
			String temp;
			// readLine drops line terminators, so a body "a\nb" comes back as "ab".
			while ((temp = bufferedReader.readLine()) != null) {
				builder.append(temp);
			}
			String m_strReturn = builder.toString();
			bufferedReader.close();
			m_ISRreader.close();
			conn.disconnect();

			ret.rtnBool = true;
			// RETCODE must be present and numeric: Integer.parseInt throws on a null or
			// non-numeric value, which sends control to the catch below.
			ret.rtnInt = Integer.parseInt(conn.getHeaderField("RETCODE"));
			ret.rtnStr = m_strReturn;
		} catch (Exception e) {
			Log4j_android.getInstance().error("HttpGet", e);
			ret.rtnInt = MsgCMD.NetworkError;
			ret.rtnStr = e.toString();
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 发送POST请求
	 * @param strUrl 请求的地址
	 * @param param 请求的参数
	 * @return 将反回的内容,转成string
	 */
	public static returnObj Post(String strUrl, String param) {
		returnObj ret = new returnObj();
		
		try {
			URL url = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(120000);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Charset", "utf-8");

			conn.connect();
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			// param is written as is in UTF-8, so it must already be form-encoded, e.g. "a=1&b=2".
			outStream.write(param.getBytes("utf-8"));
			outStream.flush();
			outStream.close();
			int code = conn.getResponseCode();
			// Only HTTP 200 fills the result; any other status returns ret as constructed, with
			// none of its fields set here.
			if (code == HttpURLConnection.HTTP_OK) {
				DataInputStream in = new DataInputStream(conn.getInputStream());
				byte[] inData = new byte[1024];
				byte[] outData = new byte[4096];
				int len = in.read(inData);
				int startpos = 0;
				// Chunks of up to 1024 bytes are appended to outData, which grows by 4096 when
				// full. Example: four full reads fill 4096 bytes exactly (startpos 4096 is not >
				// 4096); a fifth makes startpos 5120, so the first 4096 bytes are saved, outData
				// becomes 8192 long and the chunk goes in at offset 4096.
				while (len > 0) {
					startpos = startpos + len;
					if (startpos > outData.length) {
						byte[] bigOutData = new byte[outData.length];
						System.arraycopy(outData, 0, bigOutData, 0, startpos
								- len);
						outData = new byte[outData.length + 4096];
						System.arraycopy(bigOutData, 0, outData, 0, startpos
								- len);
					}
					System.arraycopy(inData, 0, outData, startpos - len, len);
					len = in.read(inData);
				}
				in.close();
				ret.rtnBool = true;
				ret.rtnInt = Integer.parseInt(conn.getHeaderField("RETCODE"));
				// outData is decoded whole, including the unused zero bytes past startpos; trim
				// removes those trailing NULs, and also any leading or trailing whitespace of the
				// real body.
				ret.rtnStr = new String(outData, "utf-8").trim();
			}
			conn.disconnect();
		} catch (Exception e) {
			Log4j_android.getInstance().error("HttpPost", e);
			ret.rtnInt = MsgCMD.NetworkError;
			ret.rtnStr = e.toString();
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 发送上传文件的POST请求(multipart/form-data)
	 * @param url 指定URL
	 * @param params 上传到服务器其他参数
	 * @param files 将需要上传文件放到对象中
	 * @return 结果对象, rtnStr 为返回的串
	 */
	public static returnObj PostFile(String url, Map<String, String> params,
			Map<String, File> files) {
		returnObj ret = new returnObj();
	
		// A fresh random UUID for each request is the multipart boundary; it goes into the
		// Content-Type header and between every part.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
																// 随机生成
		String PREFIX = "--", LINE_END = "\r\n";

		try {

			URL post_url = new URL(url);

			// 获得网络服务实例,并返回连接
			HttpURLConnection conn = (HttpURLConnection) post_url
					.openConnection();
			
			// 申明为输入和输出,以流的方式传输
			conn.setReadTimeout(120000);
			conn.setDoInput(true);// 输入
			conn.setDoOutput(true);// 允许输出
			conn.setUseCaches(false); // 不使用缓存

			conn.setRequestMethod("POST");// 使用POST请求方式

			// 设置请求的头部，数据类型为multipart/form-data，并且带有传输文件的边界标识
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Charsert", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + BOUNDARY);

			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// Each text part is a boundary line, a disposition naming the map key as
					// field, content headers, a blank line, the value and a CRLF.
					sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
					sb.append(
							"Content-Disposition: form-data; name=\""
									+ entry.getKey() + "\"" + LINE_END)
							.append("Content-Type: text/plain; charset="
									+ "UTF-8" + LINE_END);

					sb.append("Content-Transfer-Encoding: 8bit" + LINE_END);
					sb.append(LINE_END);// 空的一行
					sb.append(entry.getValue());
					sb.append(LINE_END);
				}
			}
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// getBytes() with no argument uses the platform default charset, unlike the explicit
			// UTF-8 used for Post bodies.
			out.write(sb.toString().getBytes());

			// push file,发送文件数据
			if (files != null) {
				for (Map.Entry<String, File> file : files.entrySet()) {
					StringBuilder partHeader = new StringBuilder();
					// Every file part uses the same field name "file"; the map key becomes the
					// filename and the File value supplies the bytes.
					partHeader.append("Content-Disposition: form-data; name=\""
							+ "file" + "\"; " + "filename=\"" + file.getKey()
							+ "\"" + LINE_END);
					partHeader.append("Content-Type: application/octet-stream; charset="
							+ "UTF-8" + LINE_END);
					partHeader.append(LINE_END);

					out.write(((PREFIX + BOUNDARY + LINE_END) + partHeader.toString())
							.getBytes());

					out.flush();

					InputStream is = new FileInputStream(file.getValue());
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						out.flush();
					}

					is.close();
					// This CRLF ends the file bytes before the next boundary line.
					out.write((LINE_END).getBytes());
				}
			}
			// The closing delimiter puts "--" after the boundary to end the multipart body.
			out.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes());
			out.write(LINE_END.getBytes());
			out.flush();

			// 读取返回数据
			int code = conn.getResponseCode();
			// Response reading matches Post: only 200 fills ret, with the same growth of outData
			// and the same trim.
			if (code == HttpURLConnection.HTTP_OK) {
				DataInputStream in = new DataInputStream(conn.getInputStream());
				byte[] inData = new byte[1024];
				byte[] outData = new byte[4096];
				int len = in.read(inData);
				int startpos = 0;
				while (len > 0) {
					startpos = startpos + len;
					if (startpos > outData.length) {
						byte[] bigOutData = new byte[outData.length];
						System.arraycopy(outData, 0, bigOutData, 0, startpos
								- len);
						outData = new byte[outData.length + 4096];
						System.arraycopy(bigOutData, 0, outData, 0, startpos
								- len);
					}
					System.arraycopy(inData, 0, outData, startpos - len, len);
					len = in.read(inData);
				}
				in.close();
				ret.rtnBool = true;
				ret.rtnInt = Integer.parseInt(conn.getHeaderField("RETCODE"));
				ret.rtnStr = new String(outData, "utf-8").trim();
			}

			// The request stream is closed only after the response has been read.
			out.close();
			conn.disconnect();
		} catch (Exception e) {
			Log4j_android.getInstance().error("PostFile", e);
			ret.rtnInt = MsgCMD.NetworkError;
			ret.rtnStr = e.toString();
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 请求下载文件存到固定位置
	 * 
	 * @param url
	 *            下载地址
	 * @param dirpath
	 *            存储本地目录
	 * @param filename
	 *            存储本地文件
	 */
	public static returnObj DownLoad(String url, String dirpath, String filename) {
		returnObj ret = new returnObj();
		try {
			URL m_url = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) m_url
					.openConnection();
			conn.setUseCaches(false);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(120000);

			// Sends the request; the status is not checked, so for an error status getInputStream
			// throws and the result is NetworkError.
			conn.getResponseCode();
			InputStream inputStream = conn.getInputStream();// 获取到流,再写入文件
			// FileUtils resolves paths under external storage and joins dirpath to filename with
			// no separator, so dirpath should end with "/", e.g. "app/" + "a.apk".
			FileUtils fileUtils = new FileUtils();
			// An old copy is deleted first so the download replaces it.
			if (fileUtils.isExsistFile(dirpath + filename))
				fileUtils.Delete(dirpath + filename);
			// 文件写入流！
			File file = fileUtils.writer2SDFromInput(dirpath, filename,
					inputStream);
			// A null file means the target could not be created or the copy failed.
			if (file == null) {
				ret.rtnInt = MsgCMD.sysException;
				// writer2SDFromInput leaves the stream open, so it is closed on both the failure
				// and success paths here.
				inputStream.close();
				return ret;
			}
			inputStream.close();
			ret.rtnBool = true;
			// Unlike the other calls, RETCODE is optional here; without it rtnInt is the HTTP
			// status, e.g. 200.
			if(conn.getHeaderField("RETCODE")!=null)
				ret.rtnInt=Integer.parseInt(conn.getHeaderField("RETCODE"));
			else
				ret.rtnInt = conn.getResponseCode();
			
		} catch (Exception e) {
			Log4j_android.getInstance().error("downLoad", e);
			ret.rtnInt = MsgCMD.NetworkError;
			ret.rtnStr = e.toString();
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 检查网络状况
	 * @param context 上下文
	 * @return 如果有网络则返回true
	 */
	public static boolean CheckNework(Context context) {
		// Returns false with no active network or for any type other than mobile, Wi-Fi or Ethernet.
		// Those three return true.
		boolean available = true;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			// 没有网络
			return false;
		}
		// A mobile network keeps available at its initial true; the extra-info check below changes
		// nothing.
		int netType = networkInfo.getType();
		if (netType == ConnectivityManager.TYPE_MOBILE) {
			Log4j_android.getInstance().info("networkInfo:" + networkInfo.getExtraInfo());
			if (networkInfo.getExtraInfo() != null && networkInfo.getExtraInfo().toLowerCase().equals("cmnet")) {

			}
		} else if (netType == ConnectivityManager.TYPE_WIFI
				|| (netType == ConnectivityManager.TYPE_ETHERNET)) {
			available = true;
		} else {
			available = false;
		}
		Log4j_android.getInstance().info("netType:" + netType);
		return available;
		
	}
}
