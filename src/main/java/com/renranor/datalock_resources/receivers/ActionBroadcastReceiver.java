/*
 * Routes Bluetooth broadcasts for a lock-device app to one static listener, turning intent actions
 * and characteristic payloads into typed callbacks. onReceive handles adapter on/off changes
 * itself and passes every other action to onReceivedNewBroadCast. That method needs the scan
 * service, and for data packets the device list, both supplied by the two-argument constructor.
 * Data from the plain response characteristic is dispatched on its first byte. Data from the
 * secure characteristic is first decrypted with the device's counter and session key, then
 * dispatched the same way. Most accepted responses close one of the service's per-address timers
 * and are recorded in the service's commandSuccessMapAddress, so a given command reaches the
 * listener once per address while its code stays in that map.
 */
package com.renranor.datalock_resources.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renranor.datalock_resources.listeners.OnReceiveNewBroadcastListener;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.SampleGattAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActionBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ActionBroadcastReceiver";
    /**
     * Static, so every instance of this receiver shares one listener. It must be set through
     * setOnReceiveBroadcastListener before any handled broadcast arrives, because each branch
     * calls it directly.
     */
    public static OnReceiveNewBroadcastListener onReceiveNewBroadcastListener;
    private static OnReceiveNewBroadcastListener onReceiveMessageServiceListener;
    /**
     * Shared with the scan service and holding per-device security state such as the secured flag,
     * decryption counter, session key and PIN flags. The secure path indexes it with the service's
     * gatt position for an address, so it relies on this list and the service's gatt objects being
     * kept in the same order.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    /**
     * Owns the per-address timers and commandSuccessMapAddress. When it is null,
     * onReceivedNewBroadCast returns before it looks at the action.
     */
    BluetoothScanQueueService mBluetoothLeService;
/**
 * Working copy of one device's decryption counter. It is reloaded from DeviceData for each secure
 * packet and written back only after a failed decrypt, so the value in DeviceData is the one that
 * persists between packets.
 */
int decyptionCounter=0;
    /**
     * Leaves deviceList and mBluetoothLeService null. An instance built this way forwards
     * ACTION_STATE_CHANGED, and every other action stops at the service check.
     */
    public ActionBroadcastReceiver() {
    }

    /**
     * Both arguments are kept as references, so timers, the success map and device flags that the
     * service changes later are what this receiver sees when a broadcast arrives.
     */
    public ActionBroadcastReceiver(CopyOnWriteArrayList<DeviceData> deviceList, BluetoothScanQueueService mBluetoothLeService) {
        this.deviceList = deviceList;
        this.mBluetoothLeService=mBluetoothLeService;
    }

    /**
     * Replaces the listener for all instances at once, and the last caller wins.
     */
    public static void setOnReceiveBroadcastListener(OnReceiveNewBroadcastListener onReceiveListener) {
        onReceiveNewBroadcastListener = onReceiveListener;
    }

    public static void setOnReceiveMessageServiceListener(OnReceiveNewBroadcastListener onReceiveListener) {
        onReceiveMessageServiceListener = onReceiveListener;
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        // Adapter state changes are dispatched here, before the service check, so they reach the
        // listener even on an instance built with the no-argument constructor.
        switch (intent.getAction()) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // EXTRA_STATE carries one of BluetoothAdapter's STATE_ constants. The default of
                // -1 is passed on unchanged when the extra is absent.
                final int state =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                onReceiveNewBroadcastListener.actionStatusChange(context,intent,state);
                break;
            default:
                onReceivedNewBroadCast(context,intent);
                break;
        }
    }


    /**
     * Maps each custom action to a listener callback, closing a service timer first where the
     * action settles a pending step. The address extra names the device and is the key for every
     * timer call and success-map lookup below.
     */
    void onReceivedNewBroadCast(Context context, Intent intent) {
        String action = intent.getAction();
        String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        // Checked before the action switch, so without a service even the branches that only log,
        // such as ACTION_FOUND, do nothing.
        if (mBluetoothLeService == null)
            return;
        switch (action) {

            case "com.renranor.datalock_bt.DEVICE_SCAN_RESULT":
                // Scan results go to the listener untouched; no timer or map is involved.
                onReceiveNewBroadcastListener.deviceScanResult(context,intent);
                break;
            case "com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED":
                AppLog.e(TAG, "ACTION_GATT_SERVICES_DISCOVERED: " + action);
                // The address's general timer is closed before the listener runs. If the callback
                // starts a new timed step, this close cannot cancel it afterwards.
                mBluetoothLeService.closeTimer(address);
                onReceiveNewBroadcastListener.actionGattServiceDiscovered(context,intent);
                break;
            case "com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED":
                AppLog.e(TAG, "ACTION_GATT_DISCONNECTED: " + action);
                // A disconnect closes no timer here; the listener alone decides what follows.
                onReceiveNewBroadcastListener.actionGattDisconnected(context,intent);
                break;
            case "com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN":
                onReceiveNewBroadcastListener.actionUpdateUiDesignScreen(context,intent);
                break;
            case "com.renranor.datalock_bt.ACTION_GATT_CONNECTED":
                AppLog.e(TAG, "ACTION_GATT_CONNECTED: " + action);
                // Connection is only reported. Timers are left for later steps such as service
                // discovery to close.
                onReceiveNewBroadcastListener.actionGattConnected(context,intent);
                break;
            case "com.renranor.datalock_bt.ACTION_STEP_AWAY":
                AppLog.e(TAG, "ACTION_STEP_AWAY: " + action);
                // The step-away action closes the command timer rather than the general one, again
                // before the listener is told.
                mBluetoothLeService.closeCommandTimer(address);
                onReceiveNewBroadcastListener.actionStepAway(context,intent);
                break;
            case "com.renranor.datalock_bt.ACTION_DATA_AVAILABLE":
                // Data packets need the device list for the secure path. An instance without one
                // drops them all, including plain responses that would not use it.
                if(deviceList==null){
                    return;
                }
                // mResult is the raw characteristic value, uuId names the characteristic that
                // produced it, and hexData is a spaced hex text form. That text is used for
                // logging and, on the secure path, as the ciphertext.
                byte mResult[] = intent.getByteArrayExtra("com.renranor.datalock_bt.EXTRA_DATA_BYTES");
                String uuId = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UUID");
                String hexData = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_DATA");

                // Plain response characteristic. The listener sees every packet from it before any
                // length or status filtering, including packets that are ignored below.
                if(uuId.equals("92d71001-693e-58e1-b125-65669d28098c")){
                    // Command Response Characteristic
                    onReceiveNewBroadcastListener.statusCharacteristics(context, intent,mResult);
                    // A usable response needs at least a command code byte and a status byte.
                    // Shorter packets stop after the raw callback.
                    if (mResult == null || mResult.length < 2) {
                        return;
                    }
                    // mResult[0] is the command code being answered and mResult[1] its status.
                    // Codes with no case here are ignored silently after the raw callback.
                    switch (mResult[0]) {
                        case SampleGattAttributes.STATUS_NOOPERATION:
                            AppLog.e(TAG, "STATUS_NOOPERATION: " + address);
                            byte noOperationResult= mResult[1];
                            // A status of 1 or 2 returns before any timer is closed or the map is
                            // touched, so the pending command stays open and a later packet can
                            // still settle it. Example: {code, 1} is ignored, and a following
                            // {code, 0} closes the timer and calls the listener.
                            if(noOperationResult==1 || noOperationResult==2){
                                return;
                            }
                            // The timer is closed before the duplicate check. A repeated response
                            // for a command already handled still cancels any general timer
                            // running for the address.
                            mBluetoothLeService.closeTimer(address);
                            // commandSuccessMapAddress holds one map of handled command codes per
                            // address. The code is stored before the listener is called, so a
                            // second identical response skips the callback while the entry
                            // remains.
                            if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.STATUS_NOOPERATION)){
                                mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.STATUS_NOOPERATION,address);
                                onReceiveNewBroadcastListener.commandStatusNooperation(address,mResult);
                            }
                            break;
                        // Same status and duplicate rules as the no-op case. The null text and
                        // false flag let commandDeviceID tell this plain answer from the secure
                        // one, which passes decrypted text and true.
                        case SampleGattAttributes.COMMAND_DEVICE_ID:
                            {
                                AppLog.e(TAG, "COMMAND_DEVICE_ID: " + address + " : : " + hexData);
                                byte result = mResult[1];
                                if (result == 1 || result == 2) {
                                    return;
                                }
                                mBluetoothLeService.closeTimer(address);
                                if (!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_DEVICE_ID)) {
                                    mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_DEVICE_ID, address);
                                    onReceiveNewBroadcastListener.commandDeviceID(address, mResult, null, false);
                                }
                                break;
                            }
                        // The secure query answer closes the service's encryption timer instead of
                        // the general one, and it passes the hex text along with the bytes.
                        case SampleGattAttributes.COMMAND_Secure_Query:
                        {
                            AppLog.e(TAG, "COMMAND_Secure_Query: " + address + " : : " + hexData);
                            byte result = mResult[1];
                            if (result == 1 || result == 2) {
                                return;
                            }
                            mBluetoothLeService.closeEncryptionTimer(address);
                            if (!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_Secure_Query)) {
                                mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_Secure_Query, address);
                                onReceiveNewBroadcastListener.commandSecureQuery(address, mResult,hexData);
                            }
                            break;
                        }
                        // The secure start answer uses the general timer and also hands the
                        // listener the hex text.
                        case SampleGattAttributes.COMMAND_Secure_Start:
                        {
                            AppLog.e(TAG, "COMMAND_Secure_Start: " + address + " : : " + hexData);
                            byte result = mResult[1];
                            if (result == 1 || result == 2) {
                                return;
                            }
                            mBluetoothLeService.closeTimer(address);
                            if (!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_Secure_Start)) {
                                mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_Secure_Start, address);
                                onReceiveNewBroadcastListener.commandSecureStart(address, mResult,hexData);
                            }
                            break;
                        }
                        // The secure finish answer follows the same pattern as secure start:
                        // general timer, first-time-only callback with bytes and hex text.
                        case SampleGattAttributes.COMMAND_Secure_Finish:
                        {
                            AppLog.e(TAG, "COMMAND_Secure_Finish: " + address + " : : " + hexData);
                            byte result = mResult[1];
                            if (result == 1 || result == 2) {
                                return;
                            }
                            mBluetoothLeService.closeTimer(address);
                            if (!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_Secure_Finish)) {
                                mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_Secure_Finish, address);
                                onReceiveNewBroadcastListener.commandSecureFinish(address, mResult,hexData);
                            }
                            break;
                        }
                        // The first firmware-version answer uses the general timer and passes only
                        // the bytes.
                        case SampleGattAttributes.COMMAND_GET_FIRMWARE_VERSION_PART_ONE:
                        {
                            AppLog.e(TAG, "COMMAND_GET_FIRMWARE_VERSION_PART_ONE: " + address + " : : " + hexData);
                            byte result = mResult[1];
                            if (result == 1 || result == 2) {
                                return;
                            }
                            mBluetoothLeService.closeTimer(address);
                            if (!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_GET_FIRMWARE_VERSION_PART_ONE)) {
                                mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_GET_FIRMWARE_VERSION_PART_ONE, address);
                                onReceiveNewBroadcastListener.commandGetFirmwareVersionPartOne(address, mResult);
                            }
                            break;
                        }

                        case SampleGattAttributes.COMMAND_GET_PACKAGE_DESCRIPTION:
                        {
                            AppLog.e(TAG, "COMMAND_GET_PACKAGE_DESCRIPTION: " + address + " : : " + hexData);
                            byte result = mResult[1];
                            if (result == 1 || result == 2) {
                                return;
                            }
                            mBluetoothLeService.closeTimer(address);
                            // Here an address with no entry in commandSuccessMapAddress is
                            // accepted: the timer is still closed, but no callback is made and
                            // nothing is recorded.
                            if (mBluetoothLeService.commandSuccessMapAddress.get(address) != null
                                    && !mBluetoothLeService.commandSuccessMapAddress.get(address)
                                    .containsKey(SampleGattAttributes.COMMAND_GET_PACKAGE_DESCRIPTION)) {
                                mBluetoothLeService.commandSuccessMapAddress.get(address).
                                        put(SampleGattAttributes.COMMAND_GET_PACKAGE_DESCRIPTION, address);
                                onReceiveNewBroadcastListener.commandGetPackageDescription(address, mResult);
                            }
                            break;
                        }
                        // The plain read response passes the hex text along with the bytes.
                        case SampleGattAttributes.COMMAND_Read_Response:
                        {
                            AppLog.e(TAG, "COMMAND_Read_Response: " + address + " : : " + hexData);
                            byte result = mResult[1];
                            if (result == 1 || result == 2) {
                                return;
                            }
                            mBluetoothLeService.closeTimer(address);
                            if (!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_Read_Response)) {
                                mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_Read_Response, address);
                                onReceiveNewBroadcastListener.commandReadResponse(address, mResult, hexData);
                            }
                            break;
                        }
                        // The append-argument answer closes the general timer and passes only the
                        // bytes.
                        case SampleGattAttributes.COMMAND_Append_Argument:
                        {
                            AppLog.e(TAG, "COMMAND_Append_Argument: " + address + " : : " + hexData);
                            byte result = mResult[1];
                            if (result == 1 || result == 2) {
                                return;
                            }
                            mBluetoothLeService.closeTimer(address);
                            if (!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_Append_Argument)) {
                                mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_Append_Argument, address);
                                onReceiveNewBroadcastListener.commandAppendArgument(address, mResult);
                            }
                            break;
                        }


                    }
                }
                else if(mBluetoothLeService.getGattObjectPosition(address, null) != -1  && uuId.equals("92d71003-693e-58e1-b125-65669d28098c")) {
                    // Decryption is attempted only once the device is marked secured and its
                    // secure query has been performed. Otherwise the packet is dropped and the
                    // counter is left alone.
                    if(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isSecured()==true&&deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isSecureQueryPerformed()==true) {
                        // Secure Command Response Characteristic
                        decyptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getDecryptionCounter();
                        // Spaces are stripped so the native call gets contiguous hex. For example,
                        // "0A 1B 2C" becomes "0A1B2C".
                        String encryptedString = hexData.replace(" ", "");
                        // With equal start and end bounds the body runs once, for the stored
                        // counter. The break inside leaves it early.
                        for (int i = decyptionCounter; i <= decyptionCounter; i++) {
                            // Decrypts with the current counter, the device's session key and its
                            // UUID. An empty result is treated as failure, and a result longer
                            // than two characters as a decrypted packet.
                            String decryptedText = deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getCppUtils().native_decryptMessage(decyptionCounter, encryptedString, deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyS(), deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getUUID());
                            AppLog.d(TAG, "DBTE : Encrypted String : " + encryptedString);
                            AppLog.d(TAG, "DBTE : Decrypted String : " + decryptedText);
                            AppLog.d(TAG, "DBTE : Decryption Counter : " + decyptionCounter);
                            // On failure the ciphertext, tagged with the address, is recorded, and
                            // the counter is moved on by one for the next packet. Example: counter
                            // 7 fails, the entry is added, and 8 is stored in DeviceData.
                            if (decryptedText.length() == 0) {
                                ArrayList<String> encryptedStringList = deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getEncryptedStringList();
                                // More than four earlier failures of this exact ciphertext on this
                                // address clear the whole list and stop without moving the
                                // counter. Traced from counter 7: five failing arrivals each add a
                                // copy and advance it to 12, and the sixth sees a frequency of 5
                                // and clears. A null list goes to the recording branch.
                                if (encryptedStringList != null && (Collections.frequency(encryptedStringList, encryptedString + address) > 4)) {
                                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getEncryptedStringList().clear();
                                    break;
                                } else {
                                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).addEncryptedStringToList(encryptedString + address);
                                    decyptionCounter++;
                                    AppLog.i(TAG, "DBTE : Incremented Decryption Counter : " + decyptionCounter);
                                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setDecryptionCounter(decyptionCounter);
                                }
                            } else  if(decryptedText.length()>2) {
                                // The decrypted text is turned back into bytes and replaces the
                                // ciphertext in mResult, so the switch below reads the plaintext
                                // command code and status.
                                mResult=deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getCppUtils().getStringByte(decryptedText);
                                    // As on the plain path, the listener gets the whole decrypted
                                    // packet before the length and status checks run.
                                    onReceiveNewBroadcastListener.secureStatusCharacteristics(context,intent,mResult);
                                if (mResult == null || mResult.length < 2) {
                                    return;
                                }
                                // Only status 1 is ignored on this path. Unlike plain responses, a
                                // status of 2 is treated as a final answer and closes the timer.
                                switch (mResult[0]) {
                                    case SampleGattAttributes.STATUS_NOOPERATION:
                                        AppLog.e(TAG, "STATUS_NOOPERATION: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        // The timer closed depends on the command. No-op, append,
                                        // read, device id, inactivity get and pairing use the
                                        // general timer. Role, last auth, both serial numbers and
                                        // app-data read use the encryption timer. Key generation
                                        // closes none, and the rest use the command timer.
                                        mBluetoothLeService.closeTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.STATUS_NOOPERATION)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.STATUS_NOOPERATION,address);
                                            onReceiveNewBroadcastListener.commandStatusNooperation(address,mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_Append_Argument:
                                        AppLog.e(TAG, "COMMAND_Append_Argument: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_Append_Argument)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_Append_Argument,address);
                                            onReceiveNewBroadcastListener.commandAppendArgument(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_Read_Response:
                                        // hexData is still the encrypted text from the intent, not
                                        // the decrypted form. The listener gets the plaintext only
                                        // through mResult.
                                        AppLog.e(TAG, "COMMAND_Read_Response: " + address + " : : " + hexData);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_Read_Response)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_Read_Response,address);
                                            onReceiveNewBroadcastListener.commandReadResponse(address, mResult, hexData);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_DEVICE_ID:
                                        AppLog.e(TAG, "COMMAND_DEVICE_ID: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_DEVICE_ID)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_DEVICE_ID,address);
                                            // The secure device id also hands over the decrypted
                                            // text, with true marking that it came through this
                                            // path.
                                            onReceiveNewBroadcastListener.commandDeviceID(address, mResult,decryptedText,true);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_GETROLE:
                                        AppLog.e(TAG, "COMMAND_GETROLE: " + address + " : :" + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        // The role answer is one of the reads that closes the
                                        // encryption timer.
                                        mBluetoothLeService.closeEncryptionTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_GETROLE)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_GETROLE,address);
                                            onReceiveNewBroadcastListener.commandGetRole(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_AUTHENTICATE:
                                        AppLog.e(TAG, "COMMAND_AUTHENTICATE: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        // Authentication, unlock, lock and the other settings
                                        // commands below close the command timer.
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_AUTHENTICATE)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_AUTHENTICATE,address);
                                            onReceiveNewBroadcastListener.commandAuthenticate(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_UNLOCK:
                                        AppLog.e(TAG, "COMMAND_UNLOCK: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_UNLOCK)){
                                            // The decrypted text is logged only on the first
                                            // unlock answer for this address, inside the duplicate
                                            // check.
                                            AppLog.e(TAG, "COMMAND_UNLOCK IF: " + address + " : : " + decryptedText);
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_UNLOCK,address);
                                            onReceiveNewBroadcastListener.commandUnlock(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_LOCK:
                                        AppLog.e(TAG, "COMMAND_LOCK: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_LOCK)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_LOCK,address);
                                            // Lock is the only decrypted command whose callback
                                            // also receives the Context.
                                            onReceiveNewBroadcastListener.commandLock(context, address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_GET_LAST_AUTH:
                                        AppLog.e(TAG, "COMMAND_GET_LAST_AUTH: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        else  {
                                            // The last-auth read closes the encryption timer. The
                                            // else changes nothing, since the status-1 branch has
                                            // already returned.
                                            mBluetoothLeService.closeEncryptionTimer(address);
                                            if (!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_GET_LAST_AUTH)) {
                                                mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_GET_LAST_AUTH, address);
                                                onReceiveNewBroadcastListener.commandGetLastAuth(address, mResult);
                                            }
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_CHANGESETPASSWORD:
                                        AppLog.e(TAG, "COMMAND_CHANGESETPASSWORD: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_CHANGESETPASSWORD)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_CHANGESETPASSWORD,address);
                                            // One response code serves three operations, chosen
                                            // from the device's PIN flags in priority order. The
                                            // self-destruct PIN applies only while no recovery PIN
                                            // is pending. A pending recovery PIN comes next. With
                                            // neither flag set, the answer is an ordinary password
                                            // change.
                                            if(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isRecoveryPinSet()==false&& deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isSelfDestructPinSet()==true){
                                                // The flag is consumed here, so the next password
                                                // answer for this device is reported as an ordinary
                                                // change unless the flag is set again.
                                                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setSelfDestructPinSet(false);
                                                AppLog.e(TAG, "COMMAND_SELF_DESTRUCT_PIN: " + address + " : : " + mResult[1]);
                                                onReceiveNewBroadcastListener.commandSetSelfDestructPin(address, mResult);
                                            }else if( deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isRecoveryPinSet()==true) {
                                                // The recovery flag is consumed the same way before
                                                // its callback fires.
                                                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setRecoveryPinSet(false);
                                                AppLog.e(TAG, "COMMAND_RECOVERY_PIN: " + address + " : : " + mResult[1]);
                                                onReceiveNewBroadcastListener.commandSetRecoveryPin(address, mResult);
                                            }else{
                                                onReceiveNewBroadcastListener.commandChangeSetPassword(address, mResult);
                                            }
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_SETNICKNAME:
                                        AppLog.e(TAG, "COMMAND_SETNICKNAME: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_SETNICKNAME)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_SETNICKNAME,address);
                                            // The nickname-set answer closes the command timer and
                                            // passes only the bytes.
                                            onReceiveNewBroadcastListener.commandSetNickname(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_INACTIVITYTIMEOUTSET:
                                        AppLog.e(TAG, "COMMAND_INACTIVITYTIMEOUTSET: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_INACTIVITYTIMEOUTSET)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_INACTIVITYTIMEOUTSET,address);
                                            onReceiveNewBroadcastListener.commandInactivityTimeOutSet(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_INACTIVITYTIMEOUTGET:
                                        AppLog.e(TAG, "COMMAND_INACTIVITYTIMEOUTGET: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_INACTIVITYTIMEOUTGET)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_INACTIVITYTIMEOUTGET,address);
                                            // The inactivity-timeout read gets three forms of the
                                            // same answer: the encrypted hex text from the intent,
                                            // the decrypted text, and the decrypted bytes.
                                            onReceiveNewBroadcastListener.commandInactivityTimeOutGet(address, hexData, decryptedText,mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_ReadOnlySet:
                                        AppLog.e(TAG, "COMMAND_ReadOnlySet: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_ReadOnlySet)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_ReadOnlySet,address);
                                            // The read-only setting answer is a write
                                            // acknowledgement and uses the command timer.
                                            onReceiveNewBroadcastListener.commandReadOnlySet(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_SERIAL_NO:
                                        AppLog.e(TAG, "COMMAND_SERIAL_NO: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        // Both serial-number reads close the encryption timer, and
                                        // each is recorded under its own code, so one does not
                                        // block the other's callback.
                                        mBluetoothLeService.closeEncryptionTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_SERIAL_NO)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_SERIAL_NO,address);
                                            onReceiveNewBroadcastListener.commandSerialNo(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_SERIAL_NO_LONG:
                                        AppLog.e(TAG, "COMMAND_SERIAL_NO_LONG: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        else {
                                            mBluetoothLeService.closeEncryptionTimer(address);
                                            if (!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_SERIAL_NO_LONG)) {
                                                mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_SERIAL_NO_LONG, address);
                                                onReceiveNewBroadcastListener.commandSerialNoLong(address, mResult);
                                            }
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_DELETEALL:
                                        AppLog.e(TAG, "COMMAND_DELETEALL: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        // Delete-all and factory reset each close the command
                                        // timer and fire once per address while recorded.
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_DELETEALL)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_DELETEALL,address);
                                            onReceiveNewBroadcastListener.commandDeleteAll(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_FACTORYRESET:
                                        AppLog.e(TAG, "COMMAND_FACTORYRESET: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_FACTORYRESET)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_FACTORYRESET,address);
                                            onReceiveNewBroadcastListener.commandFactoryReset(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_SET_REMOTE_ENFORCED:
                                        AppLog.e(TAG, "COMMAND_SET_REMOTE_ENFORCED: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_SET_REMOTE_ENFORCED)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_SET_REMOTE_ENFORCED,address);
                                            // The remote-enforced setting answer follows the
                                            // standard command-timer pattern.
                                            onReceiveNewBroadcastListener.commandSetRemoteEnforce(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_STEP_AWAY:
                                        AppLog.e(TAG, "COMMAND_STEP_AWAY: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        // This is the device's answer to a step-away command,
                                        // separate from the ACTION_STEP_AWAY broadcast handled
                                        // above, and tracked under its own code.
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_STEP_AWAY)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_STEP_AWAY,address);
                                            onReceiveNewBroadcastListener.commandStepAway(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_BLE_Pair:
                                        AppLog.e(TAG, "COMMAND_BLE_Pair: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        // The pairing answer closes the general timer, not the
                                        // command timer.
                                        mBluetoothLeService.closeTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_BLE_Pair)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_BLE_Pair,address);
                                            onReceiveNewBroadcastListener.commandBLEPair(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_GET_NICKNAME:
                                        AppLog.e(TAG, "COMMAND_GET_NICKNAME: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        // The nickname read closes the command timer, unlike the
                                        // other reads on this path that use the encryption timer.
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_GET_NICKNAME)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_GET_NICKNAME,address);
                                            onReceiveNewBroadcastListener.commandGetNickName(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_SET_APP_DATA:
                                        AppLog.e(TAG, "COMMAND_SET_APP_DATA: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_SET_APP_DATA)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_SET_APP_DATA,address);
                                            // Writing app data closes the command timer, and
                                            // reading it closes the encryption timer.
                                            onReceiveNewBroadcastListener.commandSetAppData(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_GET_APP_DATA:
                                        AppLog.e(TAG, "COMMAND_GET_APP_DATA: " + address + " : : " + mResult[1]);
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeEncryptionTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_GET_APP_DATA)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_GET_APP_DATA,address);
                                            onReceiveNewBroadcastListener.commandGetAppData(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_UNLOCK_KEYPAD_COUNTER:
                                        // The whole decrypted packet is logged as hex here, not
                                        // just the status byte.
                                        AppLog.e(TAG, "COMMAND_UNLOCK_KEYPAD_COUNTER: " + address + " : : " + AppConstants.bytesToHex(mResult));
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_UNLOCK_KEYPAD_COUNTER)){
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_UNLOCK_KEYPAD_COUNTER,address);
                                            onReceiveNewBroadcastListener.commandSetUnlockKeypadCounter(address, mResult);
                                        }
                                        break;
                                    case SampleGattAttributes.COMMAND_DEK_PURGE_DELAY:
                                        // The purge-delay answer is logged in full and uses the
                                        // command timer.
                                        AppLog.e(TAG, "COMMAND_DEK_PURGE_DELAY: " + address + " : : " + AppConstants.bytesToHex(mResult));
                                        if(mResult[1]==1){
                                            return;
                                        }
                                        mBluetoothLeService.closeCommandTimer(address);
                                        if(!mBluetoothLeService.commandSuccessMapAddress.get(address).containsKey(SampleGattAttributes.COMMAND_DEK_PURGE_DELAY))
                                        {
                                            mBluetoothLeService.commandSuccessMapAddress.get(address).put(SampleGattAttributes.COMMAND_DEK_PURGE_DELAY,address);
                                            onReceiveNewBroadcastListener.commandDEKPurgeDelay(address, mResult);
                                        }
                                        break;
                                    // Key generation skips the status check, closes no timer and
                                    // is not recorded, so every such decrypted packet reaches the
                                    // listener, along with the decrypted text.
                                    case SampleGattAttributes.COMMAND_ONEPHONEKEYGENERATE:
                                        AppLog.e("DBTE decrypted" + address, "COMMAND_ONEPHONEKEYGENERATE " + mResult[1]);
                                        onReceiveNewBroadcastListener.commandOnePhoneKeyGenerate(address,mResult,decryptedText);
                                        break;


                                }
                            }
                            }
                        }
                    }

                // Every data packet ends here, whichever characteristic path ran.
                break;
            // Device discovery and name changes are only logged; the listener is not called for
            // either.
            case BluetoothDevice.ACTION_FOUND:
                AppLog.e(TAG, "onReceiveBroadcast: " + action);
                break;
            case BluetoothDevice.ACTION_NAME_CHANGED:

                AppLog.e(TAG, "ACTION_NAME_CHANGED: " + intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
                break;
            case "com.renranor.datalock_bt.EXTRA_UI_CURRENT_COMMAND":
                AppLog.e(TAG, "EXTRA_CURRENT_COMMAND: " + action);
                // The current-command broadcast is passed on whole, so the listener reads its
                // extras itself.
                onReceiveNewBroadcastListener.extraCurrentCommand(context,intent);
                break;
            // The admin actions below pass only the address to the listener.
            case "com.renranor.datalockadmin.ACTION_START_CHECKING_DEVICE_ID":
                onReceiveNewBroadcastListener.actionStartCheckingDeviceID(address);
                break;
            case "com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN":
                // The listener's boolean argument is always true from this branch.
                onReceiveNewBroadcastListener.actionStartCreatingAdminPassword(address,true);
                break;
            case "com.renranor.datalockadmin.ACTION_START_CHANGING_NAME":
                onReceiveNewBroadcastListener.actionStartChangingName(address);
                break;
            // Provision failure comes as a plain action string and goes to the listener with the
            // address.
            case "Provision Failed":
                AppLog.e(TAG, "onReceiveBroadcast: " + action);
                onReceiveNewBroadcastListener.onProvisionFailed(address);
                break;
        }
    }

}
