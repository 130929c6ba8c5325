/*
 * Declares the callbacks a Bluetooth broadcast handler must implement, one method per connection
 * event, status update or command response, each returning a boolean. Broadcast-level events (GATT
 * state, scan results, UI and status updates) receive the Context and Intent of the broadcast.
 * Command responses are keyed by a device address string and carry the raw response bytes,
 * sometimes with extra strings or flags. The action-start methods and onProvisionFailed take only
 * an address, with no response payload.
 */
package com.renranor.datalock_resources.listeners;

import android.content.Context;
import android.content.Intent;

public interface OnReceiveNewBroadcastListener {

    /**
     * The GATT lifecycle callbacks get the Intent itself rather than parsed fields, so any extras
     * must be read by the implementation.
     */
    boolean actionGattStatus133(Context context, Intent intent);

    boolean actionGattConnected(Context context, Intent intent);

    boolean actionGattDisconnected(Context context, Intent intent);

    boolean actionGattServiceDiscovered(Context context, Intent intent);

    boolean actionUpdateUiDesignScreen(Context context, Intent intent);

    boolean extraCurrentCommand(Context context, Intent intent);

    /**
     * The status handlers receive the payload bytes as a separate argument, in addition to the
     * Intent they came with.
     */
    boolean statusCharacteristics(Context context, Intent intent, byte[] data);

    boolean secureStatusCharacteristics(Context context, Intent intent, byte[] data);

    /**
     * Each command callback names the device by its address string and passes the raw response
     * bytes; the interface itself fixes no byte layout or length, so implementations must check
     * the array before indexing.
     */
    boolean commandAuthenticate(String deviceAddress, byte[] data);

    boolean commandInvalidParameter(String deviceAddress, byte[] data);

    boolean commandInvalidSecure(String deviceAddress, byte[] data);

    boolean commandChangeSetPassword(String deviceAddress, byte[] data);

    boolean commandReadOnlySet(String deviceAddress, byte[] data);

    boolean commandSetSelfDestructPin(String deviceAddress, byte[] data);

    boolean commandSetRemoteEnforce(String deviceAddress, byte[] data);

    boolean commandStepAway(String deviceAddress, byte[] data);

    boolean commandUnlock(String deviceAddress, byte[] data);

    boolean commandDEKPurgeDelay(String deviceAddress, byte[] data);

    boolean commandSetNickname(String deviceAddress, byte[] data);

    /**
     * commandLock is the only command callback that also receives a Context.
     */
    boolean commandLock(Context context, String deviceAddress, byte[] data);

    /**
     * Besides deviceAddress and data, this takes a separate macAddress string and an isPopup flag.
     */
    boolean commandDeviceID(String deviceAddress, byte[] data, String macAddress,boolean isPopup);

    boolean commandBLEPair(String deviceAddress, byte[] data);

    boolean commandOnePhoneKeyGenerate(String deviceAddress, byte[] data, String value);

    boolean commandStatusNooperation(String deviceAddress, byte[] data);

    boolean commandGetNickName(String deviceAddress, byte[] data);

    boolean commandGetFirmwareVersionPartOne(String deviceAddress, byte[] data);

    boolean commandGetRole(String deviceAddress, byte[] data);

    boolean deviceScanResult(Context context, Intent intent);

    /**
     * The status arrives as a separate int argument alongside the Intent.
     */
    boolean actionStatusChange(Context context, Intent intent, int status);

    /**
     * The secure start, finish and query callbacks each take a macAddress in addition to
     * deviceAddress.
     */
    boolean commandSecureStart(String deviceAddress, byte[] data, String macAddress);

    boolean commandSecureFinish(String deviceAddress, byte[] data, String macAddress);

    boolean commandSecureQuery(String deviceAddress, byte[] data, String macAddress);

    boolean commandSecureAuthenticate(String deviceAddress, byte[] data);

    boolean commandInactivityTimeOutSet(String deviceAddress, byte[] data);

    /**
     * Parameter order differs from the other command callbacks: value and macAddress come before
     * data, so implementations must match this order exactly.
     */
    boolean commandInactivityTimeOutGet(String deviceAddress, String value, String macAddress, byte[] data);

    boolean commandSetRecoveryPin(String deviceAddress, byte[] data);

    boolean commandSetUnlockKeypadCounter(String deviceAddress, byte[] data);

    boolean commandAppendArgument(String deviceAddress, byte[] data);

    boolean commandGetAppData(String deviceAddress, byte[] data);

    boolean commandSerialNo(String deviceAddress, byte[] data);

    boolean commandSerialNoLong(String deviceAddress, byte[] data);

    boolean commandGetLastAuth(String deviceAddress, byte[] data);

    boolean commandGetPackageDescription(String deviceAddress, byte[] data);

    /**
     * Receives a hexData string in addition to the byte array.
     */
    boolean commandReadResponse(String deviceAddress, byte[] data, String hexData);

    boolean commandSetAppData(String deviceAddress, byte[] data);

    boolean commandDeleteAll(String deviceAddress, byte[] data);

    boolean commandFactoryReset(String deviceAddress, byte[] data);

    boolean actionStepAway(Context context, Intent intent);

    boolean actionStatusUpdated(Context context, Intent intent);

    /**
     * The action-start callbacks take only a MAC address and no response bytes; creating the admin
     * password also carries a checkRole flag.
     */
    boolean actionStartCheckingDeviceID(String macAddress);

    boolean actionStartCreatingAdminPassword(String macAddress, boolean checkRole);

    boolean actionStartChangingName(String macAddress);

    /**
     * Only the device address is reported on provisioning failure, with no data or reason.
     */
    boolean onProvisionFailed(String deviceAddress);
}
