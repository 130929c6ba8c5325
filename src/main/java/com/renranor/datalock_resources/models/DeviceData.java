/*
 * Holds the serializable per-device state for one Bluetooth-connected drive: its connection
 * handles, handshake strings, counters and many flags, which other code reads and writes through
 * plain accessors. The main logic is in setLockStatusBytes. It stores a raw status reply and at
 * once decodes it through setStatuses into lock, security, inactivity, role and wrong-password
 * fields, overwriting the values those fields held before. The CPPUtils helper and the
 * encrypted-string list are created lazily on first use. The Bluetooth device and GATT
 * characteristic lists are transient, so a deserialized instance has them null until they are set
 * again.
 */
package com.renranor.datalock_resources.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.DriveType;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceData implements Serializable {
    /**
     * Fixed stream version. Changing it makes Java serialization reject instances written under
     * the old value.
     */
    private static final long serialVersionUID = -6624026169865290572L;
    /**
     * Log tag used by the status decoding in setStatuses.
     */
    private static String TAG = "DeviceData";
    public String M2String;
    public String computeSessionKeyC;
    public String computeSessionKeyS;
    public boolean isFormSecureFinish;
    public boolean isSecureQueryPerformed;
    public String secureString;
    /**
     * isUnlocked is written both by setDeviceUnLocked and by the lock bit decoded in setStatuses,
     * which also sets isDeviceLocked to its opposite.
     */
    public boolean isUnlocked = false, isConsumerDrive = false, isConsumerDriveWithPassword = false;
    public boolean isProcessCompleted = false;
    /**
     * encryptionCounter starts at 0, and incrementEncryptionCounter pre-increments it, so the
     * first value handed out is 1. decryptionCounter starts at 1 and only changes through its
     * setter.
     */
    public int encryptionCounter = 0, decryptionCounter = 1, ChunkCounter = 0;
    /**
     * Starts as an empty list. setAM1Chunk replaces the reference with the caller's list rather
     * than copying it.
     */
    public ArrayList<byte[]> AM1Chunk = new ArrayList<>();
    public boolean isStepAway = false, isEncryptionProcessComplete = false;
    public boolean isAdminPassword = false, isAdminUnlock = false, isUserPassword = false;
    public boolean isOperationCompleted = true;
    public boolean isCompleteEncryptionProcess = true, isRemoteResetRequire = false, isProvisionWithreset = false, isFromReConnectTimer = false;
    public boolean isUnlockUsingBiometric = false, isUnlockUsingRememberPassword = false;
    public boolean isSelfDestructPinSet = false;
    public boolean isRecoveryPinSet = false;
    protected boolean shouldUpdateUnlockSuccess = true;
    protected String serialNumber = "";
    String A, AM1, S, B;
    /**
     * isDeviceLocked, isPasswordProtected and isAdmin have no general setter here. isDeviceLocked
     * and isAdmin change through setStatuses, and isDeviceLocked also through setDeviceLocked.
     */
    boolean isDeviceLocked, isPasswordProtected, isDeviceIDFetched, encrypted = false, isAdmin;
    String packageDescription, deviceName = "", deviceAddress = "";
    /**
     * Built on demand by getCppUtils and then cached for the life of this object.
     */
    CPPUtils cppUtils;
    boolean isApiAlreadyHit = false;
    byte appData;
    /**
     * Stays null until the first addEncryptedStringToList call, so getEncryptedStringList can
     * return null.
     */
    ArrayList<String> encryptedStringList;
    /**
     * Holds a string resource id (locked or unlocked text) chosen by setStatuses, not the raw
     * status byte. It is 0 until a status has been decoded or set.
     */
    int lockStatus = 0;
    byte[] lockStatusBytes;
    /**
     * Empty until setDeviceID receives a value of at least 8 characters.
     */
    String deviceId = "";
    boolean rmEnforced = false;
    String FirmwareVersion = "", AutoLockTiming = "", Password = "", LastCharacToBeSet = "";
    boolean isReadOnly = false, isInActivityAutoLocked = false, is1Phone = false, isBlank = false;
    /**
     * Transient: not written by serialization and null after deserialization until
     * setmGattCharacteristics is called.
     */
    transient ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = null;
    /**
     * Defaults to 10 and is replaced from byte 6 of a 7- or 8-byte status reply.
     */
    int wrongPasswordCounter = 10;
    int secureStartResponseCounter = 16;
    boolean LatestCommandExecutedProperly = true;
    /**
     * Transient like the GATT lists. After deserialization only the copied name and address
     * survive.
     */
    transient BluetoothDevice device;
    /**
     * These flags are decoded from byte 2 of the status reply, one character of its binary string
     * each.
     */
    boolean isSecured = false, isAuthenticated = false, isDEKUnwrap = false, isConnected = false, isReKey = false, isSBZ = false, isLongResponse = false;
    boolean isRemoteMgmt = false, isInActivityTimeOut = false, encrypiton = true;
    boolean isNameSetUsingAppendArgument = false, isMixpanelEntryAdded = false;
    boolean isValid;
    boolean isValidForAdmin;
    boolean isAdminAuthenticationRequire = true;
    private boolean isStatusFound = false;
    private String UUID = "";
    boolean isCommandFireFromUnlock = false;
    /**
     * Defaults to true and changes only inside setStatuses, from byte 5 of a 7- or 8-byte reply.
     * There is no setter.
     */
    boolean isUnlockValid = true;
    boolean isLongPassword = false;
    boolean isUnlockWithLongPassword = false;
    boolean isRetry = false;
    private String selfDestuctPin;
    private String recoveryPin;
    boolean isSedDrive = false;
    /**
     * Stored as the enum constant's string form, so comparisons elsewhere must use strings.
     */
    String driveType = DriveType.NORMAL.toString();
    boolean isBlePairingPending = true, isBlePairingSuccess = false;
    boolean showEncryptionLabel = false;
    boolean showSerialNumber = false;
    String encryptionLabelText = "";
    /**
     * Drawable resource id shown for the provision result, defaulting to the success icon.
     */
    int provisionProcessStatusIcon = R.drawable.succeed;
    boolean isChangePasswordLong = false, isAuthenticateWithLongPassword = false;

    public boolean isAuthenticateWithLongPassword() {
        return isAuthenticateWithLongPassword;
    }

    public void setAuthenticateWithLongPassword(boolean authenticateWithLongPassword) {
        isAuthenticateWithLongPassword = authenticateWithLongPassword;
    }

    public boolean isChangePasswordLong() {
        return isChangePasswordLong;
    }

    public void setChangePasswordLong(boolean changePasswordLong) {
        isChangePasswordLong = changePasswordLong;
    }

    public ArrayList<String> getEncryptedStringList() {
        return encryptedStringList;
    }

    /**
     * Creates the list on the first call, so callers may add without checking for null. Duplicates
     * are kept in insertion order.
     */
    public void addEncryptedStringToList(String string) {
        if (encryptedStringList == null) {
            encryptedStringList = new ArrayList<String>();
        }
        encryptedStringList.add(string);
    }

    /**
     * The helper is built with whatever address is stored at the first call and is never rebuilt.
     * Set the device or address before the first call; otherwise the helper is created with the
     * empty default address and keeps it.
     */
    public CPPUtils getCppUtils() {
        if (cppUtils == null) {
            cppUtils = new CPPUtils(getDeviceAddress());
        }
        return cppUtils;
    }

    public void setCppUtils(CPPUtils cppUtils) {
        this.cppUtils = cppUtils;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public void setRetry(boolean retry) {
        isRetry = retry;
    }

    public boolean isSedDrive() {
        return isSedDrive;
    }

    public void setSedDrive(boolean sedDrive) {
        isSedDrive = sedDrive;
    }

    public String getDriveType() {
        return driveType;
    }

    public void setDriveType(String driveType) {
        this.driveType = driveType;
    }

    public boolean isBlePairingPending() {
        return isBlePairingPending;
    }

    public void setBlePairingPending(boolean bluetoothPairingPending) {
        isBlePairingPending = bluetoothPairingPending;
    }

    public boolean isBlePairingSuccess() {
        return isBlePairingSuccess;
    }

    public void setBlePairingSuccess(boolean bluetoothPairingSuccess) {
        isBlePairingSuccess = bluetoothPairingSuccess;
    }

    public boolean isShowEncryptionLabel() {
        return showEncryptionLabel;
    }

    public void setShowEncryptionLabel(boolean showEncryptionLabel) {
        this.showEncryptionLabel = showEncryptionLabel;
    }

    public boolean isShowSerialNumber() {
        return showSerialNumber;
    }

    public void setShowSerialNumber(boolean showSerialNumber) {
        this.showSerialNumber = showSerialNumber;
    }

    public String getEncryptionLabelText() {
        return encryptionLabelText;
    }

    public void setEncryptionLabelText(String encryptionLabelText) {
        this.encryptionLabelText = encryptionLabelText;
    }

    public int getProvisionProcessStatusIcon() {
        return provisionProcessStatusIcon;
    }

    public void setProvisionProcessStatusIcon(int provisionProcessStatusIcon) {
        this.provisionProcessStatusIcon = provisionProcessStatusIcon;
    }


    public boolean isUnlockWithLongPassword() {
        return isUnlockWithLongPassword;
    }

    public void setUnlockWithLongPassword(boolean unlockWithLongPassword) {
        isUnlockWithLongPassword = unlockWithLongPassword;
    }

    public boolean isLongPassword() {
        return isLongPassword;
    }

    public void setLongPassword(boolean longPassword) {
        isLongPassword = longPassword;
    }

    /**
     * Read-only view of the flag decoded in setStatuses.
     */
    public boolean isUnlockValid() {
        return isUnlockValid;
    }


    /**
     * The stored PIN is independent of isSelfDestructPinSet. Setting one does not update the
     * other.
     */
    public String getSelfDestructPin() {
        return selfDestuctPin;
    }

    public void setSelfDestructPin(String pin) {
        this.selfDestuctPin = pin;
    }

    public String getRecoveryPin() {
        return recoveryPin;
    }

    public void setRecoveryPin(String recoveryPin) {
        this.recoveryPin = recoveryPin;
    }

    public boolean isCommandFiredFromUnlock() {
        return isCommandFireFromUnlock;
    }

    public void setCommandFiredFromUnlock(boolean commandFireFromUnlock) {
        isCommandFireFromUnlock = commandFireFromUnlock;
    }

    public boolean isProcessCompleted() {
        return isProcessCompleted;
    }

    public void setProcessCompleted(boolean processCompleted) {
        isProcessCompleted = processCompleted;
    }

    public boolean isAdminAuthenticationRequire() {
        return isAdminAuthenticationRequire;
    }

    public void setAdminAuthenticationRequire(boolean adminAuthenticationRequire) {
        isAdminAuthenticationRequire = adminAuthenticationRequire;
    }

    public boolean isMixpanelEntryAdded() {
        return isMixpanelEntryAdded;
    }

    public void setMixpanelEntryAdded(boolean mixpanelEntryAdded) {
        isMixpanelEntryAdded = mixpanelEntryAdded;
    }

    public boolean isNameSetUsingAppendArgument() {
        return isNameSetUsingAppendArgument;
    }

    public void setNameSetUsingAppendArgument(boolean nameSetUsingAppendArgument) {
        isNameSetUsingAppendArgument = nameSetUsingAppendArgument;
    }


    public boolean isSelfDestructPinSet() {
        return isSelfDestructPinSet;
    }

    public void setSelfDestructPinSet(boolean selfDestructPinSet) {
        isSelfDestructPinSet = selfDestructPinSet;
    }

    public boolean isRecoveryPinSet() {
        return isRecoveryPinSet;
    }

    public void setRecoveryPinSet(boolean recoveryPinSet) {
        isRecoveryPinSet = recoveryPinSet;
    }

    public boolean isUnlockUsingRememberPassword() {
        return isUnlockUsingRememberPassword;
    }

    public void setUnlockUsingRememberPassword(boolean unlockUsingRememberPassword) {
        isUnlockUsingRememberPassword = unlockUsingRememberPassword;
    }

    public boolean isUnlockUsingBiometric() {
        return isUnlockUsingBiometric;
    }

    public void setUnlockUsingBiometric(boolean unlockUsingBiometric) {
        isUnlockUsingBiometric = unlockUsingBiometric;
    }

    public boolean isFromReConnectTimer() {
        return isFromReConnectTimer;
    }

    public void setFromReConnectTimer(boolean fromReConnectTimer) {
        isFromReConnectTimer = fromReConnectTimer;
    }

    public boolean isProvisionWithreset() {
        return isProvisionWithreset;
    }

    public void setProvisionWithreset(boolean provisionWithreset) {
        isProvisionWithreset = provisionWithreset;
    }

    public boolean isRemoteResetRequire() {
        return isRemoteResetRequire;
    }

    public void setRemoteResetRequire(boolean remoteResetRequire) {
        isRemoteResetRequire = remoteResetRequire;
    }

    public boolean isCompleteEncryptionProcess() {
        return isCompleteEncryptionProcess;
    }

    public void setCompleteEncryptionProcess(boolean completeEncryptionProcess) {
        isCompleteEncryptionProcess = completeEncryptionProcess;
    }

    public boolean isOperationCompleted() {
        return isOperationCompleted;
    }

    public void setOperationCompleted(boolean operationCompleted) {
        isOperationCompleted = operationCompleted;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isAdminPassword() {
        return isAdminPassword;
    }

    public void setAdminPassword(boolean adminPassword) {
        isAdminPassword = adminPassword;
    }

    public boolean isAdminUnlock() {
        return isAdminUnlock;
    }

    public void setAdminUnlock(boolean adminUnlock) {
        isAdminUnlock = adminUnlock;
    }

    public boolean isUserPassword() {
        return isUserPassword;
    }

    public void setUserPassword(boolean userPassword) {
        isUserPassword = userPassword;
    }

    public boolean isConsumerDrive() {
        return isConsumerDrive;
    }

    public void setConsumerDrive(boolean consumerDrive) {
        isConsumerDrive = consumerDrive;
    }

    public boolean isConsumerDriveWithPassword() {
        return isConsumerDriveWithPassword;
    }

    public void setConsumerDriveWithPassword(boolean consumerDriveWithPassword) {
        isConsumerDriveWithPassword = consumerDriveWithPassword;
    }

    public boolean isEncryptionProcessComplete() {
        return isEncryptionProcessComplete;
    }

    public void setEncryptionProcessComplete(boolean encryptionProcessComplete) {
        isEncryptionProcessComplete = encryptionProcessComplete;
    }

    public boolean isStepAway() {
        return isStepAway;
    }

    public void setStepAway(boolean stepAway) {
        isStepAway = stepAway;
    }

    /**
     * isAdmin is set only by the role decoding in setStatuses, so it stays false until a reply
     * starting with 0x15 has been decoded.
     */
    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isEncrypiton() {
        return encrypiton;
    }

    public void setEncrypiton(boolean encrypiton) {
        this.encrypiton = encrypiton;
    }

    public String getA() {
        return A;
    }

    public void setA(String a) {
        this.A = a;
    }

    public byte getAppData() {
        return appData;
    }

    public void setAppData(byte appData) {
        this.appData = appData;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getAM1() {
        return AM1;
    }

    public void setAM1(String aM1) {
        this.AM1 = aM1;
    }

    /**
     * Returns the live list, so changes made by the caller are seen by this object.
     */
    public ArrayList<byte[]> getAM1Chunk() {
        return AM1Chunk;
    }

    public void setAM1Chunk(ArrayList<byte[]> aM1Chunks) {
        AM1Chunk = aM1Chunks;
    }

    public String getAutoLockTiming() {
        return AutoLockTiming;
    }

    public void setAutoLockTiming(String autoLockTiming) {
        AutoLockTiming = autoLockTiming;
    }

    public String getB() {
        return B;
    }

    public void setB(String b) {
        B = b;
    }

    public int getChunkCounter() {
        return ChunkCounter;
    }

    public void setChunkCounter(int chunkCounter) {
        ChunkCounter = chunkCounter;
    }

    public String getComputeSessionKeyC() {
        return computeSessionKeyC;
    }

    public void setComputeSessionKeyC(String computeSessionKeyC) {
        this.computeSessionKeyC = computeSessionKeyC;
    }

    public String getComputeSessionKeyS() {
        return computeSessionKeyS;
    }

    public void setComputeSessionKeyS(String computeSessionKeyS) {
        this.computeSessionKeyS = computeSessionKeyS;
    }

    /**
     * Returns the decryption counter unchanged. Reading it logs the current encryption counter as
     * a side effect.
     */
    public int getDecryptionCounter() {
        AppLog.i("counter Encryption", "increment : " + encryptionCounter);
        return decryptionCounter;
    }

    public void setDecryptionCounter(int decryptionCounter) {
        this.decryptionCounter = decryptionCounter;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * A non-null device also overwrites the stored name and address. Passing null clears only the
     * device reference and leaves the previous name and address in place.
     */
    public void setDevice(BluetoothDevice device) {
        this.device = device;
        if (device != null) {
            setDeviceName(device.getName());
            setDeviceAddress(device.getAddress());
        }
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceID() {
        return deviceId;
    }

    /**
     * Values shorter than 8 characters are ignored silently. For example, "1234567" leaves the old
     * ID, while "12345678" replaces it. A null argument throws NullPointerException from length().
     */
    public void setDeviceID(String deviceId) {
        if (deviceId.length() >= 8) this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * The context and address parameters are not used. The value comes straight from the in-memory
     * field.
     */
    public int getEncryptionCounter(Context context, String deviceAddress) {
        return encryptionCounter;
    }

    /**
     * The context and address are ignored here too. The counter is only stored in this object and
     * logged.
     */
    public void setEncryptionCounter(int encrypCounter, Context context, String deviceAddress) {
        this.encryptionCounter = encrypCounter;
        AppLog.i("counter", "set : " + encryptionCounter);
    }

    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        FirmwareVersion = firmwareVersion;
    }

    public String getLastCharacToBeSet() {
        return LastCharacToBeSet;
    }

    public void setLastCharacToBeSet(String lastCharacToBeSet) {
        LastCharacToBeSet = lastCharacToBeSet;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public byte[] getLockStatusBytes() {
        return lockStatusBytes;
    }

    /**
     * Status bytes must be supplied through this setter so that decoding runs. The array is kept
     * by reference, and later changes to it are not re-decoded.
     */
    public void setLockStatusBytes(byte[] lockStatusBytes) {
        this.lockStatusBytes = lockStatusBytes;
        setStatuses();
    }

    public String getM2String() {
        return M2String;
    }

    public void setM2String(String m2String) {
        M2String = m2String;
    }

    public String getPackageDescription() {
        return packageDescription;
    }

    public void setPackageDescription(String packageDescription) {
        this.packageDescription = packageDescription;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getS() {
        return S;
    }

    public void setS(String s) {
        this.S = s;
    }

    public int getSecureStartResponseCounter() {
        return secureStartResponseCounter;
    }

    public void setSecureStartResponseCounter(int secureStartResponseCounter) {
        this.secureStartResponseCounter = secureStartResponseCounter;
    }

    public String getSecureString() {
        return secureString;
    }

    public void setSecureString(String secureString) {
        this.secureString = secureString;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public int getWrongPasswordCounter() {
        return wrongPasswordCounter;
    }

    public void setWrongPasswordCounter(int wrongPasswordCounter) {
        this.wrongPasswordCounter = wrongPasswordCounter;
    }

    public ArrayList<ArrayList<BluetoothGattCharacteristic>> getmGattCharacteristics() {
        return mGattCharacteristics;
    }

    public void setmGattCharacteristics(ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics) {
        this.mGattCharacteristics = mGattCharacteristics;
    }

    /**
     * Pre-increments the field and writes the same value back through the setter. For example, 0
     * becomes 1, and 1 is returned.
     */
    public int incrementEncryptionCounter(Context context, String deviceAddress) {
        setEncryptionCounter(++encryptionCounter, context, deviceAddress);
        AppLog.i("counter Encryption", "increment : " + encryptionCounter);
        return encryptionCounter;
    }

    public boolean is1Phone() {
        return is1Phone;
    }

    public boolean isApiAlreadyHit() {
        return isApiAlreadyHit;
    }

    public void setApiAlreadyHit(boolean isApiAlreadyHit) {
        this.isApiAlreadyHit = isApiAlreadyHit;
    }

    /**
     * Returns the authenticated flag decoded from bit position 1 of status byte 2.
     */
    public boolean isAuthenticationRequired() {
        return isAuthenticated;
    }

    public boolean isBlank() {
        return isBlank;
    }

    public void setBlank(boolean isBlank) {
        this.isBlank = isBlank;
    }

    /**
     * Tracks only what setDeviceIdFetched was told. setDeviceID does not update it.
     */
    public boolean isDeviceIDFetched() {
        return isDeviceIDFetched;
    }

    public boolean isDeviceLocked() {
        return isDeviceLocked;
    }

    /**
     * Changes only isDeviceLocked. isUnlocked is kept opposite to it only by setStatuses or a
     * matching setDeviceUnLocked call.
     */
    public void setDeviceLocked(boolean isDeviceLocked) {
        this.isDeviceLocked = isDeviceLocked;
    }

    public boolean isDeviceUnLocked() {
        return isUnlocked;
    }

    public void setDeviceUnLocked(boolean isUnlocked) {
        this.isUnlocked = isUnlocked;
    }

    public boolean isFormSecureFinish() {
        return isFormSecureFinish;

    }

    public void setFormSecureFinish(boolean formSecureFinish) {
        this.isFormSecureFinish = formSecureFinish;
    }

    public boolean isInActivityAutoLocked() {
        return isInActivityAutoLocked;
    }

    public void setInActivityAutoLocked(boolean isInActivityAutoLocked) {
        this.isInActivityAutoLocked = isInActivityAutoLocked;
    }

    public boolean isLatestCommandExecutedProperly() {
        return LatestCommandExecutedProperly;
    }

    public void setLatestCommandExecutedProperly(boolean latestCommandExecutedProperly) {
        LatestCommandExecutedProperly = latestCommandExecutedProperly;
    }

    /**
     * Decoded from position 7 of status byte 2. There is no setter.
     */
    public boolean isLongResponse() {
        return isLongResponse;
    }

    public boolean isPasswordProtected() {
        return isPasswordProtected;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    /**
     * Decoded from position 7 of status byte 3.
     */
    public boolean isRemoteMgmt() {
        return isRemoteMgmt;
    }

    public boolean isRmEnforced() {
        return rmEnforced;
    }

    public void setRmEnforced(boolean rmEnforced) {
        this.rmEnforced = rmEnforced;
    }

    public boolean isSecureQueryPerformed() {
        return isSecureQueryPerformed;
    }

    public void setSecureQueryPerformed(boolean isSecureQueryPerformed) {
        this.isSecureQueryPerformed = isSecureQueryPerformed;
    }

    /**
     * Decoded from position 0 of status byte 2.
     */
    public boolean isSecured() {
        return isSecured;
    }

    /**
     * True after any non-null status array has been passed in, even before its fields were fully
     * decoded.
     */
    public boolean isStatusFound() {
        return isStatusFound;
    }

    public void setStatusFound(boolean isStatusFound) {
        this.isStatusFound = isStatusFound;
    }

    public boolean isValid() {
        return this.isValid;
    }

    public boolean isValidForAdmin() {
        return isValidForAdmin;
    }

    public void setDeviceIdFetched(boolean isDeviceIDFetched) {
        this.isDeviceIDFetched = isDeviceIDFetched;
    }

    public void setIsValid(boolean value) {
        this.isValid = value;
    }

    public void setIsValidForAdmin(boolean value) {
        this.isValidForAdmin = value;
    }

    public void setShouldUpdateUnlockSuccess(boolean value) {
        shouldUpdateUnlockSuccess = value;
    }

    /**
     * Defaults to true until a caller turns it off.
     */
    public boolean shouldUpdateUnlockSuccess() {
        return shouldUpdateUnlockSuccess;
    }

    /**
     * Decodes the stored reply in fixed steps. First the wrong-password and unlock-valid bytes for
     * 7- or 8-byte replies, then the flag bytes 2 and 3, then the role bytes when byte 0 is 0x15.
     * Fields of a step that does not apply keep their earlier values.
     */
    private void setStatuses() {
        byte[] lockStatus = getLockStatusBytes();
        // A null array only marks the status as not found. Every decoded field keeps its previous
        // value.
        if (lockStatus == null) {
            isStatusFound = false;
            return;
        }
        isStatusFound = true;
        if (lockStatus != null) {
            // The "%02X" then base-16 parse turns the signed byte into 0–255. For example, byte -1
            // formats as "FF" and gives 255, and byte 3 gives 3. Any nonzero byte 5 makes the
            // unlock valid, and 0 makes it invalid.
            if (lockStatus.length == 7) {
                int wrongPasswordCounter = Integer.parseInt(String.format("%02X", lockStatus[6]), 16);
                AppLog.e(TAG, "setStatuses: WRONG COUNT:: " + wrongPasswordCounter);
                isUnlockValid = (Integer.parseInt(String.format("%02X", lockStatus[5]), 16) == 0) ? false : true;
                setWrongPasswordCounter(wrongPasswordCounter);
            }
            if (lockStatus.length == 8) {
                int wrongPasswordCounter = Integer.parseInt(String.format("%02X", lockStatus[6]), 16);
                AppLog.e(TAG, "setStatuses: WRONG COUNT:: " + wrongPasswordCounter);
                isUnlockValid = (Integer.parseInt(String.format("%02X", lockStatus[5]), 16) == 0) ? false : true;
                setWrongPasswordCounter(wrongPasswordCounter);
            }
            // Arrays shorter than 4 bytes throw ArrayIndexOutOfBoundsException at this index or at
            // lockStatus[3]. Each of the 8 characters is read as one flag. If the string is not
            // exactly 8 characters, these flags are left untouched.
            String byte2 = AppConstants.byteToBinary(lockStatus[2]);
            if (byte2.length() == 8) {
                isSecured = (byte2.charAt(0) == '1');
                isAuthenticated = (byte2.charAt(1) == '1');
                isDEKUnwrap = (byte2.charAt(2) == '1');
                if (byte2.charAt(3) == '1') {
                    isUnlocked = true;
                    isDeviceLocked = false;
                    setLockStatus(R.string.Status_Unlocked);
                } else {
                    isUnlocked = false;
                    isDeviceLocked = true;
                    setLockStatus(R.string.Status_Locked);
                }
                isConnected = (byte2.charAt(4) == '1');
                isReKey = (byte2.charAt(5) == '1');
                isSBZ = (byte2.charAt(6) == '1');
                isLongResponse = (byte2.charAt(7) == '1');
            }

            // Bit 1 of this byte drives both inactivity fields together, so they always agree
            // after a decode.
            String byte3 = AppConstants.byteToBinary(lockStatus[3]);
            if (byte3.length() == 8) {
                isReadOnly = (byte3.charAt(0) == '1');
                if (byte3.charAt(1) == '1') {
                    isInActivityTimeOut = true;
                    isInActivityAutoLocked = true;
                } else {
                    isInActivityTimeOut = false;
                    isInActivityAutoLocked = false;
                }

                is1Phone = (byte3.charAt(2) == '1');
                isSBZ = (byte3.charAt(3) == '1');
                isSBZ = (byte3.charAt(4) == '1');
                isSBZ = (byte3.charAt(5) == '1');
                isBlank = (byte3.charAt(6) == '1');
                isRemoteMgmt = (byte3.charAt(7) == '1');

            }

            // The length check guarantees that index 5 exists. For example, a 6-byte reply
            // starting 0x15 is decoded, but a 5-byte one is not.
            if (lockStatus[0] == 0x15 && lockStatus.length > 5) {

                String roleString = AppConstants.byteToBinary(lockStatus[5]);
                AppLog.e(TAG, "ROLE: ...." + roleString);
                // check Is Valid And Is admin:
                if (lockStatus[4] == 0x31) {
                    // When byte 4 is 0x31, the role is non-admin and the two validity flags are
                    // opposites. For example, a role string starting '1' gives isValid true and
                    // isValidForAdmin false, and one starting '0' gives the reverse.
                    isAdmin = false;
                    if (roleString.charAt(0) == '1') {
                        isValid = true;
                        isValidForAdmin = false;
                    } else {
                        isValid = false;
                        isValidForAdmin = true;
                    }
                } else {
                    // Any other byte 4 marks an admin. Here both validity flags take the same
                    // value from the first role character.
                    isAdmin = true;
                    isValid = (roleString.charAt(0) == '1');
                    isValidForAdmin = (roleString.charAt(0) == '1') ? true : false;
                }
                setIsValid(isValid);
                setIsValidForAdmin(isValidForAdmin);
            }
        }
    }
}
