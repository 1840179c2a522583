package com.dalbefen.nxplayer.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalbefen.nxplayer.R;

/**
 * Static access to the default SharedPreferences.
 */
public class PreferencesHandler {
	/**
	 * Any exception, such as a key stored under another type, returns the default instead of
	 * propagating.
	 */
	public static boolean getBoolean(Context context, String key, boolean deafultValue){
		boolean bValue = deafultValue;
		try{
		  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		  bValue = preferences.getBoolean(key, deafultValue);
		}catch(Exception ex){
			//Fall back to the default value
		}	
		
		return bValue;
	}
	
	public static int getInt(Context context, String key, int deafultValue){
		int iValue = deafultValue;
		try{
		  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		  iValue = preferences.getInt(key, deafultValue);
		}catch(Exception ex){
			//Fall back to the default value
		}	
				
		return iValue;
	}
	
	public static long getLong(Context context, String key, long deafultValue){
		long lValue = deafultValue;
		try{
		  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		  lValue = preferences.getLong(key, deafultValue);
		}catch(Exception ex){
			//Fall back to the default value
		}	
		
		return lValue;
	}
	
	/**
	 * A stored null or a missing key also yields the default.
	 */
	public static String getString(Context context, String key, String deafultValue){
		String strValue;
		
		try{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			strValue = preferences.getString(key, deafultValue);
		}catch(Exception ex){
			strValue = deafultValue;
		}	
		
		return strValue;
	}
	
	/**
	 * apply() makes the value visible to getters at once and writes to disk in the background.
	 * Write failures are not reported.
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
	public static void setLastPlaySource(Context context, MediaType type, String src, int position, int offset){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();	
		
		String typeStr = type.typeName();			
		editor.putString(context.getString(R.string.pref_key_player_lastplaysourcetype), typeStr);	
		
     	src = URLParser.getFileNameWithExtensionPosition(src, position, offset, null);
		
		editor.putString(context.getString(R.string.pref_key_player_lastplaysource), src);

		editor.apply();
	}
	
	/**
	 * SharedPreferences holds listeners weakly, so the caller must keep its own reference or
	 * callbacks can stop.
	 */
	public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener){
		SharedPreferences preferences = 
				android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener){
		SharedPreferences preferences = 
				android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
