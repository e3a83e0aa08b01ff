package com.norvaro.pica.PrefUtil;

import android.content.ContentResolver;

/**
 *get/set preferences 
 * */
public class mPref {
	private static ContentResolver cr=null;
	/**
	 * Resolves the content resolver once on first use and caches it for the process; every
	 * accessor below goes through here.
	 */
	private static android.content.ContentResolver getResolver(){
		if(cr==null){
			cr=com.norvaro.pica.app.ImApp. getInstance().getContentResolver();
		}
		return cr;
	}

	/**
	 * get string value
	 * @param key the key to retrieve the value
	 * @param defaultValue default value
	 * @return string value
	 */
	public static String getString(String key,String defaultValue){
		// All preferences live in provider settings row 1; a missing key yields null, which falls
		// back to defaultValue.
		String v=com.norvaro.pica.app.im.provider.Imps.ProviderSettings.getStringValue(getResolver(), 1,key);
		if(v==null)v=defaultValue;
		return v;
	}

	/**
	 * put string value in preferences
	 * @param key ket to store
	 * @param value value to store
	 */
	public static void putString(String key,String value){
		// Write failures are only printed, so callers never learn that the value was not stored.
		try{
			com.norvaro.pica.app.im.provider.Imps.ProviderSettings.putStringValue(getResolver(), 1,key,value);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * get int value
	 * @param key the key to retrieve the value
	 * @param defaultValue default value
	 * @return int value
	 */
	public static int getInt(String key,int defaultValue){
		// A stored value of -1 cannot be told apart from "not set", so reading a stored -1 returns
		// defaultValue instead.
		int v=com.norvaro.pica.app.im.provider.Imps.ProviderSettings.getIntValue(getResolver(), 1,key);
		if(v==-1)v=defaultValue;
		return v;
	}

	/**
	 * put int value
	 * @param key the key to store
	 * @param value int value to store 
	 */
	public static void putInt(String key,int value){
		com.norvaro.pica.app.im.provider.Imps.ProviderSettings.putIntValue(getResolver(), 1,key,value);
	}

	/**
	 * get long value
	 * @param key the key to retrieve the value
	 * @param defaultValue default value
	 * @return long value
	 */
	public static long getLong(String key,long defaultValue){
		// Same rule as getInt: a stored -1 comes back as defaultValue.
		long v=com.norvaro.pica.app.im.provider.Imps.ProviderSettings.getLongValue(getResolver(), 1,key);
		if(v==-1)v=defaultValue;;
		return v;
	}
	/**
	 * put long value
	 * @param key the key to store
	 * @param value long value to store 
	 */
	public static void putLong(String key,long value){
		try{
			com.norvaro.pica.app.im.provider.Imps.ProviderSettings.putLongValue(getResolver(), 1,key,value);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * remove value specified by key
	 * @param key to remove 
	 */
	public static void remove(String key) {
		// Removal writes a null value for the key rather than deleting it, so the string getter
		// then returns defaultValue.
		com.norvaro.pica.app.im.provider.Imps.ProviderSettings.putNullValue(getResolver(), 1, key);
	}

	/**
	 * put float value
	 * @param key the key to store
	 * @param value float value to store 
	 */
	public static void putFloat(String key,float value){
		com.norvaro.pica.app.im.provider.Imps.ProviderSettings.putFloatValue(getResolver(), 1,key,value);
	}
	
	/**
	 * get float value
	 * @param key the key to retrieve the value
	 * @param defaultValue default value
	 * @return float value
	 */
	public static float getFloat(String key,float defaultValue){
		// Same rule as getLong: a missing value (-1) comes back as defaultValue.
		float v=com.norvaro.pica.app.im.provider.Imps.ProviderSettings.getFloatValue(getResolver(), 1,key);
		if(v==-1)v=defaultValue;
		return v;
	}
}
