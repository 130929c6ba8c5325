package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Saves the list of known drives as JSON in the "device_list" preferences file. Only the fields
 * that identify a drive are written; connection, session and lock state start fresh on every load.
 */
public class SharedPrefsUtils {

    private static final String TAG = "SharedPrefsUtils";
    private static final String PREFS_NAME = "device_list";
    private static final String VERSION_SUFFIX = "_versionCode";

    /**
     * DeviceData fields that are written. The rest (BluetoothDevice, GATT characteristics,
     * CPPUtils, session keys, counters) belong to one connection and cannot be serialized.
     */
    private static final Set<String> SAVED_FIELDS = new HashSet<>(Arrays.asList(
            "deviceName", "deviceAddress", "serialNumber", "deviceId", "driveType",
            "isSedDrive", "isConsumerDrive", "isBlePairingSuccess", "packageDescription"));

    private static final Gson GSON = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getDeclaringClass() == DeviceData.class && !SAVED_FIELDS.contains(f.getName());
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    private static final Type LIST_TYPE = new TypeToken<CopyOnWriteArrayList<DeviceData>>() {
    }.getType();

    /**
     * Returns the saved drives, or an empty list when nothing (or nothing readable) is saved.
     * Every drive comes back marked disconnected, since none of its connection is restored.
     * versionCode is kept beside the list as a tag of the app version that last read it; the
     * stored format is the same for every version, so it is not used to convert anything.
     */
    public static CopyOnWriteArrayList<DeviceData> getArraylistDevicePreference(Context context, String key, int versionCode) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref.getInt(key + VERSION_SUFFIX, -1) != versionCode) {
            pref.edit().putInt(key + VERSION_SUFFIX, versionCode).apply();
        }

        CopyOnWriteArrayList<DeviceData> list = null;
        String json = pref.getString(key, null);
        if (json != null) {
            try {
                list = GSON.fromJson(json, LIST_TYPE);
            } catch (JsonParseException e) {
                AppLog.e(TAG, "Saved device list unreadable: " + e.getMessage());
            }
        }
        if (list == null) {
            return new CopyOnWriteArrayList<>();
        }
        for (DeviceData deviceData : list) {
            deviceData.setLockStatus(R.string.Status_Disconnected);
        }
        return list;
    }

    /**
     * Replaces the saved list under key with the given drives. The next read sees it at once; the
     * disk write happens later.
     */
    public static void setArraylistDevicePreference(Context context, String key, CopyOnWriteArrayList<DeviceData> list) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        pref.edit().putString(key, GSON.toJson(list, LIST_TYPE)).apply();
    }
}
