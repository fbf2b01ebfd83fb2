/*
 * One class with two roles. It is a checked exception carrying a type constant and a numeric code,
 * built by static factories that classify a cause. It is also the process-wide uncaught-exception
 * handler, which logs the stack, saves the error to a file and forces an emergency shutdown
 * through AppExiter, ending the process. buildReport formats version, device and stack trace as
 * text.
 */
package com.dalvolin.husubao.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.dalvolin.husubao.utils.FileUtils;
import com.dalvolin.husubao.utils.LogUtil;
import com.dalvolin.husubao.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class CrashHandler extends Exception
		implements
			Thread.UncaughtExceptionHandler {
			
	private static final long serialVersionUID = 4816885182712823672L ;
	private Thread.UncaughtExceptionHandler previousHandler;
	private final static boolean DEBUG = false;
	
	private CrashHandler(){
		// Saves the handler registered before and makes this object the default; only
		// installDefault reaches this constructor.
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	private byte type;
	private int code ;

	public static final byte TYPE_CONNECT = 1 ;
	public static final byte TYPE_SOCKET = 2 ;
	public static final byte TYPE_CODE = 3 ;
	public static final byte TYPE_GENERAL = 4 ;
	public static final byte TYPE_OTHER = 5 ;
	public static final byte TYPE_IO = 6 ;
	public static final byte TYPE_UNKNOWN = 7 ;
	
	public int getCode(){
		return this.code ;
	}
	
	public int getType(){
		return this.type ;
	}
	
	public static CrashHandler fromCode(int code){
		return new CrashHandler(TYPE_CODE,code,null);
	}
	
	public static CrashHandler fromException(Exception e){
		return new CrashHandler(TYPE_GENERAL,0,e);
	}
	
	public static CrashHandler fromNetwork(Exception e){
		return new CrashHandler(TYPE_SOCKET,0,e);
	}

	public static CrashHandler fromConnection(Exception e){
		// ConnectException is itself a SocketException and an IOException, so this check must come
		// first to yield TYPE_CONNECT.
		if(e instanceof UnknownHostException || e instanceof ConnectException){
			return new CrashHandler(TYPE_CONNECT,0,e);
		}
		// Other I/O failures, e.g. SocketTimeoutException, become TYPE_IO; anything that is not
		// I/O falls to TYPE_UNKNOWN.
		if(e instanceof IOException){
			return new CrashHandler(TYPE_IO,0,e);
		}
		return fromUnknown(e) ;
	}
	
	public static CrashHandler fromOther(Exception e){
		return new CrashHandler(TYPE_OTHER,0,e);
	}
	
	public static CrashHandler fromSocket(Exception e){
		if(e instanceof UnknownHostException || e instanceof ConnectException){
			return new CrashHandler(TYPE_CONNECT,0,e);
		}
		// Unlike fromConnection, a SocketTimeoutException is not a SocketException, so here it
		// ends as TYPE_GENERAL, while a BindException becomes TYPE_SOCKET.
		if(e instanceof SocketException){
			return fromNetwork(e) ;
		}
		return fromException(e) ;
	}

	public static CrashHandler fromUnknown(Exception e){
		return new CrashHandler(TYPE_UNKNOWN,0,e);
	}

	private CrashHandler(byte type,int code,Exception e){
		// The wrapped exception becomes the cause; fromCode passes null, so such instances have no
		// cause.
		super(e);
		this.type = type;
		this.code = code ;
	}
	
	public static CrashHandler installDefault(){
		return new CrashHandler();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		MobclickAgent.onEvent(AppContext.getInstance()
					.getContext(), "upload_errorlog");	
		StackTraceElement[] stack = ex.getStackTrace();
		// Each frame is logged on its own line before the file save and the shutdown.
		for(int i=0; i< stack.length ; i++){
			LogUtil.e(ex.getStackTrace()[i].toString());
		}
		
		if (!reportError(ex) && this.previousHandler != null) {
			this.previousHandler.uncaughtException(thread, ex);
		}
	}

	private boolean reportError(Throwable ex) {
		if (ex != null){
			LogUtil.e(ex.toString());
			ex.printStackTrace();
			FileUtils.saveErrorLog(ex);
		}
		// Emergency mode skips waking and stopping the service, and shutdown ends in System.exit.
		AppExiter.shutdown(true);
		return true;
	}

	public String buildReport(Context context, Throwable ex) {
		PackageInfo pInfo = Utils.getPackageInfo(context);

		StringBuffer infos = new StringBuffer();
		// Produces e.g. "Version: 2.1(21)", then "Android: release(model)", the message, and one
		// frame per line.
		infos.append("Version: " + pInfo.versionName + "(" + pInfo.versionCode
				+ ")\n");
		infos.append("Android: " + Build.VERSION.RELEASE + "("
				+ Build.MODEL + ")\n");
		infos.append("Exception: " + ex.getMessage() + "\n");

		StackTraceElement[] stack = ex.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			infos.append(stack[i].toString() + "\n");
		}
		return infos.toString();
	}
}
