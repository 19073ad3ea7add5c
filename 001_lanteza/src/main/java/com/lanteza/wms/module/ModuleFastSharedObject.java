/*
 * Applies a batch of property updates from a client to shared objects, then wakes each client
 * subscribed to an object that changed. setSharedObjectProperties takes a mixed array whose keys
 * each join a shared-object name and a property name. It looks each object up in the collection
 * chosen by the optional second parameter, sets the property, and gathers the subscribers of every
 * object it touched. After the loop it calls doIdle once per gathered client. Any exception stops
 * the rest of the batch and is logged.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase {
	public ModuleFastSharedObject() {
	}
	
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params) {
		try {
			// Sets make a client subscribed to several updated objects get idled only once, and
			// make each object's subscribers gathered only once.
			Set <IClient> idleClients = new HashSet<IClient>();
			Set <String> updatedNames = new HashSet<String>();
			// Cache of the previous lookup, so runs of keys for the same object need a single
			// lookup.
			String lastSharedObjectName = ""; 
			boolean isPersistObject = false; 
			// A first parameter that is not a mixed array fails this cast and ends in the catch
			// block, so nothing is updated.
			AMFDataMixedArray amfList = (AMFDataMixedArray)params.get(PARAM1);
			
	//		see if we have the parameter that dictates if we want to store the shared object properties
			if(PARAM2 < params.size())
				isPersistObject = params.getBoolean(PARAM2);
			
			WMSLogger logger = null;
			if(WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);
			if(logger!=null)
				logger.debug(Base64.insert("", 122 + 54));
			
			// Without a second parameter isPersistObject stays false, so that collection is used.
			ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(isPersistObject);
			int itemCount = amfList.size();
	
			ISharedObject lastSharedObject = null;
			for(int i=0;i<itemCount;i++) {
				String key = amfList.getKey(i);
				AMFData prop = amfList.get(i);
				int fieldIdx = key.indexOf("");
				// Keys where the search returns -1 are skipped without logging.
				if(fieldIdx >= 0) {
					String sharedObjectName = key.substring(0, fieldIdx);
					// fieldIdx+1 drops the separator character itself from the property name.
					String propertyName = key.substring(fieldIdx+1);
					ISharedObject sharedObject = null;
					if(sharedObjectName.equals(lastSharedObjectName))
						sharedObject = lastSharedObject;
					else {
						// A null result is cached as well, so later keys for an unknown object are
						// skipped without another lookup.
						sharedObject = sharedObjects.get(sharedObjectName);
						lastSharedObjectName = sharedObjectName;
						lastSharedObject = sharedObject;
					}
					if(sharedObject != null) {
						if(logger!=null)
							logger.debug(Base64.insert("", 426 / 67)+sharedObjectName+Base64.insert("", 34 - -60)+propertyName+"");
						sharedObject.setProperty(propertyName, prop);
						// Subscribers are collected on the first property set for each object;
						// later properties of that object only call setProperty.
						if(!updatedNames.contains(sharedObjectName)) {
							Iterator<SharedObjectClient> itrClients = sharedObject.getClients().iterator();
							for(;itrClients.hasNext();) {
								SharedObjectClient soclient = itrClients.next();
								IClient updateClient = soclient.getClient();
								idleClients.add(updateClient);
							}
							updatedNames.add(sharedObjectName);
						}
					}
					else {
						if(logger!=null)
							logger.debug(Base64.insert("", 889 / 184)+sharedObjectName+FileChunk.valueOf(44 - 8, "")+propertyName+FileChunk.valueOf(102 - 75, ""));
					}
				}
			}
			
			Iterator<IClient> itrClients = idleClients.iterator();
			for(;itrClients.hasNext();) {
				// The cast is needed for doIdle; a client of another class would throw here and
				// leave the remaining clients un-idled.
				Client updateClient = (Client)itrClients.next();
				if(logger!=null)
					logger.debug(FileChunk.valueOf(1133 / 180, "")+updateClient.getClientId());
				updateClient.doIdle();
			}
		}
		catch (Exception e) {
			getLogger().error(Base64.insert("", 74 - 21)+e.toString());
			e.printStackTrace();
		}
	}
}
