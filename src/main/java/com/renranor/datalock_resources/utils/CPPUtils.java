package com.renranor.datalock_resources.utils;

import java.io.Serializable;

/**
 * Secure-session crypto for the drives, implemented in the native library "dbte" (libdbte.so),
 * which DataLockApplication.setContext loads; this class does not load it. The handshake state
 * lives in native code per drive address, so calls whose results are only logged still take
 * effect. The protocol and the call order are described at the top of stubs/libdbte/dbte.c.
 */
public class CPPUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The address the instance was made for. The native state is keyed by each call's address. */
    private final String address;

    public CPPUtils(String address) {
        this.address = address;
    }

    /** Starts a new session for the address. prefix: "*" normal, "#" unpaired keypad, "1" paired keypad. */
    public native String setIdentity(String prefix, String address);

    /** Sets the identity again together with the drive's 8-character device ID. */
    public native String setIdentitySerialNo(String prefix, String deviceId, String address);

    /** Makes a fresh 16-byte app nonce and returns it as hex. It travels to the drive inside AM1. */
    public native String composeSecureStart(String address);

    /** Prints the non-secret session state to stderr. */
    public native void printSecureState(String address);

    /** Takes the drive's start message (0x29 payload plus 0x12 continuations) as hex. */
    public native String receiveSecureStart(String secureHex, String address);

    public native String generateKey(String address);

    public native String computeMastersecret(String address);

    /** Returns AM1 as hex: 26 bytes, sent as two 9-byte 0x11 chunks and the last 8 bytes in 0x2A. */
    public native String composeSecureFinish(String address);

    /** Checks the drive's M2 (32 bytes as hex). Returns "OK" or "FAIL". */
    public native String receiveSecureFinish(String m2Hex, String address);

    /** Command key (app to drive) as hex, for the key number from the 0x2C reply; "" before a verified M2. */
    public native String computeSessionKeyIVCMD(int key, String address);

    /** Response key (drive to app) as hex, for the key number from the 0x2C reply; "" before a verified M2. */
    public native String computeSessionKeyIVRSP(int key, String address);

    /** Encrypts a command with keyC and its counter. Returns ciphertext plus a 4-byte tag as hex, or "". */
    public native String native_encryptMessage(int counter, String plainHex, String keyC, String address);

    /** Checks and decrypts a reply with keyS and the counter. Returns the plaintext as hex, or "". */
    public native String native_decryptMessage(int counter, String cipherHex, String keyS, String uuid);

    /** Hex to bytes; null if the hex is malformed. */
    public native byte[] getStringByte(String hex);
}
