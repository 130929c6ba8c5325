/*
 * Stand-in: a BLE drive (hardware-encrypted USB drive with Bluetooth LE) for the app to find,
 * connect and command under Robolectric, since a real drive is a device.
 */
package com.renranor.datalock_bt.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a hardware-encrypted USB drive with Bluetooth LE, the peripheral the app talks to.
 * It lives in the Robolectric phone: it advertises its name and address to the app's LE scans,
 * accepts each GATT connection the app opens, offers the standard services 0x1800 and 0x1801 and
 * the vendor service 92d71000 (third, as on a real drive) with 1001 (notify, plain replies), 1002
 * (write, plain commands), 1003 (notify, encrypted replies) and 1004 (write, encrypted commands),
 * and answers every command from its own state, as described in the notes' ble-protocol.md §3
 * and in the class comment of BluetoothScanQueueService. Its side of the secure session mirrors
 * libdbte (DriveCryptoMirror): keys from the start message, the app's nonce and its device ID,
 * commands decrypted with keyC and a counter after the last accepted one, replies encrypted with
 * keyS and its own counter. Every GATT callback and reply reaches the app later on the main
 * looper, as on a phone.
 * <p>
 * Status header of every reply: [opcode][status][flags A][flags B]; A, MSB first: secured,
 * authenticated, DEK unwrapped, unlocked, connected, rekey, 0, more; B: read-only,
 * inactivity-locked, one phone, 0, 0, 0, blank, remote-managed.
 * <p>
 * In a test, after AndroidHost.start(): {@code new StandInDrive("Office", "C0:FF:EE:00:00:01",
 * "SN0001", "ID123456", Type.NORMAL, "secret").advertise()}, then start the app and let the main
 * looper run; the getters tell the drive's state (isLocked(), password(), commands() …).
 */
public final class StandInDrive {

    /** What kind of drive it is; consumer drives report 'D' in their device ID reply. */
    public enum Type { NORMAL, SED, CONSUMER, CONSUMER_KEYPAD }

    private static final String BASE = "-693e-58e1-b125-65669d28098c";
    private static final UUID SERVICE = UUID.fromString("92d71000" + BASE);
    private static final UUID STATUS = UUID.fromString("92d71001" + BASE);
    private static final UUID COMMAND = UUID.fromString("92d71002" + BASE);
    private static final UUID SECURE_STATUS = UUID.fromString("92d71003" + BASE);
    private static final UUID SECURE_COMMAND = UUID.fromString("92d71004" + BASE);
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int A_SECURED = 0x80, A_AUTHENTICATED = 0x40, A_DEK_UNWRAPPED = 0x20, A_UNLOCKED = 0x10,
            A_CONNECTED = 0x08, A_MORE = 0x01;
    private static final int B_READ_ONLY = 0x80, B_BLANK = 0x02;
    private static final int OK = 0x00, FAILED = 0x02, INVALID_PARAMETER = 0x03, INVALID_CREDENTIALS = 0x04,
            INVALID_FINISH = 0x06, PAIRING_PENDING = 0x40;
    /** Payload bytes after the header: 20-byte notifications, encrypted ones carry a 4-byte tag. */
    private static final int PLAIN_PAYLOAD = 16, SECURE_PAYLOAD = 12;
    /** Commands are accepted with a counter at most this far past the last accepted one. */
    private static final int COUNTER_WINDOW = 16;
    private static final int MAX_WRONG_PASSWORDS = 10;
    private static final long ADVERTISING_INTERVAL_MS = 1000, RESTART_MS = 500;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String address;
    private final String serial;
    private final String deviceId;
    private final Type type;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());

    private String name;
    /** null when the drive has no password: blank, or its password removed (0x1A with ""). */
    private String password;
    /** Never given a password since made or reset. */
    private boolean blank;
    private String pairingPin = "1234";
    private String packageDescription = "1";
    private boolean unlocked, readOnly, lockOverride, stepAway, paired, advertising;
    private int wrongPasswords, appData, autoLockMinutes, remoteMode;
    private final List<Integer> commands = new ArrayList<>();
    private final List<Integer> appDataWrites = new ArrayList<>();

    // The connection and its session; all cleared when the link goes.
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattService vendorService;
    private final Set<UUID> notifying = new HashSet<>();
    private byte identity;
    private byte[] startMessage, masterSecret, keyC, keyS;
    private int lastCommandCounter, replyCounter;
    private boolean sessionAuthenticated, pairingPending, pinEntered;
    private final ByteArrayOutputStream appended = new ByteArrayOutputStream();
    /** The value a long reply is read from (0x12, 0x52 at an offset). */
    private byte[] longValue = new byte[0];

    /**
     * A powered drive that is not yet advertising. deviceId is its 8 ASCII characters; password
     * null or "" makes it blank. It starts locked.
     */
    public StandInDrive(String name, String address, String serial, String deviceId, Type type, String password) {
        this.name = name;
        this.address = address;
        this.serial = serial;
        this.deviceId = deviceId;
        this.type = type;
        this.password = (password == null || password.isEmpty()) ? null : password;
        blank = this.password == null;
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The PIN a keypad drive shows for BLE pairing (default 1234). */
    public StandInDrive pairingPin(String pin) {
        pairingPin = pin;
        return this;
    }

    /**
     * The package description it answers to 0x32 (default "1"). "8", "9" and "0" are
     * numeric-keypad drives: their passwords are 7-64 digits; other drives take 7-15 bytes.
     */
    public StandInDrive packageDescription(String description) {
        packageDescription = description;
        return this;
    }

    /** The inactivity auto-lock the drive starts with, in minutes (0 = off). */
    public StandInDrive autoLockMinutes(int minutes) {
        autoLockMinutes = minutes;
        return this;
    }

    /** The drive was unlocked by another phone; the app still has to authenticate its session. */
    public StandInDrive unlockedElsewhere() {
        unlocked = password != null;
        return this;
    }

    /** App-data flags the drive already holds, as an app set them before (see appData()). */
    public StandInDrive appData(int flags) {
        appData = flags;
        return this;
    }

    /** Starts advertising: now, then every second while no app is connected. */
    public StandInDrive advertise() {
        if (!advertising) {
            advertising = true;
            advertiseAgain.run();
        }
        return this;
    }

    public void stopAdvertising() {
        advertising = false;
        main.removeCallbacks(advertiseAgain);
    }

    /** The drive drops the link, as when it is unplugged. */
    public void disconnect() {
        if (gatt != null && app != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
        endConnection();
    }

    /** The user types the pairing PIN on the keypad; the drive answers the pending pairing. */
    public void enterPairingPin(String pin) {
        if (pairingPending) {
            pinEntered = pairingPin.equals(pin);
            replySecure(header(0x36, pinEntered ? OK : FAILED, false));
        }
    }

    public String address() {
        return address;
    }

    public String name() {
        return name;
    }

    /** The password, or null when it has none. */
    public String password() {
        return password;
    }

    public boolean isBlank() {
        return blank;
    }

    public boolean isLocked() {
        return !unlocked;
    }

    public int wrongPasswordCount() {
        return wrongPasswords;
    }

    /** App-data flags: bit 7 2FA, bit 6 password recovery, bit 5 remote wipe. */
    public int appData() {
        return appData;
    }

    public int autoLockMinutes() {
        return autoLockMinutes;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isLockOverride() {
        return lockOverride;
    }

    public boolean isStepAway() {
        return stepAway;
    }

    public boolean isPaired() {
        return paired;
    }

    /** The app-data flags each 0x23 command wrote, in order. */
    public List<Integer> appDataWrites() {
        return Collections.unmodifiableList(appDataWrites);
    }

    /** Remote-enforced mode last set by 0x21. */
    public int remoteMode() {
        return remoteMode;
    }

    public boolean isConnected() {
        return currentGatt() != null;
    }

    /** True once the secure query (0x2C) has given both sides their session keys. */
    public boolean hasSecureSession() {
        return isConnected() && keyS != null;
    }

    /** Opcodes received, plain and decrypted, in order. */
    public List<Integer> commands() {
        return Collections.unmodifiableList(commands);
    }

    // ---------------------------------------------------------------------------------------------
    // Advertising and connection

    private final Runnable advertiseAgain = new Runnable() {
        @Override
        public void run() {
            if (!advertising) {
                return;
            }
            if (currentGatt() == null) {
                deliverAdvertisement();
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private void deliverAdvertisement() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        byte[] nameBytes = ascii(name);
        // Flags (LE general discoverable, no BR/EDR), then the complete local name.
        byte[] record = concat(new byte[]{2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}, nameBytes);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -55, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The app opened a GATT connection to this drive (called inside connectGatt). */
    private void accept(BluetoothGatt newGatt) {
        endConnection();
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        final List<BluetoothGattService> services = Arrays.asList(
                service(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"),
                        characteristic("00002a00-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ)),
                service(UUID.fromString("00001801-0000-1000-8000-00805f9b34fb"),
                        characteristic("00002a05-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE)),
                service(SERVICE,
                        characteristic(STATUS.toString(), BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                        characteristic(COMMAND.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE),
                        characteristic(SECURE_STATUS.toString(), BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                        characteristic(SECURE_COMMAND.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE)));
        vendorService = services.get(2);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(vendorService.getCharacteristic(STATUS));
        shadow.allowCharacteristicNotification(vendorService.getCharacteristic(SECURE_STATUS));
        shadow.setGattCallback(new Link(newGatt, services));
        main.post(() -> {
            if (gatt == newGatt) {
                shadowOf(newGatt).notifyConnection(address);
            }
        });
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        int permissions = ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                ? BluetoothGattCharacteristic.PERMISSION_WRITE : BluetoothGattCharacteristic.PERMISSION_READ;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, permissions);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** The open connection, or null; a GATT the app closed counts as gone. */
    private BluetoothGatt currentGatt() {
        if (gatt != null && shadowOf(gatt).isClosed()) {
            endConnection();
        }
        return gatt;
    }

    private void endConnection() {
        gatt = null;
        app = null;
        vendorService = null;
        notifying.clear();
        startMessage = null;
        masterSecret = null;
        keyC = null;
        keyS = null;
        sessionAuthenticated = false;
        pairingPending = false;
        pinEntered = false;
        appended.reset();
        longValue = new byte[0];
    }

    /**
     * Sits between the shadow GATT and the app's callback: sees every write, and passes each
     * callback on later on the main looper, as a phone's Bluetooth stack does.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt linkGatt;
        private final List<BluetoothGattService> order;

        Link(BluetoothGatt linkGatt, List<BluetoothGattService> order) {
            this.linkGatt = linkGatt;
            this.order = order;
        }

        private void later(Runnable runnable) {
            final BluetoothGattCallback target = app;
            main.post(() -> {
                if (gatt == linkGatt && app == target) {
                    runnable.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            final BluetoothGattCallback target = app;
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == linkGatt) {
                endConnection();
            }
            if (target != null) {
                main.post(() -> target.onConnectionStateChange(g, status, newState));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The shadow fills its list from a HashSet; a drive lists its services in a fixed order.
            List<BluetoothGattService> discovered = ReflectionHelpers.getField(shadowOf(g), "services");
            discovered.clear();
            discovered.addAll(order);
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                notifying.remove(descriptor.getCharacteristic().getUuid());
            } else {
                notifying.add(descriptor.getCharacteristic().getUuid());
            }
            later(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue().clone();
            final UUID uuid = characteristic.getUuid();
            later(() -> app.onCharacteristicWrite(g, characteristic, status));
            later(() -> receive(uuid, value));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Commands

    private void receive(UUID uuid, byte[] frame) {
        if (frame.length == 0) {
            return;
        }
        if (COMMAND.equals(uuid)) {
            replyPlain(plainCommand(frame[0] & 0xFF, Arrays.copyOfRange(frame, 1, frame.length)));
        } else if (SECURE_COMMAND.equals(uuid)) {
            byte[] plain = decryptCommand(frame);
            if (plain != null && plain.length > 0) {
                byte[] reply = secureCommand(plain[0] & 0xFF, Arrays.copyOfRange(plain, 1, plain.length));
                if (reply != null) {
                    replySecure(reply);
                }
            }
        }
    }

    /** The data of the 0x11 frames since the last other command, followed by args; clears it. */
    private byte[] withAppended(byte[] args) {
        byte[] value = concat(appended.toByteArray(), args);
        appended.reset();
        return value;
    }

    private byte[] plainCommand(int op, byte[] args) {
        commands.add(op);
        if (op == 0x11) {
            appended.write(args, 0, args.length);
            return header(op, OK, false);
        }
        byte[] value = withAppended(args);
        switch (op) {
            case 0x32:
                return concat(header(op, OK, false), ascii(packageDescription + ",stand-in"));
            case 0x10:
                return header(op, OK, false);
            case 0x54:
                return concat(header(op, OK, false), ascii("1.00,stand-in"));
            case 0x14: {
                byte kind = (byte) (isConsumer() ? 'D' : (type == Type.SED ? 'S' : 'N'));
                // Bytes 4-9 reserved, byte 10 the kind, 11 reserved, 12-19 the device ID.
                return concat(header(op, OK, false), new byte[]{0, 0, 0, 0, 0, 0, kind, 0}, ascii(deviceId));
            }
            case 0x29:
                if (value.length != 1) {
                    return header(op, INVALID_PARAMETER, false);
                }
                startMessage = DriveCryptoMirror.newStartMessage();
                identity = value[0];
                masterSecret = null;
                keyC = null;
                keyS = null;
                sessionAuthenticated = false;
                return longReply(op, startMessage, PLAIN_PAYLOAD);
            case 0x12:
                return readLong(op, value, PLAIN_PAYLOAD);
            case 0x2A: {
                if (startMessage == null) {
                    return header(op, INVALID_FINISH, false);
                }
                byte[] secret = DriveCryptoMirror.masterSecret(DriveCryptoMirror.identityKey(identity, deviceId),
                        startMessage, DriveCryptoMirror.appNonce(value));
                if (value.length != DriveCryptoMirror.AM1_LEN || !DriveCryptoMirror.verifyAm1(secret, value)) {
                    return header(op, INVALID_FINISH, false);
                }
                masterSecret = secret;
                return longReply(op, DriveCryptoMirror.m2(secret, value), PLAIN_PAYLOAD);
            }
            case 0x2C: {
                if (masterSecret == null) {
                    return header(op, INVALID_PARAMETER, false);
                }
                int key = RANDOM.nextInt(10);
                keyC = DriveCryptoMirror.commandKey(masterSecret, key);
                keyS = DriveCryptoMirror.responseKey(masterSecret, key);
                replyCounter = 1 + RANDOM.nextInt(100);
                lastCommandCounter = 1 + RANDOM.nextInt(100);
                byte[] sessionId = new byte[6];
                RANDOM.nextBytes(sessionId);
                return concat(header(op, OK, false),
                        new byte[]{1, (byte) key, 0, (byte) replyCounter, (byte) lastCommandCounter}, sessionId);
            }
            default:
                return header(op, INVALID_PARAMETER, false);
        }
    }

    private byte[] decryptCommand(byte[] frame) {
        if (keyC == null) {
            return null;
        }
        for (int counter = lastCommandCounter + 1; counter <= lastCommandCounter + COUNTER_WINDOW; counter++) {
            byte[] plain = DriveCryptoMirror.decrypt(keyC, counter, frame);
            if (plain != null) {
                lastCommandCounter = counter;
                return plain;
            }
        }
        // Wrong key or a replayed counter: a drive cannot even read the opcode, so it stays silent.
        return null;
    }

    /** The plaintext reply to a decrypted command, or null for none. */
    private byte[] secureCommand(int op, byte[] args) {
        commands.add(op);
        if (op == 0x11) {
            appended.write(args, 0, args.length);
            return header(op, OK, false);
        }
        byte[] value = withAppended(args);
        boolean blankConsumer = isConsumer() && password == null;
        switch (op) {
            case 0x10:
            case 0x19:
                return header(op, OK, false);
            case 0x15:
                // [4] 0x31: user role; [5] bit 7: valid; [6] wrong passwords; a blank consumer drive ends in 09.
                return concat(header(op, OK, false), new byte[]{0x31, (byte) 0x80, (byte) wrongPasswords},
                        blankConsumer ? new byte[]{0x09} : new byte[0]);
            case 0x31:
                return longReply(op, ascii(serial), SECURE_PAYLOAD);
            case 0x52:
                longValue = ascii(serial);
                return readLong(op, value, SECURE_PAYLOAD);
            case 0x12:
                return readLong(op, value, SECURE_PAYLOAD);
            case 0x24:
                if (blankConsumer) {
                    return header(op, INVALID_CREDENTIALS, false);
                }
                return concat(header(op, OK, false), new byte[]{0, (byte) appData, (byte) wrongPasswords});
            case 0x23:
                appData = (value.length > 0) ? value[0] & 0xFF : 0;
                appDataWrites.add(appData);
                return header(op, OK, false);
            case 0x2E:
                if (blankConsumer) {
                    return header(op, FAILED, false);
                }
                stepAway = value.length > 1 && value[1] != 0;
                return header(op, OK, false);
            case 0x17:
            case 0x16:
                // [role][password]
                return checkPassword(op, new String(Arrays.copyOfRange(value, Math.min(1, value.length), value.length),
                        StandardCharsets.UTF_8));
            case 0x18:
                unlocked = false;
                sessionAuthenticated = false;
                return header(op, OK, false);
            case 0x1A:
                if (password != null && !sessionAuthenticated) {
                    return header(op, FAILED, false);
                }
                if (value.length > 0 && !meetsRequirements(new String(value, StandardCharsets.UTF_8))) {
                    return header(op, FAILED, false);
                }
                password = (value.length == 0) ? null : new String(value, StandardCharsets.UTF_8);
                blank = blank && password == null;
                if (password == null) {
                    // Its password removed, the drive restarts, which drops the link.
                    main.postDelayed(this::disconnect, RESTART_MS);
                }
                return header(op, OK, false);
            case 0x1B:
                name = new String(value, StandardCharsets.UTF_8);
                shadowOf(device).setName(name);
                return header(op, OK, false);
            case 0x1D:
                autoLockMinutes = (value.length > 0) ? value[0] & 0xFF : 0;
                return header(op, OK, false);
            case 0x1E:
                return concat(header(op, OK, false), new byte[]{(byte) autoLockMinutes});
            case 0x1F:
                readOnly = value.length > 0 && value[0] != 0;
                return header(op, OK, false);
            case 0x35:
                if (value.length < 2) {
                    return header(op, INVALID_PARAMETER, false);
                }
                lockOverride = (value[0] & 0xFF) == 0xFF;
                return concat(header(op, OK, false), new byte[]{value[0], value[1]});
            case 0x21:
                remoteMode = (value.length > 0) ? value[0] & 0xFF : 0;
                return header(op, OK, false);
            case 0x28:
                if (!deviceId.equals(new String(value, StandardCharsets.US_ASCII))) {
                    return header(op, FAILED, false);
                }
                password = null;
                blank = true;
                unlocked = false;
                sessionAuthenticated = false;
                readOnly = false;
                lockOverride = false;
                stepAway = false;
                wrongPasswords = 0;
                appData = 0;
                autoLockMinutes = 0;
                return header(op, OK, false);
            case 0x33:
                return longReply(op, ascii(name), SECURE_PAYLOAD);
            case 0x36:
                return pair(value);
            default:
                return header(op, INVALID_PARAMETER, false);
        }
    }

    private byte[] checkPassword(int op, String given) {
        boolean right = wrongPasswords < MAX_WRONG_PASSWORDS && (password == null ? given.isEmpty() : password.equals(given));
        if (!right) {
            if (password != null && wrongPasswords < MAX_WRONG_PASSWORDS) {
                wrongPasswords++;
            }
            return concat(header(op, INVALID_CREDENTIALS, false), new byte[]{0, 1, (byte) wrongPasswords});
        }
        wrongPasswords = 0;
        unlocked = true;
        sessionAuthenticated = true;
        return concat(header(op, OK, false), new byte[]{0, 1, 0});
    }

    /** Whether this drive takes the given new password (see packageDescription). */
    private boolean meetsRequirements(String given) {
        boolean keypad = "8".equals(packageDescription) || "9".equals(packageDescription) || "0".equals(packageDescription);
        return keypad ? given.matches("[0-9]{7,64}") : given.length() >= 7 && given.getBytes(StandardCharsets.UTF_8).length <= 15;
    }

    /** 0x36 01 starts pairing (the PIN shows), 0x36 02 06 confirms it after the PIN was typed. */
    private byte[] pair(byte[] value) {
        if (type != Type.CONSUMER_KEYPAD) {
            return header(0x36, INVALID_PARAMETER, false);
        }
        if (value.length == 1 && value[0] == 0x01) {
            pairingPending = true;
            pinEntered = false;
            return concat(header(0x36, PAIRING_PENDING, false), ascii(pairingPin));
        }
        if (value.length == 2 && value[0] == 0x02 && value[1] == 0x06 && pinEntered) {
            pairingPending = false;
            paired = true;
            return concat(header(0x36, OK, false), ascii(deviceId));
        }
        return header(0x36, FAILED, false);
    }

    /** Header with the "more" flag if the value does not fit, and the first part of it. */
    private byte[] longReply(int op, byte[] value, int payload) {
        longValue = value;
        int first = Math.min(payload, value.length);
        return concat(header(op, OK, value.length > payload), Arrays.copyOf(value, first));
    }

    /** [offset]: the part of the long value from the offset, as much as fits. */
    private byte[] readLong(int op, byte[] args, int payload) {
        if (args.length < 1) {
            return header(op, INVALID_PARAMETER, false);
        }
        int from = Math.min(args[0] & 0xFF, longValue.length);
        int to = Math.min(from + payload, longValue.length);
        return concat(header(op, OK, to < longValue.length), Arrays.copyOfRange(longValue, from, to));
    }

    private byte[] header(int op, int status, boolean more) {
        int a = A_CONNECTED | (keyS != null ? A_SECURED : 0) | (sessionAuthenticated ? A_AUTHENTICATED : 0)
                | (unlocked ? A_DEK_UNWRAPPED | A_UNLOCKED : 0) | (more ? A_MORE : 0);
        int b = (readOnly ? B_READ_ONLY : 0) | (blank ? B_BLANK : 0);
        return new byte[]{(byte) op, (byte) status, (byte) a, (byte) b};
    }

    private boolean isConsumer() {
        return type == Type.CONSUMER || type == Type.CONSUMER_KEYPAD;
    }

    // ---------------------------------------------------------------------------------------------
    // Replies

    private void replyPlain(byte[] reply) {
        notifyApp(STATUS, reply);
    }

    private void replySecure(byte[] reply) {
        if (keyS != null) {
            notifyApp(SECURE_STATUS, DriveCryptoMirror.encrypt(keyS, replyCounter++, reply));
        }
    }

    /** Sets the characteristic and notifies the app later, if it turned notifications on. */
    private void notifyApp(UUID uuid, byte[] value) {
        final BluetoothGatt target = currentGatt();
        if (target == null || !notifying.contains(uuid)) {
            return;
        }
        final BluetoothGattCharacteristic characteristic = vendorService.getCharacteristic(uuid);
        main.post(() -> {
            if (gatt == target) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(target, characteristic, value);
            }
        });
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        return DriveCryptoMirror.concat(parts);
    }
}
