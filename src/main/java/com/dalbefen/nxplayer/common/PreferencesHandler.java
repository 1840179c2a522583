/*
 * Static helpers around the app's default SharedPreferences. The getters return the caller's
 * default when the key is missing or the read throws, for example when the stored value has
 * another type. The setters use apply(), so the new value is visible in memory at once and written
 * to disk in the background. It also records the last play source and registers change listeners.
 */
package com.dalbefen.nxplayer.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalbefen.nxplayer.R;

public class PreferencesHandler {
	/**
	 * A value stored under this key with another type makes getBoolean throw ClassCastException,
	 * which ends in the default.
	 */
	public static boolean getBoolean(Context context, String key, boolean defaultValue){
		boolean bValue = defaultValue;
		try{
		  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		  bValue = preferences.getBoolean(key, defaultValue);
		}catch(Exception ex){
			//Fall back to the default value
		}	
		
		return bValue;
	}
	
	/**
	 * Same fallback as getBoolean: a missing key or a read that throws gives defaultValue.
	 */
	public static int getInt(Context context, String key, int defaultValue){
		int iValue = defaultValue;
		try{
		  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		  iValue = preferences.getInt(key, defaultValue);
		}catch(Exception ex){
			//Fall back to the default value
		}	
				
		return iValue;
	}
	
	/**
	 * Same fallback as getBoolean: a missing key or a read that throws gives defaultValue.
	 */
	public static long getLong(Context context, String key, long defaultValue){
		long lValue = defaultValue;
		try{
		  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		  lValue = preferences.getLong(key, defaultValue);
		}catch(Exception ex){
			//Fall back to the default value
		}	
		
		return lValue;
	}
	
	public static String getString(Context context, String key, String defaultValue){
		String strValue;
		
		try{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			strValue = preferences.getString(key, defaultValue);
		}catch(Exception ex){
			// Set in the catch as well, so the result is always the stored string or defaultValue.
			strValue = defaultValue;
		}	
		
		return strValue;
	}
	
	/**
	 * apply() returns nothing, so a failed disk write is not reported to the caller.
	 */
	public static void putBoolean(Context context, String key, boolean value){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.apply();	
	}
	
	public static void putInt(Context context, String key, int value){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);			
		editor.apply();

	}
	
	public static void putLong(Context context, String key, long value){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);			
		editor.apply();

	}
	
	public static void putString(Context context, String key, String value){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);			
		editor.apply();

	}
	
	//Save the last play source
	public static void setLastPlaySource(Context context, MediaType type, String src, int index, int position){
		// Both keys go through one editor, so a single apply stores the type and the source
		// together.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();	
		
		// Stored as the type's name string, so it is read back with getString.
		String typeStr = type.typeName();			
		editor.putString(context.getString(R.string.pref_key_player_lastplaysourcetype), typeStr);	
		
     	// The stored source is what URLParser builds from the given source, index and position,
     	// not the raw string.
     	src = URLParser.getFileNameWithExtensionPosition(src, index, position, null);
		
		editor.putString(context.getString(R.string.pref_key_player_lastplaysource), src);

		editor.apply();
	}
	
	/**
	 * SharedPreferences keeps registered listeners only through weak references, so the caller
	 * must hold its own reference for callbacks to keep arriving.
	 */
	public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener){
		SharedPreferences preferences = 
				android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Must get the listener object that was registered; a different instance removes nothing.
	 */
	public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener){
		SharedPreferences preferences = 
				android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
