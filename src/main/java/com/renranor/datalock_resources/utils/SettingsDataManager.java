/*
 * Stores each connected device's settings in the "settings_data" preferences file as get/set
 * pairs, each tied to one key constant and routed through SharedPreferenceManager. getInstance
 * hands out one shared manager and resets its device address on every call, so later reads and
 * writes use that address's keys until the next call. Strings pass through the parent's
 * AppConstants encode and decode step, while booleans and ints are stored directly and read back
 * as false or 0 when absent. Removal comes at three widths: deleteDevice and
 * deleteDevicePreferences remove listed keys for the current address, and clearUserData empties
 * the whole file.
 */
package com.renranor.datalock_resources.utils;

import android.content.Context;

public class SettingsDataManager extends SharedPreferenceManager {

  private final static String QUERY_DEVICE_SERIAL_NUMBER = "device_serial_number";
  private final static String QUERY_DEVICE_ID = "device_id";
  private final static String QUERY_PASSWORD_RECOVERY_STATUS =
      "password_recovery_status";
  private final static String QUERY_REMOTE_WIPE_STATUS =
      "remote_wipe_status";

  public final static String QUERY_RM_ENFORCED = "rm_enforced";
  public static String QUERY_DUO_DRIVE_OPTION = "QUERY_DUO_DRIVE_OPTION";
  private static final String QUERY_REMEMBER_PASSWORD_ENABLED = "remember_password_enabled";
  public static String QUERY_LOCK_OVERRIDE = "QUERY_LOCK_OVERRIDE";
  public static String QUERY_USER_PASSWORD = "user_password";
  public static String QUERY_USER_PASSWORD_CREATED = "is_user_password_created";
  public static final String QUERY_DRIVE_PASSWORD = "QUERY_DRIVE_PASSWORD";
  public static final String QUERY_DEFAULT_ADMIN_PASSWORD = "default_admin_password";

  public static final String QUERY_DRIVE_LOCK_OVERRIDE = "QUERY_DRIVE_LOCK_OVERRIDE";

  public static final String QUERY_PROXIMITY_AUTOLOCK_ = "QUERY_PROXIMITY_AUTOLOCK_";
  public static final String QUERY_PROXIMITY_AUTOLOCK_PROHIBITED_ = "QUERY_PROXIMITY_AUTOLOCK_PROHIBITED_";

  private static final String QUERY_ADMIN_PASSWORD = "admin_password";
  public static String REMOTE_CONTROL = "REMOTE_CONTROL";
  public static String QUERY_PASSWORD = "device_password";
  public static String QUERY_REMEMBER_PASSWORD = "remember_password";
  public static String QUERY_SET_READ_ONLY = "read_only";
  public static String QUERY_READ_ONLY_PROHIBITED = "read_only_prohibited";
  public static String QUERY_REMEMBER_PASSWORD_PROHIBITED = "remember_password_prohibited";
  public static String QUERY_TOUCH_ID_ENABLED = "touch_id_enabled";
  public static String QUERY_INACTIVITY_AUTOLOCK_PROHIBITED = "inactivity_timeout_prohibited";
  public static String QUERY_2FA_ENABLED = "2FA_enabled";
  public static String QUERY_LAST_LOCATION_ENABLED = "last_location_enabled";
  public static String QUERY_CHANGED_NAME = "changed_name";
  /**
   * The single instance handed out by getInstance; it is created on the first call and then
   * reused.
   */
  private static SettingsDataManager settingsDataManager;
  public static String IS_CREATE_PASSWORD_ALLOWED = "IS_CREATE_PASSWORD_ALLOWED";
  public static String BOOL_QUERY_SELF_DESTRUCT_PIN = "BOOL_QUERY_SELF_DESTRUCT_PIN";
  public static String BOOL_QUERY_RECOVERY_PIN = "BOOL_QUERY_RECOVERY_PIN";
  public static String QUERY_SELF_DESTRUCT_PIN = "QUERY_SELF_DESTRUCT_PIN";
  public static String QUERY_RECOVERY_PIN = "QUERY_RECOVERY_PIN";
  public static String QUERY_SET_INACTIVITY_AUTOLOCK = "inactivity_timeout";

  public static String NEED_TO_SET_INACTIVITY_TIMEOUT = "NEED_TO_SET_INACTIVITY_TIMEOUT";
  String dataOfDevice;
  private String QUERY_USERNAME = "query_username";

  /**
   * Opens the "settings_data" file. getInstance sets the device address right after this, but
   * building the object directly leaves the address as the parent constructor sets it.
   */
  public SettingsDataManager(Context context) {
    super(context, "settings_data");
  }

  /**
   * Creates the shared instance once and overwrites its device address on every call, so callers
   * share one target. A call with "X1" followed by one with "X2" makes the first caller's later
   * reads and writes use keys ending in "_X2".
   */
  public static SettingsDataManager getInstance(Context context, String deviceAddress) {
    if (settingsDataManager == null) {
      settingsDataManager = new SettingsDataManager(context);
    }
    settingsDataManager.setDeviceAddress(deviceAddress);
    return settingsDataManager;
  }

  /**
   * A device with no stored timeout reads 0, so it counts as off. Any nonzero stored value,
   * negative ones included, counts as on.
   */
  public boolean isInActivityTimeoutTurnedOn() {
    return getInActivityTimeout() != 0;
  }

  /**
   * Empties the same "settings_data" file the parent uses, removing the keys of every device
   * address, not just the current one. This has the same effect as deleteAllDevices.
   */
  public void clearUserData(Context context) {
    context.getSharedPreferences("settings_data", Context.MODE_PRIVATE).edit().clear().apply();
  }

  /**
   * Falls back to "Datalock Pro" when the stored name reads as null or empty. Each getStringData
   * call decodes the value again, so one call can decode up to three times.
   */
  public String getChangedName() {
    if (getStringData(QUERY_CHANGED_NAME) == null || getStringData(QUERY_CHANGED_NAME).isEmpty())
      return "Datalock Pro";
    else return getStringData(QUERY_CHANGED_NAME);
  }

  public void setChangedName(String changedName) {
    setStringData(QUERY_CHANGED_NAME, changedName);
  }

  /**
   * Removes the listed keys for the current device address only, leaving other addresses alone.
   * Keys not listed stay, such as the device, user and drive passwords, device id, username,
   * changed name, the PIN-enable flags and the step-away-prohibited flag.
   */
  public void deleteDevice() {
    clearItem(QUERY_ADMIN_PASSWORD);
    clearItem(QUERY_PASSWORD_RECOVERY_STATUS);
    clearItem(QUERY_REMOTE_WIPE_STATUS);
    clearItem(QUERY_RM_ENFORCED);
    clearItem(QUERY_SET_INACTIVITY_AUTOLOCK);
    clearItem(QUERY_SET_READ_ONLY);
    clearItem(QUERY_READ_ONLY_PROHIBITED);
    clearItem(QUERY_REMEMBER_PASSWORD);
    clearItem(QUERY_REMEMBER_PASSWORD_PROHIBITED);
    clearItem(QUERY_REMEMBER_PASSWORD_ENABLED);
    clearItem(QUERY_TOUCH_ID_ENABLED);
    clearItem(QUERY_INACTIVITY_AUTOLOCK_PROHIBITED);
    clearItem(QUERY_PROXIMITY_AUTOLOCK_);
    clearItem(QUERY_2FA_ENABLED);
    clearItem(QUERY_LAST_LOCATION_ENABLED);
    clearItem(QUERY_DUO_DRIVE_OPTION);
    clearItem(QUERY_LOCK_OVERRIDE);
    clearItem(QUERY_SELF_DESTRUCT_PIN);
    clearItem(QUERY_RECOVERY_PIN);
    clearItem(REMOTE_CONTROL);
    clearItem(QUERY_DEVICE_SERIAL_NUMBER);
  }

  /**
   * Removes the same keys as deleteDevice, except that the password-recovery status, the
   * remote-control flag and the serial number are kept.
   */
  public void deleteDevicePreferences() {
    clearItem(QUERY_ADMIN_PASSWORD);
    clearItem(QUERY_REMOTE_WIPE_STATUS);
    clearItem(QUERY_RM_ENFORCED);
    clearItem(QUERY_SET_INACTIVITY_AUTOLOCK);
    clearItem(QUERY_SET_READ_ONLY);
    clearItem(QUERY_READ_ONLY_PROHIBITED);
    clearItem(QUERY_REMEMBER_PASSWORD);
    clearItem(QUERY_REMEMBER_PASSWORD_PROHIBITED);
    clearItem(QUERY_REMEMBER_PASSWORD_ENABLED);
    clearItem(QUERY_TOUCH_ID_ENABLED);
    clearItem(QUERY_INACTIVITY_AUTOLOCK_PROHIBITED);
    clearItem(QUERY_PROXIMITY_AUTOLOCK_);
    clearItem(QUERY_2FA_ENABLED);
    clearItem(QUERY_LAST_LOCATION_ENABLED);
    clearItem(QUERY_DUO_DRIVE_OPTION);
    clearItem(QUERY_LOCK_OVERRIDE);
    clearItem(QUERY_SELF_DESTRUCT_PIN);
    clearItem(QUERY_RECOVERY_PIN);
  }

  public void setRemoteControl(boolean enable) {
    setBooleanData(REMOTE_CONTROL, enable);
  }

  public boolean getRemoteControl() {
    return getBooleanData(REMOTE_CONTROL);
  }


  /**
   * The enable flags live under BOOL_ keys, separate from the PIN strings under QUERY_ keys. Both
   * delete methods clear the PIN strings but keep these flags.
   */
  public boolean isSelfDestructPinEnabled() {
    return getBooleanData(BOOL_QUERY_SELF_DESTRUCT_PIN);
  }

  public boolean isRecoveryPinEnabled() {
    return getBooleanData(BOOL_QUERY_RECOVERY_PIN);
  }

  public boolean isCreatePasswordAllowed() {
    return getBooleanData(IS_CREATE_PASSWORD_ALLOWED);
  }

  public void setCreatePasswordAllowed(boolean allowed) {
    setBooleanData(IS_CREATE_PASSWORD_ALLOWED, allowed);
  }

  public void setEnableSelfDestructPin(boolean isEnabled) {
    setBooleanData(BOOL_QUERY_SELF_DESTRUCT_PIN, isEnabled);
  }

  public void setEnableRecoveryPin(boolean isEnabled) {
    setBooleanData(BOOL_QUERY_RECOVERY_PIN, isEnabled);
  }


  public void setNeedToSetInactivityTimeout(boolean isNeedToSet) {
    setBooleanData(NEED_TO_SET_INACTIVITY_TIMEOUT, isNeedToSet);
  }

  public boolean isNeedToSetInactivityTimeout() {
    return getBooleanData(NEED_TO_SET_INACTIVITY_TIMEOUT);
  }

  /**
   * Returns 0 when no timeout is stored for this address. The value is stored and returned as
   * given, with no unit conversion here.
   */
  public int getInActivityTimeout() {
    return getIntegerData(QUERY_SET_INACTIVITY_AUTOLOCK);
  }

  public void setInActivityTimeout(int autolockTime) {
    setIntegerData(QUERY_SET_INACTIVITY_AUTOLOCK, autolockTime);
  }


  /**
   * Both delete methods clear this flag, but they keep the prohibited flag stored beside it.
   */
  public boolean getStepAwayAutoLock() {
    return getBooleanData(QUERY_PROXIMITY_AUTOLOCK_);
  }

  public void setStepAwayAutoLock(boolean stepAwayAutoLock) {
    setBooleanData(QUERY_PROXIMITY_AUTOLOCK_, stepAwayAutoLock);
  }

  public boolean getStepAwayAutoLockProhibited() {
    return getBooleanData(QUERY_PROXIMITY_AUTOLOCK_PROHIBITED_);
  }

  public void setStepAwayAutoLockProhibited(boolean stepAwayAutoLockProhibited) {
    setBooleanData(QUERY_PROXIMITY_AUTOLOCK_PROHIBITED_, stepAwayAutoLockProhibited);
  }

  public void set2FAEnable(boolean is2FAEnable) {
    setBooleanData(QUERY_2FA_ENABLED, is2FAEnable);
  }

  public boolean is2FAEnabled() {
    return getBooleanData(QUERY_2FA_ENABLED);
  }

  public void setLastLocationEnable(boolean isEnable) {
    setBooleanData(QUERY_LAST_LOCATION_ENABLED, isEnable);
  }

  public boolean isLastLocationEnabled() {
    return getBooleanData(QUERY_LAST_LOCATION_ENABLED);
  }

  public void setPasswordRecoveryStatus(boolean isSet) {
    setBooleanData(QUERY_PASSWORD_RECOVERY_STATUS, isSet);
  }

  public boolean getPasswordRecoveryStatus() {
    return getBooleanData(QUERY_PASSWORD_RECOVERY_STATUS);
  }

  public void setRemoteWipeStatus(boolean isSet) {
    setBooleanData(QUERY_REMOTE_WIPE_STATUS, isSet);
  }

  public boolean getRemoteWipeStatus() {
    return getBooleanData(QUERY_REMOTE_WIPE_STATUS);
  }

  /**
   * Non-empty PINs are encoded by the parent before storage. A never-set PIN reads back by passing
   * the empty default string to decryptString.
   */
  public void setSelfDestructPin(String pin) {
    setStringData(QUERY_SELF_DESTRUCT_PIN, pin);
  }

  public String getSelfDestructPin() {
    return getStringData(QUERY_SELF_DESTRUCT_PIN);
  }

  public void setRecoveryPin(String pin) {
    setStringData(QUERY_RECOVERY_PIN, pin);
  }

  public String getRecoveryPin() {
    return getStringData(QUERY_RECOVERY_PIN);
  }

  public boolean getDuoDriveOption() {
    return getBooleanData(QUERY_DUO_DRIVE_OPTION);
  }

  public void setDuoDriveOption(boolean isSet) {
    setBooleanData(QUERY_DUO_DRIVE_OPTION, isSet);
  }

  public boolean getLockOverride() {
    return getBooleanData(QUERY_LOCK_OVERRIDE);
  }

  public void setLockOverride(boolean isOverride) {
    setBooleanData(QUERY_LOCK_OVERRIDE, isOverride);
  }

  /**
   * Stored under admin_password, which both delete methods remove. The default admin password has
   * its own key, which they keep.
   */
  public void setAdminPassword(String adminPassword) {
    setStringData(QUERY_ADMIN_PASSWORD, adminPassword);
  }

  public void setDrivePassword(String password) {
    setStringData(QUERY_DRIVE_PASSWORD, password);
  }

  public String getDrivePassword() {
    return getStringData(QUERY_DRIVE_PASSWORD);
  }


  public String getDefaultAdminPassword() {
    return getStringData(QUERY_DEFAULT_ADMIN_PASSWORD);
  }

  public void setDefaultAdminPassword(String defaultAdminPassword) {
    setStringData(QUERY_DEFAULT_ADMIN_PASSWORD, defaultAdminPassword);
  }

  public String getAdminPassword() {
    return getStringData(QUERY_ADMIN_PASSWORD);
  }

  /**
   * QUERY_USERNAME is an instance field rather than a static constant, but it holds a fixed key,
   * so every call uses the same one.
   */
  public String getUsername() {
    return getStringData(QUERY_USERNAME);
  }

  public void setUsername(String userName) {
    setStringData(QUERY_USERNAME, userName);
  }

  public String getUserPassword() {
    return getStringData(QUERY_USER_PASSWORD);
  }

  public void setUserPassword(String userPassword) {
    setStringData(QUERY_USER_PASSWORD, userPassword);
  }

  public String getDevicePassword() {
    return getStringData(QUERY_PASSWORD);
  }

  public void setDevicePassword(String devicePassword) {
    setStringData(QUERY_PASSWORD, devicePassword);
  }

  public boolean getRmEnforced() {
    return getBooleanData(QUERY_RM_ENFORCED);
  }

  public void setRmEnforced(boolean isEnabled) {
    setBooleanData(QUERY_RM_ENFORCED, isEnabled);
  }

  public boolean isInactivityAutolockProhibited() {
    return getBooleanData(QUERY_INACTIVITY_AUTOLOCK_PROHIBITED);
  }

  public void setInactivityAutolockProhibited(boolean isProhibited) {
    setBooleanData(QUERY_INACTIVITY_AUTOLOCK_PROHIBITED, isProhibited);
  }

  /**
   * Kept under its own key, apart from the read-only setting of getReadOnly.
   */
  public boolean isReadOnlyProhibited() {
    return getBooleanData(QUERY_READ_ONLY_PROHIBITED);
  }

  public void setReadOnlyProhibited(boolean isEnabled) {
    setBooleanData(QUERY_READ_ONLY_PROHIBITED, isEnabled);
  }

  /**
   * Reads QUERY_DRIVE_LOCK_OVERRIDE, a key separate from the one behind getLockOverride. The
   * delete methods clear that other key but not this one.
   */
  public boolean isLockOverrideProhibited() {
    return getBooleanData(QUERY_DRIVE_LOCK_OVERRIDE);
  }

  public void setLockOverrideProhibited(boolean isEnabled) {
    setBooleanData(QUERY_DRIVE_LOCK_OVERRIDE, isEnabled);
  }

  /**
   * Kept under its own key, apart from the remember-password setting of getRememberPassword.
   */
  public boolean isRememberPasswordProhibited() {
    return getBooleanData(QUERY_REMEMBER_PASSWORD_PROHIBITED);
  }

  public void setRememberPasswordProhibited(boolean isEnabled) {
    setBooleanData(QUERY_REMEMBER_PASSWORD_PROHIBITED, isEnabled);
  }

  public boolean getReadOnly() {
    return getBooleanData(QUERY_SET_READ_ONLY);
  }

  public void setReadOnly(boolean isReadOnly) {
    setBooleanData(QUERY_SET_READ_ONLY, isReadOnly);
  }

  public boolean getRememberPassword() {
    return getBooleanData(QUERY_REMEMBER_PASSWORD);
  }

  public void setRememberPassword(boolean isRemember) {
    setBooleanData(QUERY_REMEMBER_PASSWORD, isRemember);
  }

  public String getDeviceSerialNumber() {
    return getStringData(QUERY_DEVICE_SERIAL_NUMBER);
  }

  /**
   * The serial number is written to the log in plain form before the parent encodes it for
   * storage.
   */
  public void setDeviceSerialNumber(String deviceSerialN) {
    AppLog.e("HELLO", "SET PREFERENCE :: " + deviceSerialN);
    setStringData(QUERY_DEVICE_SERIAL_NUMBER, deviceSerialN);
  }

  public String getDeviceId() {
    return getStringData(QUERY_DEVICE_ID);
  }

  public void setDeviceId(String deviceId) {
    setStringData(QUERY_DEVICE_ID, deviceId);
  }

  public boolean isRememberPasswordEnabled() {
    return getBooleanData(QUERY_REMEMBER_PASSWORD_ENABLED);
  }

  public void setRememberPasswordEnabled(boolean isEnabled) {
    setBooleanData(QUERY_REMEMBER_PASSWORD_ENABLED, isEnabled);
  }

  /**
   * Backed by the is_user_password_created key, which neither delete method removes, so the flag
   * outlives deleteDevice.
   */
  public boolean isAdminPasswordAlreadySet() {
    return getBooleanData(QUERY_USER_PASSWORD_CREATED);
  }

  public void setAdminPasswordAlreadySet(boolean isSet) {
    setBooleanData(QUERY_USER_PASSWORD_CREATED, isSet);
  }

  /**
   * The getter and setter both use the touch_id_enabled key. Both delete methods clear it, so it
   * reads false afterwards.
   */
  public boolean getTouchIDProhibited() {
    return getBooleanData(QUERY_TOUCH_ID_ENABLED);
  }

  public void setTouchIDProhibited(boolean touchIDProhibited) {
    setBooleanData(QUERY_TOUCH_ID_ENABLED, touchIDProhibited);
  }
}
