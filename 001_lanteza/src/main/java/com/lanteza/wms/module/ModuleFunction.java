/*
 * Wraps one reflected Method and the object it is called on, and offers a set of invoke overloads
 * that each pack their arguments into an Object array in a fixed order and call that method
 * reflectively. The constructor stores the method, receiver and function name, and the overloads
 * only read these fields. No overload returns a value or rethrows. A failure is unwrapped to its
 * cause, located by its top stack frame, logged as an error with the stored function name, and
 * printed to standard error. The order of each array must match the parameters of the stored
 * method, or the call fails with IllegalArgumentException, which is also only logged.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class<?> targetClass = null;
	/**
	 * The reflected method that every overload calls; its declared parameter list decides which
	 * overload can actually succeed.
	 */
	Method method = null;
	/**
	 * Put into every error message; the first overload reads it as this.functionName because its
	 * parameter of the same name shadows the field.
	 */
	String functionName = null;
	/**
	 * Receiver for every overload except the one taking a result object; for a static method it
	 * may be null, since reflection ignores the receiver then.
	 */
	Object target = null;
	
	/**
	 * Values are stored without checks, so a null method only surfaces later as a
	 * NullPointerException inside an invoke call, where it is caught and logged.
	 */
	public ModuleFunction(Class<?> instanceClass, Method method, String functionName,
            Object target) {
        super();
        this.targetClass = instanceClass;
        this.method = method;
        this.functionName = functionName;
        this.target = target;
    }

    /**
     * The name goes in as the first argument, so one handler method can serve several function
     * names; the target receives the parameter, while the log line names the stored function.
     */
    public void invoke(String functionName,IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Object args[] = new Object[4];
			args[0] = functionName;
			args[1] = client;
			args[2] = function;
			args[3] = params;
			// The reflected method must declare exactly these four parameters in this order, or
			// Method.invoke rejects the array.
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			// Method.invoke wraps whatever the called method throws in InvocationTargetException,
			// so the cause is the real failure; reflection errors such as IllegalAccessException
			// usually carry no cause and are logged as themselves.
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			// Fallback location text, kept only when the exception has no stack frames.
			String locationStr = FileChunk.valueOf(55, "bvrttks");
			StackTraceElement[] st = targetException.getStackTrace();
			// Only the top frame is used, giving text such as
			// com.example.Handler.onCall(Handler.java:42) for the point where the exception was
			// thrown.
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			// The error is logged and swallowed here, so the caller cannot tell that the call
			// failed.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.valueOf(5, "lhqgbo#")+this.functionName+Base64.insert("4$?", 957)+targetException.toString()+Base64.insert(">%", 4)+locationStr);
			// Writes the full trace to standard error in addition to the single logger line.
			targetException.printStackTrace();
		}
	}

	/**
	 * Unlike the other overloads, this calls the method on the given result object rather than the
	 * stored target, so result must be an instance of the method's declaring class; a null result
	 * with an instance method throws NullPointerException, which is caught and logged.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object result)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = client;
			args[1] = function;
			args[2] = params;
			method.invoke(result, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = Base64.insert("sicge|b", 6);
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			// This functionName is the stored field, since this overload has no parameter of that
			// name.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.valueOf(2301, "40)ojg+")+functionName+FileChunk.valueOf(-58, "o}h")+targetException.toString()+FileChunk.valueOf(121, "cz")+locationStr);
			targetException.printStackTrace();
		}
	}

	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = httpSession;
			args[1] = httpRequest;
			args[2] = httpResponse;
			// Which overload runs is chosen at compile time from the static argument types, so a
			// caller must use the overload whose argument order matches the stored method's
			// parameters.
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = Base64.insert("6*.((?'", 451);
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("jjsilm!", 387)+functionName+FileChunk.valueOf(1127, "nri")+targetException.toString()+FileChunk.valueOf(3, "9$")+locationStr);
			targetException.printStackTrace();
		}
	}

	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse, byte[] inDataBuffer)
	{
		try
		{
			Object args[] = new Object[4];
			args[0] = httpSession;
			args[1] = httpRequest;
			args[2] = httpResponse;
			args[3] = inDataBuffer;
			// The buffer goes in as the fourth element without copying in this code, so the called
			// method works on the caller's array.
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = Base64.insert("phlff}e", 5);
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.valueOf(-44, "=; 83<r")+functionName+FileChunk.valueOf(2067, ":.5")+targetException.toString()+FileChunk.valueOf(315, "!<")+locationStr);
			targetException.printStackTrace();
		}
	}
	
	/**
	 * Differs from the Cupertino three-argument form only in the session type, which is what lets
	 * the compiler pick this overload.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = httpSession;
			args[1] = httpRequest;
			args[2] = httpResponse;
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = Base64.insert("6*.((?'", -29);
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("$ 9?:7{", 1485)+functionName+Base64.insert("2&=", 1435)+targetException.toString()+Base64.insert("6-", 44)+locationStr);
			targetException.printStackTrace();
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] inDataBuffer)
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = httpSession;
			args[1] = inDataBuffer;
			// Two-element form for a Cupertino session plus a raw buffer; the stored method must
			// take exactly these two parameters.
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = FileChunk.valueOf(76, "9#%!?&<");
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.valueOf(11, "bb{adu9")+functionName+Base64.insert("|lw", 245)+targetException.toString()+FileChunk.valueOf(52, ".5")+locationStr);
			targetException.printStackTrace();
		}
	}

	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoListFile, CupertinoEncInfo encInfo, long mediaChunkUnique, int mediaChunkIndex)
	{
		try
		{
			Object args[] = new Object[5];
			args[0] = httpSession;
			args[1] = cupertinoListFile;
			args[2] = encInfo;
			// The long and int are boxed to Long and Integer in the array; Method.invoke unboxes
			// them again, so the target may declare either the primitive or the boxed types.
			args[3] = mediaChunkUnique;
			args[4] = mediaChunkIndex;
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = Base64.insert("z~z||c{", 1551);
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.valueOf(192, ")/4,/ n")+functionName+Base64.insert("znu", 243)+targetException.toString()+Base64.insert("wn", 1357)+locationStr);
			targetException.printStackTrace();
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] inDataBuffer)
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = httpSession;
			args[1] = inDataBuffer;
			// Same two-argument shape as the Cupertino buffer form; only the static session type
			// separates the two overloads.
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = Base64.insert("1+-)'>$", 68);
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.valueOf(5, "lhqgbo#")+functionName+FileChunk.valueOf(175, "&*1")+targetException.toString()+FileChunk.valueOf(-41, "mx")+locationStr);
			targetException.printStackTrace();
		}
	}

	public void invoke(IApplicationInstance appInstance, String streamName, byte[] inDataBuffer)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = appInstance;
			args[1] = streamName;
			args[2] = inDataBuffer;
			// Stream name and buffer follow the application instance; a null name or buffer is
			// passed through unchanged.
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = FileChunk.valueOf(637, "(04nnum");
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.valueOf(235, "\"\";!$5y")+functionName+FileChunk.valueOf(129, "(8#")+targetException.toString()+FileChunk.valueOf(6, "<'")+locationStr);
			targetException.printStackTrace();
		}
	}

	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String packetDirPath, CupertinoEncInfo encInfo, long mediaChunkUnique, int mediaChunkIndex)
	{
		try
		{
			Object args[] = new Object[5];
			args[0] = liveStreamPacketizer;
			args[1] = packetDirPath;
			args[2] = encInfo;
			// Boxed just as in the Cupertino chunk overload, with a directory path string taking
			// the place of the playlist index.
			args[3] = mediaChunkUnique;
			args[4] = mediaChunkIndex;
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = Base64.insert("sicge|b", 6);
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.valueOf(81, "8<%;>3\u007f")+functionName+Base64.insert("*>%", 3)+targetException.toString()+Base64.insert("(3", 18)+locationStr);
			targetException.printStackTrace();
		}
	}
	
	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = httpSession;
			args[1] = keyInfo;
			// Session and key info are passed in this order; a reflected method declared the other
			// way round is rejected and only logged.
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = Base64.insert("1+-)'>$", -28);
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.valueOf(126, "71vnif,")+functionName+Base64.insert("`pk", 233)+targetException.toString()+Base64.insert("7.", 45)+locationStr);
			targetException.printStackTrace();
		}
	}
	
	public void invoke(IApplicationInstance appInstance, String outputPath, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = appInstance;
			args[1] = outputPath;
			args[2] = keyInfo;
			// Same position for the key info as in the session overload, but preceded by an
			// application instance and an output path.
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = FileChunk.valueOf(1045, "`x|vvmu");
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("jjsilm!", 3)+functionName+FileChunk.valueOf(51, ":.5")+targetException.toString()+FileChunk.valueOf(6, "<'")+locationStr);
			targetException.printStackTrace();
		}
	}
	
	/**
	 * Same three arguments as the result-object overload, but the receiver here is the stored
	 * target.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = client;
			args[1] = function;
			args[2] = params;
			method.invoke(target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			String locationStr = FileChunk.valueOf(3, "vjnhh\u007fg");
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("`d}cfk'", 9)+functionName+Base64.insert("p`{", 217)+targetException.toString()+FileChunk.valueOf(1485, "wn")+locationStr);
			targetException.printStackTrace();
		}
	}

	public void invoke(Object target)
	{
		try
		{
			Object args[] = new Object[1];
			args[0] = target;
			// The parameter named target shadows the field, so this.target is the receiver and the
			// parameter becomes the only argument.
			method.invoke(this.target, args);
		}
		catch(Exception e)
		{
			Throwable targetException = e.getCause()!= null?e.getCause():e;
			// Fallback location text when the unwrapped exception carries an empty stack trace.
			String locationStr = Base64.insert("phlff}e", 37);
			StackTraceElement[] st = targetException.getStackTrace();
			if (st != null && st.length > 0)
				locationStr = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			// Logs the stored function name with the exception and its location, then continues;
			// the parameter object is not part of the message.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.valueOf(817, "x|e{~s?")+functionName+Base64.insert("9+2", 48)+targetException.toString()+Base64.insert("?&", 5)+locationStr);
			targetException.printStackTrace();
		}
	}

}
