package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;
import java.util.Map;

public abstract class ModuleBase {

	/** 
	 * PARAMMETHODNAME
	 * Index location for the method name in a client call 
	 */
	public final static int PARAMMETHODNAME = 0;

	/** 
	 * PARAM1 -> PARAM10
	 * Index location for the method parameters in a client call.
	 */
	public final static int PARAM1 = 3;
	public final static int PARAM2 = 4;
	public final static int PARAM3 = 5;
	public final static int PARAM4 = 6;
	public final static int PARAM5 = 7;
	public final static int PARAM6 = 8;
	public final static int PARAM7 = 9;
	public final static int PARAM8 = 10;
	public final static int PARAM9 = 11;
	public final static int PARAM10 = 12;

	/** 
	 * CALLBACK_PARAM1 -> CALLBACK_PARAM10
	 * Index location of the method parameters in a callback (invoked) call.
	 */
	public final static int CALLBACK_PARAM1 = 1;
	public final static int CALLBACK_PARAM2 = 2;
	public final static int CALLBACK_PARAM3 = 3;
	public final static int CALLBACK_PARAM4 = 4;
	public final static int CALLBACK_PARAM5 = 5;
	public final static int CALLBACK_PARAM6 = 6;
	public final static int CALLBACK_PARAM7 = 7;
	public final static int CALLBACK_PARAM8 = 8;
	public final static int CALLBACK_PARAM9 = 9;
	public final static int CALLBACK_PARAM10 = 10;

	public final static String PLAYTRANSITIONSTR_APPEND = "";
	public final static String PLAYTRANSITIONSTR_RESET = "";
	public final static String PLAYTRANSITIONSTR_STOP = "";
	public final static String PLAYTRANSITIONSTR_SWAP = "";
	public final static String PLAYTRANSITIONSTR_SWITCH = "";
	public final static String PLAYTRANSITIONSTR_UNKNOWN = "";
	
	/** 
	 * PLAYTRANSITION_APPEND 
	 */
	public final static int PLAYTRANSITION_APPEND = 0;

	/** 
	 * PLAYTRANSITION_RESET
	 */
	public final static int PLAYTRANSITION_RESET = 1;

	/** 
	 * PLAYTRANSITION_APPEND_IMMEDIATE 
	 */
	public final static int PLAYTRANSITION_APPEND_IMMEDIATE = 2;

	/** 
	 * PLAYTRANSITION_RESET_IMMEDIATE 
	 */
	public final static int PLAYTRANSITION_RESET_IMMEDIATE = 3;

	/** 
	 * PLAYTRANSITION_STOP
	 */
	public final static int PLAYTRANSITION_STOP = 10;

	/** 
	 * PLAYTRANSITION_SWAP 
	 */
	public final static int PLAYTRANSITION_SWAP = 12;

	/** 
	 * PLAYTRANSITION_SWITCH 
	 */
	public final static int PLAYTRANSITION_SWITCH = 13;
	public final static int PLAYTRANSITION_UNKNOWN = 14;

	/**
	 * Returns the numbers of parameter for the method from the AMFDataList of values
	 * passed from the client
	 * Assumes the method has parameters
	 * @param params AMFDataList of parameters passed from the client
	 * @return number of parameters
	 */
	protected static int getParamCount(AMFDataList params) {
		return params.size() - 3;
	}

	/**
	 * Returns the number of parameters for a client callback (or invoke) from a server AMFDataList
	 * Assumes the method has parameters
	 * @param params AMFDataList of parameters passed to a client
	 * @return number of parameters
	 */
	protected static int getCallbackParamCount(AMFDataList params) {
		return params.size() - 1;
	}

	/**
	 * Returns the data type of the parameter at location index
	 * @param params AMFDataList of parameters from the client method call
	 * @param index location
	 * @return the type of the AMFData at location index (null type 5 if there is none)
	 */
	protected static int getParamType(AMFDataList params, int index) {
		int amfdatatype = 5;

		if (params.size() > index) {
			AMFData amfdata = params.get(index);
			if (amfdata != null)
				amfdatatype = amfdata.getType();
		}
		return amfdatatype;
	}

	/**
	 * Returns as AMFData at the index location from an AMFDataList
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index location
	 * @return AMFData at index location (null if parameter does not exist at index)
	 */
	protected static AMFData getParam(AMFDataList args, int index) {
		AMFData data = null;
		if (args.size() > index)
			data = args.get(index);
		return data;
	}
	/**
	 * Returns a MixedArray type object from index location.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return MixedArray type object (null if parameter does not exist at index)
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList args, int index) {
		AMFDataMixedArray data = null;
		if (args.size() > index) {
			AMFData paramData = args.get(index);
			data = (AMFDataMixedArray) paramData;
		}
		return data;
	}

	/**
	 * Returns a AMFDataObj type object from index location.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return AMFDataObj type object (null if parameter does not exist at index)
	 */
	protected static AMFDataObj getParamObj(AMFDataList args, int index) {
		AMFDataObj data = null;
		if (args.size() > index) {
			AMFData paramData = args.get(index);
			data = (AMFDataObj) paramData;
		}
		return data;
	}

	/**
	 * Returns a string from index location. If for any reason the paramter does not exist, it returns null.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return string at index location in method call (null if no parameter)
	 */
	protected static String getParamString(AMFDataList args, int index) {
		return getParamString(args, index, null);
	}

	/**
	 * Returns a string from index location. If for any reason the paramter does not exist, it returns default string.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return returns string at index location (defaultValue if no parameter)
	 */
	protected static String getParamString(AMFDataList args, int index, String defaultValue) {
		String res = defaultValue;
		if (args.size() > index) {
			AMFData d = args.get(index);
			// 2: string, 5: null
			if (d.getType() == 2)
				res = (String) d.getValue();
			else if (d.getType() == 5)
				res = null;
		}
		return res;
	}

	/**
	 * Returns a date object from index location.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return returns date object (null if object does not exist)
	 */
	protected static Date getParamDate(AMFDataList args, int index) {
		Date res = null;
		if (args.size() > index) {
			AMFData d = args.get(index);
			if (d.getType() == 11)
				res = (Date) d.getValue();
		}
		return res;
	}

	/**
	 * Returns an integer from index location.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return returns integer at index location (zero if no parameter)
	 */
	protected static int getParamInt(AMFDataList args, int index) {
		return getParamInt(args, index, 0);
	}

	/**
	 * Returns an integer from index location.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return returns integer at index location (defaultValue if no parameter)
	 */
	protected static int getParamInt(AMFDataList args, int index, int defaultValue) {
		int res = defaultValue;
		if (args.size() > index) {
			AMFData d = args.get(index);
			if (d.getType() == 0)
				res = ((Double) d.getValue()).intValue();
		}
		return res;
	}

	/**
	 * Returns a double from index location.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return returns double at index location (zero if no parameter)
	 */
	protected static double getParamDouble(AMFDataList args, int index) {
		return getParamDouble(args, index, 0);
	}

	/**
	 * Returns a double from index location.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return returns double at index location (defaultValue if no parameter)
	 */
	protected static double getParamDouble(AMFDataList args, int index, double defaultValue) {
		double res = defaultValue;
		if (args.size() > index) {
			AMFData d = args.get(index);
			if (d.getType() == 0)
				res = (Double) d.getValue();
		}
		return res;
	}

	/**
	 * Returns a long from index location.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return returns long at index location (zero if no parameter)
	 */
	protected static long getParamLong(AMFDataList args, int index) {
		return getParamLong(args, index, 0);
	}

	/**
	 * Returns a long from index location.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return returns long at index location (defaultValue if no parameter)
	 */
	protected static long getParamLong(AMFDataList args, int index, long defaultValue) {
		long res = defaultValue;
		if (args.size() > index) {
			AMFData d = args.get(index);
			if (d.getType() == 0)
				res = ((Double) d.getValue()).longValue();
		}
		return res;
	}

	/**
	 * Returns a boolean from index location.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return returns boolean at index location (false if no parameter)
	 */
	protected static boolean getParamBoolean(AMFDataList args, int index) {
		return getParamBoolean(args, index, false);
	}

	/**
	 * Returns a boolean from index location.
	 * @param args AMFDataList of parameters passed from the client method call
	 * @param index (PARAM1 .. PARAM10)
	 * @return returns boolean at index location (defaultValue if parameter does not exist)
	 */
	protected static boolean getParamBoolean(AMFDataList args, int index, boolean defaultValue) {
		boolean res = defaultValue;
		if (args.size() > index) {
			AMFData d = args.get(index);
			// 1: boolean, 2: string
			if (d.getType() == 1)
				res = (Boolean) d.getValue();
			else if (d.getType() == 2) {
				String str = (String) d.getValue();
				res = (str.compareToIgnoreCase(FileChunk.valueOf(773 / 143, "")) == 0) || (str.compareToIgnoreCase(FileChunk.valueOf(10 - -25, "")) == 0);
			}
		}
		return res;
	}

	/**
	 * Returns the application instance of the client.
	 * @param client
	 * @return IApplicationInstance
	 */
	protected static IApplicationInstance getAppInstance(IClient client) {
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client) {
		return client.getAppInstance().getApplication();
	}

	protected static boolean isSendResult(AMFDataList params) {
		double id = ((Double) params.get(1).getValue()).doubleValue();
		return id > 0;
	}

	protected static IVHost getVHost(IClient client) {
		return client.getAppInstance().getApplication().getVHost();
	}

	protected static boolean sendResult(IClient client, AMFDataList params, String result) {
		boolean res = false;
		double id = ((Double) params.get(1).getValue()).doubleValue();
		if (id > 0) {
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(FileChunk.valueOf(59 * 27, ""), id);
			resp.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resp);
			res = true;
		}
		return res;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, boolean result) {
		boolean res = false;
		double id = ((Double) params.get(1).getValue()).doubleValue();
		if (id > 0) {
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(FileChunk.valueOf(3 * 51, ""), id);
			resp.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resp);
			res = true;
		}
		return res;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, int result) {
		return sendResult(client, params, (double) result);
	}

	protected static boolean sendResult(IClient client, AMFDataList params, double result) {
		boolean res = false;
		double id = ((Double) params.get(1).getValue()).doubleValue();
		if (id > 0) {
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(FileChunk.valueOf(14 - 20, ""), id);
			resp.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resp);
			res = true;
		}
		return res;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, AMFData result) {
		boolean res = false;
		double id = ((Double) params.get(1).getValue()).doubleValue();
		if (id > 0) {
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.insert("", -12 - -11), id);
			resp.addBody(result);
			client.getRespFunctions().add(resp);
			res = true;
		}
		return res;
	}

	protected static WMSLogger getLogger() {
		return WMSLoggerFactory.getLogger(null);
	}

	protected static IMediaStream getStream(IClient client, RequestFunction function) {
		IMediaStream stream = null;
		int streamid = function.getSrc();
		if (streamid > 0)
			stream = getAppInstance(client).getStreams().getStream(client, streamid);
		return stream;
	}

	protected static void invokePrevious(Object obj, IClient client, RequestFunction function, AMFDataList params) {
		if (client != null) {
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null) {
				ModuleFunctions funcs = appInstance.getModFunctions();
				if (funcs != null) {
					String funcname = params.getString(PARAMMETHODNAME); 
					funcs.invokePrevious(funcname, obj, client, function, params);
				}
			}
		}
	}

	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params) {
		invokePrevious(this, client, function, params);
	}

	protected static void sendClientOnStatusError(IClient client, String description, String details) {
		try {
			Map info = null;
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(FileChunk.valueOf(-32 - -6, ""),0);
			AMFData respData = null;
			AMFDataObj respObj = new AMFDataObj();
			respObj.put(FileChunk.valueOf(645 / 98, ""),new AMFDataItem(FileChunk.valueOf(35 - 11, "")));
			respObj.put(FileChunk.valueOf(-26 - 30, ""),new AMFDataItem(description));
			respObj.put(Base64.insert("", 49 * 49),new AMFDataItem(details));
			respObj.put(Base64.insert("", 54 - 13),new AMFDataItem((double)client.getClientId()));
			resp.addBody(respObj);
			client.getRespFunctions().add(resp);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 29 - 39) + e.toString());
		}
	}
	
	protected static void sendStreamOnStatusError(IMediaStream stream, String description, String details) {
		String instanceName = stream.getName();
		IClient client = stream.getClient();
		try {
			Map info = null;
			ResponseFunction resp = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			resp.createDefaultMessage(FileChunk.valueOf(39 * 19, ""),0);
			resp.setSrc(stream.getSrc());
			AMFData respData = null;
			AMFDataObj respObj = new AMFDataObj();
			respObj.put(Base64.insert("", 3 * 31),new AMFDataItem(Base64.insert("", 63 * 9)));
			respObj.put(Base64.insert("", 528 / 122),new AMFDataItem(description));
			respObj.put(FileChunk.valueOf(45 - 44, ""),new AMFDataItem(details));
			respObj.put(FileChunk.valueOf(177 / 37, ""),new AMFDataItem((double)client.getClientId()));
			resp.addBody(respObj);
			client.getRespFunctions().add(resp);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 90 - 50) + e.toString());
		}
	}
	
}
