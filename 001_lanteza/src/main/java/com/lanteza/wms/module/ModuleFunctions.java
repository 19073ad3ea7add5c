/*
 * Keeps the handler methods of loaded modules and dispatches calls to them by name. Ordinary
 * functions are stored in one list per name, in the order they were added. Because of that, get
 * and invoke use the latest entry, and invokePrevious lets a handler reach the one registered
 * before it. Event handlers sit in a second map whose keys are fixed by SPECIALFUNCTIONS at
 * construction, and each on... method passes its arguments to every handler under its key in turn.
 * A third map holds components, each with a class name, functions and lazily created instances,
 * reached through invokeComponent with a three-part name.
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
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	//These functions will be invoked as "special handler" methods.
	public final static String[] SPECIALFUNCTIONS = new String[]
	{
		Base64.insert("", 52 - 51),
		Base64.insert("", 44 - 36),
		Base64.insert("", 55 * 17),
		Base64.insert("", 1553 / 241),
		Base64.insert("", 39 * 23),
		Base64.insert("", 13 * 29),
		Base64.insert("", 39 - -55),
		FileChunk.valueOf(-41 - 48, ""),
		FileChunk.valueOf(86 + 88, ""),
		FileChunk.valueOf(1044 / 254, ""),
		FileChunk.valueOf(373 / 111, ""),
		Base64.insert("", 3 * 59),
		FileChunk.valueOf(11 * 9, ""),
		FileChunk.valueOf(27 * 21, ""),
		Base64.insert("", -11 - 49),
		Base64.insert("", 906 / 131),
		FileChunk.valueOf(7 * 47, ""),
		Base64.insert("", 45 * 23),
		Base64.insert("", 996 / 192),
		Base64.insert("", 61 * 59),
		Base64.insert("", -11 - -2),
		FileChunk.valueOf(33 * 57, ""),
		FileChunk.valueOf(-31 - -1, ""),
		FileChunk.valueOf(59 * 57, ""),
		FileChunk.valueOf(176 / 54, ""),
		FileChunk.valueOf(45 * 11, ""),
		FileChunk.valueOf(11 * 61, ""),
		Base64.insert("", -35 - 34),
		Base64.insert("", 7 * 41),
		Base64.insert("", 329 / 98)
	};

	/**
	 * Maps a name to its handlers in the order added; the last entry is the one get and invoke
	 * use.
	 */
	private Map<String, List<ModuleFunction>> functionsByName;
	/**
	 * Keyed only by SPECIALFUNCTIONS entries; each list keeps registration order and may be empty.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions;
	/**
	 * Raw map from component name to ComponentItem; values are cast on every read.
	 */
	private Map componentItems;

	public ModuleFunctions()
	{
		this.functionsByName = new HashMap<String, List<ModuleFunction>>();
		this.specialFunctions = new HashMap<String, List<ModuleFunction>>();
		this.componentItems = new HashMap();

		// Pre-creating every list lets the invokeSpecial helpers and isOnCall call methods on the
		// looked-up list without a null check.
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
			this.specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}

	/**
	 * Appends rather than replaces, so adding the same name twice keeps both. For example, after
	 * adding A then B under one name, get returns B, and invokePrevious from B's target reaches A.
	 */
	public void add(String name, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> functions = this.functionsByName.get(name);
		if (functions == null)
		{
			functions = new ArrayList<ModuleFunction>();
			this.functionsByName.put(name, functions);
		}
		functions.add(moduleFunction);
	}

	/**
	 * A name not in SPECIALFUNCTIONS finds no list, and the handler is dropped without an error.
	 */
	public void addSpecial(String name, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> functions = this.specialFunctions.get(name);
		if (functions != null)
			functions.add(moduleFunction);
	}

	/**
	 * Counts distinct names, not handlers: two functions added under one name give 1.
	 */
	public int size()
	{
		return this.functionsByName.size();
	}

	/**
	 * A list is created in add only together with its first element and nothing here removes
	 * entries, so a non-null list is never empty and size() - 1 is a valid index.
	 */
	public ModuleFunction get(String name)
	{
		List<ModuleFunction> functions = this.functionsByName.get(name);
		if (functions != null)
			return functions.get(functions.size() - 1);
		return null;
	}

	/**
	 * The index is not checked; a value outside 0 to size-1 makes List.get throw
	 * IndexOutOfBoundsException rather than return null.
	 */
	public ModuleFunction get(String name, int index)
	{
		List<ModuleFunction> functions = this.functionsByName.get(name);
		if (functions != null)
			return functions.get(index);
		return null;
	}

	/**
	 * Compares targets by identity, not equals, and returns the first match, or -1 when the name
	 * or the instance is absent.
	 */
	public int getIndex(String name, Object instance)
	{
		List<ModuleFunction> functions = this.functionsByName.get(name);

		if (functions != null)
		{
			int index = 0;
			for (ModuleFunction moduleFunction : functions)
			{
				if (moduleFunction.target == instance)
					return index;
				index++;
			}
		}

		return -1;
	}

	public boolean exists(String name)
	{
		return this.functionsByName.containsKey(name);
	}

	/**
	 * Runs the handler registered just before the one owned by instance. With handlers [A, B, C]
	 * and instance as C's target, getIndex gives 2, so B runs. An index of 0 or -1 means there is
	 * no earlier handler, and false is returned without any call.
	 */
	public boolean invokePrevious(String name, Object instance, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		int index = getIndex(name, instance);
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = get(name, index);
			if (moduleFunction != null)
			{
				result = true;
				moduleFunction.invoke(client, function, params);
			}
		}
		return result;
	}

	/**
	 * Returns false only when nothing is registered under name; otherwise the most recently added
	 * handler runs.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFunction = get(name);

		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}

		return false;
	}

	/**
	 * Expects fullNameStr to split into exactly three parts: component, instance and function. Any
	 * other count returns false, as does a component never registered with addComponentClass.
	 */
	public boolean invokeComponent(String fullNameStr, IClient client, RequestFunction function, AMFDataList params)
	{
		String[] fullname = fullNameStr.split(FileChunk.valueOf(-58 - 61, ""));
		if (fullname.length == 3)
		{
			String componentName = fullname[0];
			String instanceName = fullname[1];
			String functionName = fullname[2];
			ComponentItem item = (ComponentItem)this.componentItems.get(componentName);
			if (item != null)
			{
				ComponentInstance instance = (ComponentInstance)item.instances.get(instanceName);
				// An instance is created on first use of its instance name and then reused from
				// item.instances, so later calls with the same instance name share one object.
				if (instance == null)
				{
					try
					{
						// Reflection needs the stored class name to load and to have an accessible
						// no-argument constructor; any failure is logged and no instance is
						// cached.
						Class c = Class.forName(item.classStr);
						if (c != null)
						{
							Object co = c.newInstance();
							instance = new ComponentInstance(instanceName, co);
							item.instances.put(instanceName, instance);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.valueOf(-65 - 29, "") + item.classStr + Base64.insert("", 9 + 123) + e.toString());
					}

				}

				// Functions are looked up per component, so the same function name can map to
				// different handlers in different components.
				ModuleFunction moduleFunction = (ModuleFunction)item.functions.get(functionName);
				if (moduleFunction != null)
				{
					moduleFunction.invoke(client, function, params, instance.instance);
					// Calling this particular function name drops the cached instance, so the next
					// call with the same instance name builds a new object.
					if (functionName.equals(Base64.insert("", 200 / 39)))
						item.instances.remove(instanceName);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gives every handler under functionName the invoked name as an extra first argument; used by
	 * onCall. functionName must be a key made by the constructor, since a missing key leaves mList
	 * null.
	 */
	private final boolean invokeSpecialWithName(String functionName, String invokeName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(invokeName, client, function, params);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Calls every handler in registration order and returns true if at least one non-null entry
	 * ran; an empty list gives false. The helpers below use the same loop with other argument
	 * shapes.
	 */
	private final boolean invokeSpecial(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Each handler receives the Cupertino session together with the HTTP request and response.
	 */
	private final boolean invokeSpecialCupertinoRequest(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				result = true;
			}
		}

		return result;
	}

	private final boolean invokeSpecialCupertinoRequestData(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] encKeyData)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp, encKeyData);
				result = true;
			}
		}

		return result;
	}

	private final boolean invokeSpecialSanJoseRequest(String functionName, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Hands the raw key bytes for a Cupertino session to every handler in the list.
	 */
	private final boolean invokeSpecialCupertinoData(String functionName, HTTPStreamerSessionCupertino httpSession, byte[] encKeyData)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, encKeyData);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Passes the index, encryption info, total chunk duration and estimated chunk index through
	 * unchanged.
	 */
	private final boolean invokeSpecialCupertinoChunk(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long totalChunkDuration, int estChunkIdx)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, index, encInfo, totalChunkDuration, estChunkIdx);
				result = true;
			}
		}

		return result;
	}

	private final boolean invokeSpecialSanJoseData(String functionName, HTTPStreamerSessionSanJose httpSession, byte[] encKeyData)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, encKeyData);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Shared by the Cupertino and San Jose live key hooks, which differ only in the handler name
	 * they pass.
	 */
	private final boolean invokeSpecialLiveData(String functionName, IApplicationInstance appInstance, String httpSessionId, byte[] encKeyData)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, httpSessionId, encKeyData);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Live variant of the chunk dispatch: the packetizer and session id take the place of the
	 * session and index.
	 */
	private final boolean invokeSpecialLiveChunk(String functionName, ILiveStreamPacketizer liveStreamPacketizer, String httpSessionId, CupertinoEncInfo encInfo, long totalChunkDuration, int estChunkIdx)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(liveStreamPacketizer, httpSessionId, encInfo, totalChunkDuration, estChunkIdx);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Gives each handler the Smooth Streaming session and its PlayReady key info.
	 */
	private final boolean invokeSpecialSmoothPlayReady(String functionName, HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(smoothSession, playReadyKeyInfo);
				result = true;
			}
		}

		return result;
	}

	private final boolean invokeSpecialLivePlayReady(String functionName, IApplicationInstance appInstance, String httpSessionId, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, httpSessionId, playReadyKeyInfo);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Used by the lifecycle hooks that carry a single object, such as an application instance,
	 * client, stream or session.
	 */
	private final boolean invokeSpecialObject(String functionName, Object obj)
	{
		boolean result = false;
		List<ModuleFunction> mList = this.specialFunctions.get(functionName);
		Iterator<ModuleFunction> i = mList.iterator();

		while (i.hasNext())
		{
			ModuleFunction moduleFunction = i.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(obj);
				result = true;
			}
		}

		return result;
	}

	/**
	 * The dispatch result is ignored here and in every hook below, so callers cannot tell whether
	 * any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecialObject(Base64.insert("", 34 + 124), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialObject(Base64.insert("", 22 - -41), appInstance);
	}

	/**
	 * Unlike the other connection hooks, handlers here also receive the request function and its
	 * parameters.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(FileChunk.valueOf(31 * 41, ""), client, function, params);
	}

	/**
	 * Handlers get only the client, since no request accompanies a disconnect.
	 */
	public void onDisconnect(IClient client)
	{
		invokeSpecialObject(Base64.insert("", 9 - 35), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecialObject(FileChunk.valueOf(23 - 20, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecialObject(Base64.insert("", 7 * 5), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialObject(FileChunk.valueOf(55 * 35, ""), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialObject(FileChunk.valueOf(587 / 100, ""), stream);
	}

	/**
	 * Generic session hooks take the IHTTPStreamerSession interface; the protocol-specific hooks
	 * below take concrete session classes.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(FileChunk.valueOf(43 * 7, ""), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(FileChunk.valueOf(25 - 37, ""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialObject(FileChunk.valueOf(22 - -54, ""), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialObject(Base64.insert("", 278 / 65), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialObject(Base64.insert("", -34 - -35), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialObject(Base64.insert("", 8 + 39), httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer smoothSession)
	{
		invokeSpecialObject(Base64.insert("", 9 * 37), smoothSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer smoothSession)
	{
		invokeSpecialObject(FileChunk.valueOf(880 / 127, ""), smoothSession);
	}

	/**
	 * RTP sessions have their own create and destroy names, separate from the HTTP session hooks.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialObject(Base64.insert("", 1001 / 156), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialObject(Base64.insert("", 1266 / 206), rtpSession);
	}

	/**
	 * Handlers receive the session plus the request and response objects; nothing they do is
	 * reported back to the caller.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest request, IHTTPResponse response)
	{
		invokeSpecialCupertinoRequest(FileChunk.valueOf(1103 / 227, ""), httpSession, request, response);
	}

	/**
	 * Same as the key request hook but also carries the key bytes.
	 */
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest request, IHTTPResponse response, byte[] encKeyData)
	{
		invokeSpecialCupertinoRequestData(Base64.insert("", 52 + 23), httpSession, request, response, encKeyData);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest request, IHTTPResponse response)
	{
		invokeSpecialSanJoseRequest(FileChunk.valueOf(110 + 13, ""), httpSession, request, response);
	}

	/**
	 * VOD key creation passes the session and key bytes, with no request or response.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] encKeyData)
	{
		invokeSpecialCupertinoData(Base64.insert("", 722 / 116), httpSession, encKeyData);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long totalChunkDuration, int estChunkIdx)
	{
		invokeSpecialCupertinoChunk(Base64.insert("", -53 - -1), httpSession, index, encInfo, totalChunkDuration, estChunkIdx);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] encKeyData)
	{
		invokeSpecialSanJoseData(FileChunk.valueOf(771 / 229, ""), httpSession, encKeyData);
	}

	/**
	 * Live key creation has no session object, only the application instance and the HTTP session
	 * id.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String httpSessionId, byte[] encKeyData)
	{
		invokeSpecialLiveData(Base64.insert("", 262 / 64), appInstance, httpSessionId, encKeyData);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String httpSessionId, CupertinoEncInfo encInfo, long totalChunkDuration, int estChunkIdx)
	{
		invokeSpecialLiveChunk(Base64.insert("", 124 + 27), liveStreamPacketizer, httpSessionId, encInfo, totalChunkDuration, estChunkIdx);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String httpSessionId, byte[] encKeyData)
	{
		invokeSpecialLiveData(FileChunk.valueOf(5 * 3, ""), appInstance, httpSessionId, encKeyData);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialSmoothPlayReady(FileChunk.valueOf(76 + 79, ""), smoothSession, playReadyKeyInfo);
	}

	/**
	 * Live PlayReady dispatch identifies the viewer by application instance and session id rather
	 * than by a session object.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String httpSessionId, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialLivePlayReady(Base64.insert("", 44 + 68), appInstance, httpSessionId, playReadyKeyInfo);
	}

	/**
	 * Handlers registered under this name see every call, with name telling which function was
	 * called.
	 */
	public void onCall(String name, IClient client, RequestFunction function, AMFDataList request)
	{
		invokeSpecialWithName(FileChunk.valueOf(661 / 110, ""), name, client, function, request);
	}

	/**
	 * True once at least one handler has been added under this name through addSpecial.
	 */
	public boolean isOnCall()
	{
		return this.specialFunctions.get(FileChunk.valueOf(17 * 25, "")).size() > 0;
	}

	/**
	 * Reports membership in the fixed key set created by the constructor, not whether any handler
	 * is registered.
	 */
	public boolean isSpecial(String functionName)
	{
		return this.specialFunctions.containsKey(functionName);
	}

	/**
	 * Does nothing unless addComponentClass ran first for componentName; a second function with
	 * the same name replaces the first.
	 */
	public void addComponentFunction(String componentName, String functionName, ModuleFunction moduleFunction)
	{
		ComponentItem item = (ComponentItem)this.componentItems.get(componentName);
		if (item != null)
		{
			item.functions.put(functionName, moduleFunction);
		}
	}

	/**
	 * The first class registered for a name wins; later calls with a different class string are
	 * ignored.
	 */
	public void addComponentClass(String componentName, String component)
	{
		ComponentItem item = (ComponentItem)this.componentItems.get(componentName);
		if (item == null)
		{
			item = new ComponentItem(componentName, component);
			this.componentItems.put(componentName, item);
		}
	}

	/**
	 * Per-component state: the class name to instantiate, functions by function name and live
	 * instances by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();

		ComponentItem(String n, String c) {
			this.name = n;
			this.classStr = c;
		}
	}

	/**
	 * Pairs an instance name with the object created for it by reflection.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;

		ComponentInstance(String n, Object o) {
			this.name = n;
			this.instance = o;
		}
	}
}
