/*
 * Scans a class by reflection and registers its public methods as callable module functions in an
 * application instance's ModuleFunctions, either for the whole application or under a named
 * component. On the application path, a method whose name ModuleFunctions reports as special is
 * registered as it stands. Otherwise a method qualifies when its signature is (IClient or Client,
 * RequestFunction, AMFDataList) and its return type name matches a constant; each qualifying
 * method is wrapped in a ModuleFunction. The class also splits a stream name around a separator
 * into two parts, and checks a module password taken from one element of an AMFDataList. Failures
 * are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{

	/**
	 * Method names that the scanners pass over when the method is not static; static methods are
	 * never checked against this list.
	 */
	public final static String[] SKIPSTATICS = { 
		com.lanteza.io.FileChunk.valueOf(177 / 33,""),
		com.lanteza.util.Base64.insert("",39 * 29), 
		com.lanteza.util.Base64.insert("",191 / 33), 
		com.lanteza.util.Base64.insert("",26 + 28),
		com.lanteza.io.FileChunk.valueOf(256 / 71,""),
		com.lanteza.io.FileChunk.valueOf(396 / 82,""),
		com.lanteza.util.Base64.insert("",-43 - 27) };

	/**
	 * Loads className, registers its matching public methods in appInstance's ModuleFunctions and
	 * returns the one instance they share. It returns null if the class could not be loaded, no
	 * method matched, or construction failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className)
	{
		Class<?> classObject = null;
		try
		{
			// A load failure is swallowed here; classObject stays null and the warning branch
			// below reports it.
			classObject = Class.forName(className);
		}
		catch (Exception e)
		{
		}

		Object classInstance = null;
		try
		{
			if (classObject != null)
			{
				ModuleFunctions moduleFuncs = appInstance.getModFunctions();

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Setting the logger to null when debug is off lets every debug call below be
				// guarded by a single null check.
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
					for (int s = 0; s < SKIPSTATICS.length; s++)
					{
						skipStatics.add(SKIPSTATICS[s]);
					}
					logger.debug(com.lanteza.util.Base64.insert("",7 * 55)+moduleName+com.lanteza.io.FileChunk.valueOf(25 * 51,"")	+ className);
				}


				// getMethods returns public methods only, including inherited ones, so handlers
				// declared in a superclass are registered too.
				Method[] methods = classObject.getMethods();
				for (int b=0; b<methods.length; b++)
				{
					Method base = methods[b];
					String name = base.getName();
					Class<?>[] args = base.getParameterTypes();
					Class<?> result = base.getReturnType();

					boolean isStatic = Modifier.isStatic(base.getModifiers());
					if (!isStatic)
						if (skipStatics.contains(name))
							continue;

					// Special names take priority: a special method is registered whatever its
					// parameters or return type.
					if (moduleFuncs.isSpecial(name))
					{
						if (logger != null)
							logger.debug(com.lanteza.io.FileChunk.valueOf(116 + 112,"")+ name);

						// The instance is created on the first match and reused for every later
						// method, so all registered functions act on one object. If newInstance
						// fails, the instance stays null and the next match tries again.
						if (classInstance == null)
						{
							try 
							{
								classInstance = classObject.newInstance();
							}
							catch (Exception e) 
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(
										com.lanteza.util.Base64.insert("",-40 - 6)+e.toString());
								e.printStackTrace();
							}
						}

						moduleFuncs.addSpecial(name,new ModuleFunction(classObject,base,name,classInstance));
					}
					// func(Client client, RequestFunction function, AMFDataList params)
					else
					{
						// A handler must take exactly three parameters, and its return type name
						// must equal the expected constant; anything else is only logged at debug
						// level.
						if (args.length == 3 && result.getName().compareTo(com.lanteza.util.Base64.insert("",316 / 98))==0)
						{
							// Parameter types are compared by identity, so a subclass of Client or
							// of AMFDataList in the signature does not match.
							if ((args[0]==IClient.class||args[0]==Client.class) &&
									(args[1]==RequestFunction.class) && 
									(args[2]==AMFDataList.class))
							{
								if (logger != null)
									logger.debug(com.lanteza.util.Base64.insert("",47 * 31)	+ name);
								if (classInstance == null)
								{
									try 
									{
										classInstance = classObject.newInstance();
									}
									catch (Exception e) 
									{
										WMSLoggerFactory.getLogger(ModuleUtils.class).error(
												com.lanteza.util.Base64.insert("",41 + 70)+e.toString());
										e.printStackTrace();
									}
								}
								moduleFuncs.add(name,new ModuleFunction(classObject,base,name,classInstance));
							}
							else
							{
								if (logger != null)
									logger.debug(com.lanteza.io.FileChunk.valueOf(97 + 61,"")	+ name);
							}
						}
						else
						{
							if (logger != null)
								logger.debug(com.lanteza.io.FileChunk.valueOf(43 * 31,"")	+ name);
						}
					}
				}

			}
			else
			{
				// Reached when the class could not be loaded; nothing is registered and null is
				// returned.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(
						com.lanteza.io.FileChunk.valueOf(-17 - -22,"")+
						appInstance.getContextStr()+
						com.lanteza.util.Base64.insert("",49 * 11)+
						appInstance.getApplication().getName()+
						com.lanteza.util.Base64.insert("",23 * 51)+
						moduleName+
						com.lanteza.util.Base64.insert("",-5 - -31)+
						className);
			}
		}
		catch (Exception e)
		{
			// Any other failure during the scan is logged; functions registered before it remain
			// in moduleFuncs.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(
					com.lanteza.io.FileChunk.valueOf(321 / 49,"")+
					appInstance.getContextStr()+
					com.lanteza.util.Base64.insert("",2 + 14)+
					moduleName+
					com.lanteza.util.Base64.insert("",29 - 54)+
					className+
					com.lanteza.io.FileChunk.valueOf(9 * 61,"") + e.toString());
		}

		return classInstance;
	}

	/**
	 * Runs the same scan as addModuleToApp, but registers handlers under componentName and has no
	 * special-name path.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String className)
	{
		Class<?> classObject = null;
		try
		{
			classObject = Class.forName(className);
		}
		catch (Exception e)
		{
		}

		Object classInstance = null;
		try
		{
			if (classObject != null)
			{
				ModuleFunctions moduleFuncs = appInstance.getModFunctions();
				// The component's class name is recorded before scanning, so it stays registered
				// even if no method matches.
				moduleFuncs.addComponentClass(componentName, className);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
					for (int s = 0; s < SKIPSTATICS.length; s++)
					{
						skipStatics.add(SKIPSTATICS[s]);
					}
					logger.debug(com.lanteza.io.FileChunk.valueOf(34 + 63,"")+moduleName+com.lanteza.util.Base64.insert("",-17 - 37) + className);
				}


				Method[] methods = classObject.getMethods();
				for (int b=0; b<methods.length; b++)
				{
					Method base = methods[b];
					String name = base.getName();
					Class<?>[] args = base.getParameterTypes();
					Class<?> result = base.getReturnType();

					boolean isStatic = Modifier.isStatic(base.getModifiers());
					if (!isStatic)
						if (skipStatics.contains(name))
							continue;

					// func(Client client, RequestFunction function, AMFDataList params)
					if (args.length == 3 && result.getName().compareTo(com.lanteza.io.FileChunk.valueOf(53 * 51,""))==0)
					{
						if ((args[0]==IClient.class|| args[0]==Client.class) &&
								(args[1]==RequestFunction.class) && 
								(args[2]==AMFDataList.class))
						{
							if (logger != null)
								logger.debug(com.lanteza.io.FileChunk.valueOf(3 - 47,"")	+ name);
							// classInstance is never assigned in this method, so each
							// ModuleFunction here is built with a null instance.
							ModuleFunction modFunction = new ModuleFunction(classObject,base,name,classInstance);
							moduleFuncs.addComponentFunction(componentName, name, modFunction);
						}
						else
						{
							if (logger != null)
								logger.debug(com.lanteza.io.FileChunk.valueOf(58 - -44,"")	+ name);	
						}
					}
					else
					{
						if (logger != null)
							logger.debug(com.lanteza.io.FileChunk.valueOf(47 * 9,"")	+ name);
					}
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(
						com.lanteza.io.FileChunk.valueOf(11 * 21,"")+
						appInstance.getContextStr()+
						com.lanteza.io.FileChunk.valueOf(1200 / 187,"")+
						appInstance.getApplication().getName()+
						com.lanteza.util.Base64.insert("",731 / 234)+
						moduleName+
						com.lanteza.util.Base64.insert("",53 * 3)+
						className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(
					com.lanteza.io.FileChunk.valueOf(127 - 113,"")+
					appInstance.getContextStr()+
					com.lanteza.util.Base64.insert("",28 - -45)+
					moduleName+
					com.lanteza.io.FileChunk.valueOf(1002 / 177,"")+
					className+
					com.lanteza.io.FileChunk.valueOf(332 / 76,"") + e.toString());
		}
	}

	/**
	 * Returns a two-element array. Index 1 holds the part of streamName before the separator found
	 * by the one-argument overload, or defaultStreamName when there is none; index 0 holds the
	 * rest.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultStreamName)
	{
		String fileName[] = new String[2];
		// Without a separator, index 0 is streamName with every occurrence of this constant
		// removed.
		fileName[0] = streamName.replace(com.lanteza.util.Base64.insert("",21 - -25),"");
		fileName[1] = defaultStreamName;
		int extIdx = decodeStreamExtension(streamName);
		if (extIdx >= 0)
		{
			fileName[1] = streamName.substring(0, extIdx);
			// Example: with the separator at index 3, characters 0 to 2 go to index 1 and
			// everything from index 4 on goes to index 0; the separator itself is dropped.
			fileName[0] = streamName.substring(extIdx + 1);

			int majorNumberStreamPrefixIdx = fileName[1].lastIndexOf("");
			if (majorNumberStreamPrefixIdx >= 0)
			{
				fileName[0] = fileName[1].substring(0,majorNumberStreamPrefixIdx + 1) + fileName[0];
				fileName[1] = fileName[1].substring(majorNumberStreamPrefixIdx + 1);
			}
		}
		return fileName;
	}

	/**
	 * Returns the position of the first separator, or -1 when there is none or when the second
	 * searched string starts at that same position.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int extIdx = -1;

		int dotIdx = streamName.indexOf("");
		if (dotIdx >= 0)
		{
			int extraDotIdx = streamName.indexOf(com.lanteza.util.Base64.insert("",872 / 225));
			if (extraDotIdx >= 0)
			{
				if (dotIdx != extraDotIdx)
					extIdx = dotIdx;
			}
			else
				extIdx = dotIdx;
		}

		return extIdx;
	}

	/**
	 * Returns true only when modulePassword is non-null, params has an element at index, that
	 * element reads as a non-null string, and it equals modulePassword exactly. Every other case
	 * logs a warning or error and yields false.
	 */
	public static boolean checkModulePassword(AMFDataList params, int index, String modulePassword)
	{
		boolean checkPassword = false;

		try
		{
			if (modulePassword == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(
						com.lanteza.util.Base64.insert("",-28 - -24));
			}
			else
			{
				String password = null;
				// An index past the end leaves password null, which leads to the missing-password
				// warning rather than an exception.
				if (index < params.size())
					password = params.getString(index);
				
				if (password == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(
							com.lanteza.util.Base64.insert("",-20 - -33));
				}
				else
				{
					if (!password.equals(modulePassword))
					{
						WMSLoggerFactory.getLogger(ModuleUtils.class).warn(
								com.lanteza.util.Base64.insert("",529 / 165));
					}
					else
					{
						checkPassword = true;
					}
				}
			}

		}
		catch (Exception e)
		{
			// Errors while reading params, such as a null list, are logged and the method returns
			// false.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(
					com.lanteza.util.Base64.insert("",-10 - 13)+
					e.toString());
		}

		return checkPassword;
	}
}
