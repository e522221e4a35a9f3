package assistant.android.batman.assistanttouch.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * Process-wide singleton. Every read and write uses the default SharedPreferences of the stored
 * context.
 */
public class PersistentStorage {
	private static String storageName = "MyPersistentStorage";  
	private static Context appContext;
	private String cachedValue = null;
	private String cachedKey = null;

	private static PersistentStorage instance = null;

	/**
	 * Only the first caller's Context is kept. It is held in a static field for the life of the
	 * process, and later arguments are ignored.
	 */
	public static synchronized PersistentStorage getInstance(Context c) {
		if (instance == null) {
			instance = new PersistentStorage();
			appContext = c;
		}
		return instance;
	}

	/**
	 * Reads an integer identified by a string key (with default) from the persistent storage
	 */
	public int getIntFromContext(Context appContext, String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		// A missing key reads as 36.
		return sp.getInt(key, 36);
	}

	/**
	 * Read a string identified by a string key from the persistent device storage.
	 * The value read is cached with its key and returned on later calls for that key.
	 */
	public String getString(String key) {
		// One cached value serves its own key only. A null result is not cached, so reads go back
		// to preferences until one is found.
		if (cachedValue == null || !key.equals(cachedKey)) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
			cachedValue = sp.getString(key, null);
			cachedKey = key;
		}
		return cachedValue;
	}

	/**
	 * Stores an integer identified by a string key under the persistent storage.
	 * This method assumes that the caller gives the application context.
	 */
	public void putIntWithContext(Context appContext, String key, int value) {

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	/**
	 * Stores a float identified by a string key under persistent storage
	 */
	public void putFloat(String key, float value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		editor.putFloat(key, value);
		editor.apply();

	}

	/**
	 * Stores an integer identified by a string key under persistent storage
	 */
	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	/**
	 * Stores a string identified by a string key under persistent storage
	 */
	public void putString(String key, String value) {

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		editor.putString(key, value);
		editor.apply();
		// The cache takes this value with its key, so the next getString of that key returns it.
		cachedValue = value;
		cachedKey = key;
	}

	public void putBoolean(String key, boolean value) {

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		editor.putBoolean(key, value);
		// commit writes synchronously and blocks until the value is stored, unlike the apply calls
		// in the other setters.
		editor.commit();
	}


	public int getInt(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		// A missing key reads as 40.
		return sp.getInt(key, 40);
	}

	public Boolean getBoolean(String key, boolean defaultValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		return sp.getBoolean(key, defaultValue);
	}

	public int getColor(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		return sp.getInt(key, Color.BLACK);
	}

	public float getFloat(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		// A missing key reads as 1.0.
		return sp.getFloat(key, 1);
	}

	public void storeBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
	public float getFloatValue(String key) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		// A missing key reads as 0.5.
		return sp.getFloat(key, .5f);
	}

	public boolean getBooleanOrTrue(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		return sp.getBoolean(key, true);
	}

}
