/*
 * Keeps typed values in one private SharedPreferences file and appends "_" plus the current device
 * address to every key, so one file holds separate values per device. For example, "read_only"
 * under address "X1" becomes "read_only_X1". Strings go through AppConstants on the way in and
 * out, other types are stored directly, and every write is committed asynchronously with apply().
 */
package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.content.SharedPreferences;

import javax.crypto.IllegalBlockSizeException;

public class SharedPreferenceManager {

  private SharedPreferences sharedPreferences;
  private String fileName;
  private String deviceAddress;

  SharedPreferenceManager(Context context, String fileName) {
    this.deviceAddress = "_" + deviceAddress;
    this.fileName = fileName;
    sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
  }

  // Every key is suffixed with "_" + the device address so each device has its own settings.
  void setDeviceAddress(String deviceAddress) {
    this.deviceAddress = "_" + deviceAddress;
  }

  protected void setStringData(String key, String value) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    // Null and empty values are stored without encoding. On Android, putString with a null value
    // removes the key instead of storing anything.
    if (value == null || value.equals("")) {
      editor.putString(key + deviceAddress, value);
    } else {
      editor.putString(key + deviceAddress, AppConstants.encryptString(value));
    }
    editor.apply();
  }

  String getStringData(String key) {
    try {
      // A missing key yields the empty default string, and that string is what gets passed to
      // decryptString.
      return AppConstants.decryptString(sharedPreferences.getString(key + deviceAddress, ""));
    } catch (IllegalBlockSizeException e) {
      e.printStackTrace();
      // The stored value is not encrypted: return it as is and store it again encrypted.
      String value = sharedPreferences.getString(key + deviceAddress, "");
      // The rewrite passes the raw value back to setStringData, which encodes it unless it is
      // empty, before the raw value is returned.
      setStringData(key, sharedPreferences.getString(key + deviceAddress, ""));
      return value;
    }
  }

  void setIntegerData(String key, int value) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putInt(key + deviceAddress, value);
    editor.apply();
  }

  /**
   * Absent keys read as 0, so use getIntegerByDefaultValue when 0 is a meaningful stored value.
   */
  int getIntegerData(String key) {
    return sharedPreferences.getInt(key + deviceAddress, 0);
  }

  int getIntegerByDefaultValue(String key, int value) {
    return sharedPreferences.getInt(key + deviceAddress, value);
  }

  void setBooleanData(String key, boolean value) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(key + deviceAddress, value);
    editor.apply();
  }

  boolean getBooleanData(String key) {
    return sharedPreferences.getBoolean(key + deviceAddress, false);
  }

  /**
   * Removes the key only under the current device address. The same key for other addresses is
   * untouched.
   */
  void clearItem(String key) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.remove(key + deviceAddress);
    editor.apply();
  }

  /**
   * Clears every key for every device address in this file, not only the current one.
   */
  public void deleteAllDevices() {
    sharedPreferences.edit().clear().apply();
  }
}
