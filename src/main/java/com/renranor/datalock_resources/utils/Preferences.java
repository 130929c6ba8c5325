/*
 * Stores the app's settings in one private SharedPreferences file and offers typed setters and
 * getters, each of which opens that file again on every call. Non-empty strings written through
 * setValue(String), setBaseUrl, setSsoUrl and the two passwords in setServerValues pass through
 * AppConstants.encryptString. getString, getBaseURL and getSsoURL decrypt on read. If decryption
 * throws IllegalBlockSizeException, the stored text is returned as is and written back through
 * setValue. Per-device settings live under a prefix constant joined to a device identifier, and
 * DeleteAllServerValues removes them by substring match. Every write except clearItem commits
 * synchronously.
 */
package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;
import java.util.Set;

import javax.crypto.IllegalBlockSizeException;

public class Preferences {

    /**
     * Name of the single SharedPreferences file every method here opens, so all keys below share
     * one namespace and must not collide.
     */
    private final static String APPLICATION = "DataLock";
    public static final String FROM_CUSTOM_URL = "FROM_CUSTOM_URL";
    public static final String FROM_REMOTE_CONFIG = "FROM_REMOTE_CONFIG";
    public static final String FROM_LOGIN = "FROM_LOGIN";

    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    public static final String REMOTE_RESTART_URL = "REMOTE_RESTART_URL";
    public static final String REMOTE_LOCK_URL = "REMOTE_LOCK_URL";
    public static final String REMOTE_UNLOCK_URL = "REMOTE_UNLOCK_URL";
    public static final String REMOTE_CONTROL_PASS = "REMOTE_CONTROL_PASS";
    public static final String OFFLINE_UNLOCK_COUNTER = "OFFLINE_UNLOCK_COUNTER";
    public static final String BASE_DOMAIN_URL = "BASE_DOMAIN_URL";
    public static final String CUSTOM_BASE_DOMAIN_URL = "CUSTOM_BASE_DOMAIN_URL";
    public static final String BASE_DOMAIN_URL_SSO = "BASE_DOMAIN_URL_SSO";
    public static final String CUSTOM_BASE_DOMAIN_URL_SSO = "CUSTOM_BASE_DOMAIN_URL_SSO";
    public static final String BASE_URL = "BASE_URL";
    public static final String SSO_URL = "SSO_URL";
    public static final String WEB_URL = "WEB_URL";
    public static final String IDENTIFIER_DATALOCK_BT = "com.datalockbt.renranor";
    public static final String IDENTIFIER_DATALOCK_LITE = "com.renranor.datalock_lite";
    /**
     * Constants ending in an underscore are prefixes that callers join to a device identifier,
     * e.g. BOOL_ALLOW_UNLOCK + "X1" gives the key "BOOL_ALLOW_UNLOCK_X1"; constants without the
     * underscore are joined to the identifier directly.
     */
    public static final String BOOL_IS_SERVER_CALLED_ON_DISCOVERED = "BOOL_IS_SERVER_CALLED_ON_DISCOVERED_";

    public static final String BOOL_ADMIN_UNLOCK_REQUIRED = "BOOL_ADMIN_UNLOCK_REQUIRED_";
    public static final String BOOL_GENERATE_RECOVERY_PIN = "BOOL_GENERATE_RECOVERY_PIN_";
    public static final String BOOL_GENERATE_ADMIN_PASSWORD = "BOOL_GENERATE_ADMIN_PASSWORD";
    public static final String BOOL_GENERATE_SELF_DESTRUCT_PIN = "BOOL_GENERATE_SELF_DESTRUCT_PIN";
    public static final String BOOL_ALLOW_UNLOCK = "BOOL_ALLOW_UNLOCK_";
    public static final String BOOL_DRIVE_RESET_REQUIRED = "BOOL_DRIVE_RESET_REQUIRED_";
    public static final String BOOL_Is_Delete_User_Data = "BOOL_Is_Delete_User_Data_";
    public static final String BOOL_OFFLINE_MODE = "BOOL_OFFLINE_MODE_";
    public static final String STR_DRIVE_USER_PASSWORD = "STR_DRIVE_USER_PASSWORD_";
    public static final String STR_DRIVE_ADMIN_PASSWORD = "STR_DRIVE_ADMIN_PASSWORD_";
    public static final String COMMAND_SED_PASS = "COMMAND_SED_PASS";

    /**
     * Private keys, read and written only by setPhoneLocation and getPhoneLocation.
     */
    private static final String STR_LAT ="STR_LAT";
    private static final String STR_LNG ="STR_LNG";

    public static final String BOOL_PROXIMITY_AUTOLOCK_ = "BOOL_PROXIMITY_AUTOLOCK_";
    public static final String STR_USERNAME = "STR_USERNAME";
    public static final String STR_PASSWORD = "STR_PASSWORD";
    public static final String STR_IDENTIFIER = "STR_IDENTIFIER";
    public static final String STR_COUNTRYCOCDE = "STR_COUNTRYCOCDE";
    public static final String STR_TOUCH_ID_ = "STR_TOUCH_ID_";
    public static final String STR_REMEMBER_ = "STR_REMEMBER_";
    public static final String STR_ONEPHONEKEY_OLD_ = "STR_ONEPHONEKEY_OLD_";
    public static final String STR_ONEPHONEKEY_NEW_ = "STR_ONEPHONEKEY_NEW_";
    public static final String STR_STATIC_IP = "STR_STATIC_IP";

    public static final String COMMAND_UNLOCK_PASS = "COMMAND_UNLOCK_PASS";
    public static final String COMMAND_CREATE_PASS = "COMMAND_UNLOCK_PASS";

    /**
     * Writes seven booleans and two encrypted passwords for one device, each under prefix +
     * identifier, through a single editor so one commit stores them together.
     */
    public static void setServerValues(Context mContext, String identifier, boolean admin_unlockrequired , boolean generaterecoverypin, boolean autodestruct, boolean allowunlock, boolean drivereset, boolean isDeleteUserData,boolean offlinemode, String GeneratedadminPassword, String GeneratedPassword) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(BOOL_ADMIN_UNLOCK_REQUIRED + identifier,admin_unlockrequired);
        editor.putBoolean(BOOL_GENERATE_RECOVERY_PIN + identifier, generaterecoverypin);
        editor.putBoolean(BOOL_GENERATE_SELF_DESTRUCT_PIN + identifier , autodestruct);
        editor.putBoolean(BOOL_ALLOW_UNLOCK + identifier , allowunlock);
        editor.putBoolean(BOOL_DRIVE_RESET_REQUIRED + identifier, drivereset);
        editor.putBoolean(BOOL_Is_Delete_User_Data + identifier, isDeleteUserData);
        editor.putBoolean(BOOL_OFFLINE_MODE + identifier, offlinemode);
        editor.putString(STR_DRIVE_ADMIN_PASSWORD + identifier, AppConstants.encryptString(GeneratedadminPassword));
        editor.putString(STR_DRIVE_USER_PASSWORD + identifier, AppConstants.encryptString(GeneratedPassword));
        editor.commit();
    }

    /**
     * Removes a key when it contains any of the listed prefixes anywhere in it, not only at its
     * start. Keys written by setServerValues for the recovery PIN, self-destruct PIN and
     * delete-user-data flags are not matched and remain.
     */
    public static void DeleteAllServerValues(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();

        // getAll returns a snapshot, and the removals only take effect at commit, so the loop
        // never walks a map that it is changing.
        Map<String, ?> map = pref.getAll();
        for (Map.Entry<String,?> entry : map.entrySet()) {
            AppLog.d("map values", entry.getKey());
            if(entry.getKey().contains(BOOL_IS_SERVER_CALLED_ON_DISCOVERED) || entry.getKey().contains(BOOL_ADMIN_UNLOCK_REQUIRED)
                    || entry.getKey().contains(BOOL_ALLOW_UNLOCK) || entry.getKey().contains(BOOL_DRIVE_RESET_REQUIRED) || entry.getKey().contains(BOOL_OFFLINE_MODE)
                    || entry.getKey().contains(STR_DRIVE_ADMIN_PASSWORD) || entry.getKey().contains(STR_DRIVE_USER_PASSWORD)){
                    editor.remove(entry.getKey());
                AppLog.e("Pref Entry Deleted", entry.getKey());

            }
        }
        editor.commit();
    }

    /**
     * A null context returns without storing anything. Doubles are narrowed to float, which keeps
     * about seven significant digits, so 51.5073509 is stored as roughly 51.50735.
     */
    public static void setPhoneLocation(Context mContext, double lat, double lng) {
        if(mContext == null) return;
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putFloat(STR_LAT, (float)lat);
        editor.putFloat(STR_LNG, (float)lng);
        editor.commit();
    }

    /**
     * When no location was ever stored, both floats fall back to -1 and the result is (-1, -1).
     * Unlike the setter, this method has no null-context check.
     */
    public static LatLng getPhoneLocation(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        return new LatLng(pref.getFloat(STR_LAT, -1), pref.getFloat(STR_LNG, -1));
    }


    /**
     * Only non-empty text is encrypted. Null or "" is written unencrypted, and for null
     * SharedPreferences treats putString as removing the key.
     */
    public static void setValue(Context mContext, String name, String value) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();

        if((value !=null) && !value.equals(""))
            editor.putString(name,  AppConstants.encryptString(value));
        else
            editor.putString(name,  value);
        editor.commit();
    }

    /**
     * A missing key reads as "" and is passed to decryptString like any stored value.
     */
    public static String getString(Context mContext, String name) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        try {
            return AppConstants.decryptString(pref.getString(name, ""));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            // Stored value could not be decrypted: return it as is and store it again
            String output= pref.getString(name,"");
            // Re-saving through setValue encrypts a non-empty plain value, so the next read of
            // this key can decrypt it.
            setValue(mContext,name,output);
            return output;
        }
    }


    /**
     * The int, float, boolean, long and Set overloads store values unencrypted. Java picks the
     * overload from the argument's static type, and only a String goes through encryption.
     */
    public static void setValue(Context mContext, String name, int value) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public static void setValue(Context mContext, String name, float value) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putFloat(name, value);
        editor.commit();
    }

    public static void setValue(Context mContext, String name, boolean value) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * apply() writes to disk asynchronously, unlike the commit() used elsewhere; reads made right
     * after it still see the key as removed in memory.
     */
    public static void clearItem(Context mContext, String name) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.remove(name);
        editor.apply();
    }

    /**
     * Returns false for a key that was never set.
     */
    public static boolean getBoolean(Context mContext, String name) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        return pref.getBoolean(name, false);
    }

    public static void setValue(Context mContext, String name, long value) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    /**
     * The set is stored unencrypted, and getString cannot read it back.
     */
    public static void setValue(Context mContext, String name, Set<String> valueSet) {

        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();

        editor.putStringSet(name, valueSet);

        editor.commit();
    }

    /**
     * Same decrypt-or-rewrite pattern as getString, fixed to the BASE_URL key.
     */
    public static String getBaseURL(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);

        try {
            return AppConstants.decryptString(pref.getString(BASE_URL, ""));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            String output= pref.getString(BASE_URL, "");
            setValue(mContext,BASE_URL,output);
            return output;
        }
    }

    /**
     * Same decrypt-or-rewrite pattern as getString, fixed to the SSO_URL key.
     */
    public static String getSsoURL(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        try {
            return AppConstants.decryptString(pref.getString(SSO_URL, ""));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            String output= pref.getString(SSO_URL, "");
            setValue(mContext,SSO_URL,output);
            return output;
        }
    }

    /**
     * A null or empty argument falls back to the R.string.BASE_URL resource, read through
     * DataLockApplication.getContext() rather than mContext. The stored value is encrypted in both
     * branches, so BASE_URL always holds ciphertext after this call.
     */
    public static void setBaseUrl(Context mContext , String baseurl) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();

        if((baseurl !=null) && !baseurl.equals(""))
        editor.putString(BASE_URL, AppConstants.encryptString(baseurl));
        else
            editor.putString(BASE_URL, AppConstants.encryptString(DataLockApplication.getContext().getResources().getString(R.string.BASE_URL)));

        editor.commit();
    }
    /**
     * Mirrors setBaseUrl for SSO_URL, falling back to the R.string.SSO_URL resource when ssoUrl is
     * null or empty.
     */
    public static void setSsoUrl(Context mContext , String ssoUrl) {
        SharedPreferences pref = mContext.getSharedPreferences(APPLICATION, Context.MODE_PRIVATE);
        Editor editor = pref.edit();

        if((ssoUrl !=null) && !ssoUrl.equals(""))
            editor.putString(SSO_URL,AppConstants.encryptString(ssoUrl));
        else
            editor.putString(SSO_URL,AppConstants.encryptString( DataLockApplication.getContext().getResources().getString(R.string.SSO_URL)));
        editor.commit();
    }
}
