/*
 * Stand-in: the drive's side of the secure session of libdbte (stubs/libdbte/dbte.c), which a
 * real drive computes in its firmware. Used by StandInDrive.
 */
package com.renranor.datalock_bt.host;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The drive's side of the stand-in secure-session protocol of libdbte (stubs/libdbte/dbte.c), in
 * plain Java: SHA-256 and HmacSHA256 from the JDK, no other dependencies. Every method is static
 * and stateless; a stand-in drive keeps I, D, SM, MS and the counters itself.
 *
 * Notation as in dbte.c: I identity byte (the 0x29 payload: 0x2A, 0x23 or 0x31), D device ID
 * (ASCII), SM drive start message 01 || S(8) || B(16), NA app nonce (16), AM1 = NA || MAC1(10),
 * M2 (32), k key number from the 0x2C reply.
 *
 *   IK   = SHA256("DBTE-ID" || I || D)
 *   MS   = HMAC(IK, "DBTE-MS" || SM || NA)
 *   MAC1 = HMAC(MS, "AM1" || NA)[0..10)
 *   M2   = HMAC(MS, "M2" || AM1)
 *   keyC = HMAC(MS, "KC" || k), keyS = HMAC(MS, "KS" || k)
 *   frame(K, c, P) = C || HMAC(K, "T" || u32(c) || C)[0..4),
 *       C = P XOR (HMAC(K, "E" || u32(c) || u32(0)) || HMAC(K, "E" || u32(c) || u32(1)) || ...)
 *
 * Drive flow: on 0x29 remember I and send newStartMessage(); collect AM1 from the two 0x11 chunks
 * and the 0x2A payload; MS = masterSecret(identityKey(I, D), SM, appNonce(AM1)); if
 * verifyAm1(MS, AM1) reply M2(MS, AM1) (first 16 bytes in the 0x2A reply, the rest on 0x12),
 * otherwise status 06; on 0x2C pick k (0..9) and derive keyC/keyS; decrypt commands with
 * decrypt(keyC, c, frame) and encrypt replies with encrypt(keyS, r, reply).
 */
public final class DriveCryptoMirror {

    public static final int VERSION = 0x01;
    public static final int S_LEN = 8;
    public static final int B_LEN = 16;
    public static final int SM_LEN = 1 + S_LEN + B_LEN;
    public static final int NA_LEN = 16;
    public static final int MAC1_LEN = 10;
    public static final int AM1_LEN = NA_LEN + MAC1_LEN;
    public static final int M2_LEN = 32;
    public static final int TAG_LEN = 4;

    /** Identity bytes: the secure start (0x29) payloads. */
    public static final byte IDENTITY_NORMAL = 0x2A;           // '*'
    public static final byte IDENTITY_KEYPAD_UNPAIRED = 0x23;  // '#'
    public static final byte IDENTITY_KEYPAD_PAIRED = 0x31;    // '1'

    private static final SecureRandom RANDOM = new SecureRandom();

    private DriveCryptoMirror() {
    }

    // ------------------------------------------------------------------ handshake

    /** A fresh drive start message SM = 01 || S || B with random S (8 bytes) and B (16 bytes). */
    public static byte[] newStartMessage() {
        byte[] s = new byte[S_LEN];
        byte[] b = new byte[B_LEN];
        RANDOM.nextBytes(s);
        RANDOM.nextBytes(b);
        return startMessage(s, b);
    }

    /** SM = 01 || S || B. */
    public static byte[] startMessage(byte[] s, byte[] b) {
        if (s.length != S_LEN || b.length < 1 || 1 + S_LEN + b.length > 80) {
            throw new IllegalArgumentException("S must be 8 bytes, B 1..71 bytes");
        }
        return concat(new byte[]{(byte) VERSION}, s, b);
    }

    /** IK = SHA256("DBTE-ID" || I || D), D the ASCII device ID. */
    public static byte[] identityKey(byte identity, String deviceId) {
        return sha256(ascii("DBTE-ID"), new byte[]{identity}, ascii(deviceId));
    }

    /** MS = HMAC(IK, "DBTE-MS" || SM || NA). */
    public static byte[] masterSecret(byte[] identityKey, byte[] startMessage, byte[] appNonce) {
        return hmac(identityKey, ascii("DBTE-MS"), startMessage, appNonce);
    }

    /** NA = AM1[0..16). */
    public static byte[] appNonce(byte[] am1) {
        return Arrays.copyOfRange(am1, 0, NA_LEN);
    }

    /** AM1 = NA || HMAC(MS, "AM1" || NA)[0..10), as the app builds it. */
    public static byte[] am1(byte[] masterSecret, byte[] appNonce) {
        byte[] mac = Arrays.copyOf(hmac(masterSecret, ascii("AM1"), appNonce), MAC1_LEN);
        return concat(appNonce, mac);
    }

    /** True if AM1 is 26 bytes and its MAC matches (constant-time compare). */
    public static boolean verifyAm1(byte[] masterSecret, byte[] am1) {
        return am1 != null && am1.length == AM1_LEN
                && MessageDigest.isEqual(am1(masterSecret, appNonce(am1)), am1);
    }

    /** M2 = HMAC(MS, "M2" || AM1), 32 bytes. */
    public static byte[] m2(byte[] masterSecret, byte[] am1) {
        return hmac(masterSecret, ascii("M2"), am1);
    }

    /** keyC = HMAC(MS, "KC" || u8(k)): commands, app to drive. */
    public static byte[] commandKey(byte[] masterSecret, int key) {
        return hmac(masterSecret, ascii("KC"), new byte[]{(byte) key});
    }

    /** keyS = HMAC(MS, "KS" || u8(k)): replies, drive to app. */
    public static byte[] responseKey(byte[] masterSecret, int key) {
        return hmac(masterSecret, ascii("KS"), new byte[]{(byte) key});
    }

    // ------------------------------------------------------------------ messages

    /** frame = (P XOR keystream) || 4-byte tag. */
    public static byte[] encrypt(byte[] key, int counter, byte[] plain) {
        if (plain.length < 1) {
            throw new IllegalArgumentException("empty message");
        }
        byte[] c = xorKeystream(key, counter, plain);
        return concat(c, tag(key, counter, c));
    }

    /** The plaintext, or null if the frame is too short or its tag does not match. */
    public static byte[] decrypt(byte[] key, int counter, byte[] frame) {
        if (frame == null || frame.length < TAG_LEN + 1) {
            return null;
        }
        byte[] c = Arrays.copyOf(frame, frame.length - TAG_LEN);
        byte[] t = Arrays.copyOfRange(frame, frame.length - TAG_LEN, frame.length);
        if (!MessageDigest.isEqual(tag(key, counter, c), t)) {
            return null;
        }
        return xorKeystream(key, counter, c);
    }

    private static byte[] xorKeystream(byte[] key, int counter, byte[] in) {
        byte[] out = new byte[in.length];
        for (int block = 0; block * 32 < in.length; block++) {
            byte[] ks = hmac(key, ascii("E"), u32(counter), u32(block));
            for (int i = 0; i < 32 && block * 32 + i < in.length; i++) {
                out[block * 32 + i] = (byte) (in[block * 32 + i] ^ ks[i]);
            }
        }
        return out;
    }

    private static byte[] tag(byte[] key, int counter, byte[] c) {
        return Arrays.copyOf(hmac(key, ascii("T"), u32(counter), c), TAG_LEN);
    }

    // ------------------------------------------------------------------ primitives and hex

    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts) {
                mac.update(p);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Big-endian 4 bytes of the counter taken as unsigned 32 bits. */
    public static byte[] u32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    public static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int off = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, off, p.length);
            off += p.length;
        }
        return out;
    }

    /** Upper-case hex without separators, as libdbte returns it. */
    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 15, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(x & 15, 16)));
        }
        return sb.toString();
    }

    /** Hex in either case; whitespace is skipped. */
    public static byte[] fromHex(String hex) {
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }
}
