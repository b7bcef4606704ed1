/*
 * Wraps one private SharedPreferences file. Its typed getters return the default when the stored
 * value has a different type, and one setter picks the put method from the value's runtime type.
 * Every accessor is synchronized on the instance. Writes use apply(), so a write is visible in
 * memory at once and reaches disk asynchronously.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class PrefsStore {

    private final SharedPreferences prefs;

    public PrefsStore(@NonNull Context context, @NonNull String prefsName) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    synchronized boolean getBoolean(@NonNull String key, boolean defVal) {
        try {
            return prefs.getBoolean(key, defVal);
        }
        catch (ClassCastException e) {
            return defVal;
        }
    }

    /**
     * A stored long is read as int with a narrowing cast that keeps only the low 32 bits. For
     * example, 4294967297L comes back as 1.
     */
    public synchronized int getInt(@NonNull String key, int defVal) {
        try {
            return prefs.getInt(key, defVal);
        }
        catch (ClassCastException e) {
            try {
                return (int) prefs.getLong(key, defVal);
            }
            catch (ClassCastException e2) {
                return defVal;
            }
        }
    }

    /**
     * When the key holds an int, that int is read and widened to long.
     */
    synchronized long getLong(@NonNull String key, long defVal) {
        try {
            return prefs.getLong(key, defVal);
        }
        catch (ClassCastException e) {
            try {
                return prefs.getInt(key, (int) defVal);
            }
            catch (ClassCastException e2) {
                return defVal;
            }
        }
    }

    public synchronized String getString(@NonNull String key, String defVal) {
        try {
            return prefs.getString(key, defVal);
        }
        catch (ClassCastException e) {
            return defVal;
        }
    }

    /**
     * A null value removes the key. Only Boolean, Integer, String and Long are stored; any other
     * type, such as Float, throws before anything is applied.
     */
    public synchronized void setValue(@NonNull String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        }
        else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }
        else if (value instanceof String) {
            editor.putString(key, value.toString());
        }
        else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        else {
            throw new RuntimeException(String.format("setValue(\"%s\", %s) not implemented", key, value.getClass().getName()));
        }
        editor.apply();
    }

}
