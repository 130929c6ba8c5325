/*
 * dbte.c - stand-in for libdbte.so, the native secure-session library behind
 * com.renranor.datalock_resources.utils.CPPUtils.
 *
 * WHAT THIS IS
 * The drive vendor's own native secure-session library cannot be obtained. This file is a
 * small replacement written only from its callers in the app (DeviceScanActivity,
 * ActionBroadcastReceiver, DeviceData) and from the BLE framing they impose. Its protocol
 * is NOT the vendor's: it is a self-consistent protocol invented to fit those callers, so
 * that the app can run against a stand-in drive that mirrors the drive side described
 * below. The app loads it with System.loadLibrary("dbte"); CPPUtils only declares the
 * native methods.
 *
 * It has no long-term secret: anyone who sees the plain 0x14 reply (which carries the
 * device ID) and the handshake can derive every key. It binds and authenticates the
 * handshake transcript and gives each message integrity and counter/replay checking,
 * which is what the app and a test need; it is not meant to protect real data.
 *
 * Build (x86_64 or arm64, plain C99, no other libraries):
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       stubs/libdbte/dbte.c -o libdbte.so
 *
 * NOTATION
 *   a || b         concatenation
 *   "AB"           the ASCII bytes of AB, no terminator
 *   u8(v)          one byte
 *   u32(v)         4 bytes, big-endian, of v taken as an unsigned 32-bit number
 *                  (a Java int counter c is encoded as u32(c))
 *   SHA256(m)      SHA-256 (FIPS 180-4), 32 bytes
 *   HMAC(k, m)     HMAC-SHA256 (RFC 2104), 32 bytes; keys longer than 64 bytes are hashed
 *   X[a..b)        bytes a (inclusive) to b (exclusive) of X
 *   Hex strings returned by this library are upper case without separators; hex input may be
 *   upper or lower case and may contain spaces (any whitespace is skipped).
 *
 * VALUES
 *   I   identity byte: the first character of the "prefix" passed to setIdentity /
 *       setIdentitySerialNo, which is also the 1-byte payload of the plain 0x29 (secure
 *       start) command: 0x2A '*' normal drive, 0x23 '#' unpaired keypad drive,
 *       0x31 '1' paired keypad drive.
 *   D   device ID: the ASCII bytes of the drive's device ID (8 bytes; the last 8 bytes of
 *       the plain 0x14 reply). 1..32 bytes accepted.
 *   SM  drive start message, chosen by the drive for each 0x29:
 *         SM = x || S || B,  x = u8(0x01) (protocol version),
 *                            S = 8 random bytes (drive nonce part / session tag),
 *                            B = 16 random bytes (drive contribution).
 *       25 bytes. (This library accepts B of 1..71 bytes; a drive should send 16.)
 *   NA  app nonce: 16 bytes from /dev/urandom, made by composeSecureStart.
 *
 * DERIVATIONS
 *   IK    = SHA256("DBTE-ID" || I || D)                       identity key (generateKey)
 *   MS    = HMAC(IK, "DBTE-MS" || SM || NA)                   master secret
 *                                                             (computeMastersecret)
 *   MAC1  = HMAC(MS, "AM1" || NA)[0..10)
 *   AM1   = NA || MAC1                                        26 bytes (composeSecureFinish)
 *   M2    = HMAC(MS, "M2" || AM1)                             32 bytes, sent by the drive
 *   keyC  = HMAC(MS, "KC" || u8(k))                           32 bytes, app -> drive
 *   keyS  = HMAC(MS, "KS" || u8(k))                           32 bytes, drive -> app
 *       k = the key number the drive sends in its 0x2C reply (0..9, see below).
 *   keyC / keyS travel through Java as 64-character hex strings.
 *
 * MESSAGE CIPHER (native_encryptMessage / native_decryptMessage)
 *   Key K (the 32 bytes of keyC or keyS; 16..64 bytes accepted), counter c, plaintext P of
 *   n bytes (1..1024):
 *     KS_j  = HMAC(K, "E" || u32(c) || u32(j))      j = 0, 1, 2, ...
 *     KSTR  = KS_0 || KS_1 || ...                   (keystream, cut to n bytes)
 *     C     = P XOR KSTR[0..n)
 *     T     = HMAC(K, "T" || u32(c) || C)[0..4)
 *     frame = C || T                                n + 4 bytes (<= 20 for P <= 16)
 *   Decryption recomputes T over the received C and the given counter, compares in
 *   constant time, and only then XORs. A wrong key, wrong counter or altered byte gives "".
 *   The counter is not on the wire; both ends track it. The 4th argument (address) is not
 *   part of the cipher.
 *
 * HANDSHAKE ON THE WIRE (plain frames on 92d71002 / 92d71001; H = [op][status][A][B],
 * flag A bit0 = "more"/long response, bit7 = secured)
 *   1. app  0x29 || I                          (after setIdentity + composeSecureStart)
 *      drive makes SM = 01 || S || B and replies H(A bit0 set) || SM[0..16)
 *   2. app  0x12 || 16 (read response at offset 16)
 *      drive replies H || SM[16..25)             (9 bytes: the frame is 13 < 16 bytes,
 *                                                 which ends the app's read loop; in general
 *                                                 the last part must be <= 11 bytes, a bare H
 *                                                 if SM ends on a 16-byte boundary)
 *      app: receiveSecureStart(hex SM), setIdentitySerialNo(I, D), generateKey,
 *           computeMastersecret, composeSecureFinish -> AM1
 *   3. app  0x11 || AM1[0..9)     drive replies H     (plain append argument)
 *      app  0x11 || AM1[9..18)    drive replies H
 *      app  0x2A || AM1[18..26)   (secure finish)
 *      drive: AM1 = the three payloads concatenated (26 bytes); NA = AM1[0..16);
 *             computes IK, MS from its own I (from 0x29), D, SM and this NA; checks
 *             AM1[16..26) == HMAC(MS, "AM1" || NA)[0..10) (constant time).
 *             Bad MAC: reply [2A 06 A B] (invalid secure finalization) and stop.
 *             Good: M2 = HMAC(MS, "M2" || AM1); reply H(A bit0 set) || M2[0..16)
 *   4. app  0x12 || 16           drive replies H || M2[16..32)
 *      app: receiveSecureFinish(hex M2) -> "OK" / "FAIL"
 *   5. app  0x2C (secure query)
 *      drive replies H(A bit7 set) || p0 || k || p2 || p3 || p4 || session ID (<= 11 bytes)
 *        k  = key number 0x00..0x09 (the app reads the hex digits as decimal)
 *        p3 = first reply (status) counter, p4 = command counter base (1 byte each)
 *      both sides: keyC = HMAC(MS, "KC" || u8(k)), keyS = HMAC(MS, "KS" || u8(k))
 *   6. secure commands (app -> 92d71004): frame(keyC, c, command bytes); the app's first
 *      command uses c = p4 + 1 and each later command the next value (a retried command
 *      gets a new counter, so a drive should accept any c greater than the last accepted
 *      one within a small window, and reject the rest).
 *      secure replies (drive -> 92d71003): frame(keyS, r, reply bytes); the first reply uses
 *      r = p3 and each later reply r + 1. The app starts at p3 and, when a decryption fails,
 *      tries the next counter (about five times).
 *
 * APP-SIDE CALL ORDER (all take the drive address as the last argument; state is kept per
 * address in this library, at most 8 drives, least recently used one replaced)
 *   setIdentity(prefix) -> "OK"            starts a new session for the address, sets I
 *   composeSecureStart  -> hex NA          fresh NA, forgets SM and everything derived
 *   receiveSecureStart(hex SM) -> "OK"
 *   setIdentitySerialNo(prefix, D) -> "OK" sets I again and D
 *   generateKey -> "OK"                    IK
 *   computeMastersecret -> "OK"            MS (needs IK, SM, NA)
 *   composeSecureFinish -> hex AM1         (26 bytes = 52 hex characters)
 *   receiveSecureFinish(hex M2) -> "OK" | "FAIL"
 *   computeSessionKeyIVCMD(k) -> hex keyC, computeSessionKeyIVRSP(k) -> hex keyS
 *       (only after receiveSecureFinish returned "OK"; otherwise "")
 *   native_encryptMessage(c, hex P, keyC, addr) / native_decryptMessage(c, hex frame, keyS,
 *       addr): stateless.
 *   A call made out of order returns "ERROR: <reason>" (composeSecureFinish and the key
 *   functions return "" instead) and changes nothing. getStringByte(hex) returns the bytes,
 *   or null for malformed hex. printSecureState prints non-secret state to stderr.
 *
 * The session calls are meant to come from one thread (the app makes them on its main
 * thread); encrypt, decrypt and getStringByte touch no shared state.
 */

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------- SHA-256, HMAC-SHA256 */

typedef struct {
    uint32_t h[8];
    uint64_t total;
    uint8_t buf[64];
    size_t used;
} sha256_ctx;

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR32(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *c, const uint8_t *p)
{
    uint32_t w[64], a, b, d, e, f, g, h, cc, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 |
               (uint32_t)p[4 * i + 2] << 8 | (uint32_t)p[4 * i + 3];
    for (i = 16; i < 64; i++) {
        uint32_t s0 = ROR32(w[i - 15], 7) ^ ROR32(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR32(w[i - 2], 17) ^ ROR32(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3];
    e = c->h[4]; f = c->h[5]; g = c->h[6]; h = c->h[7];
    for (i = 0; i < 64; i++) {
        t1 = h + (ROR32(e, 6) ^ ROR32(e, 11) ^ ROR32(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        t2 = (ROR32(a, 2) ^ ROR32(a, 13) ^ ROR32(a, 22)) + ((a & b) ^ (a & cc) ^ (b & cc));
        h = g; g = f; f = e; e = d + t1;
        d = cc; cc = b; b = a; a = t1 + t2;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d;
    c->h[4] += e; c->h[5] += f; c->h[6] += g; c->h[7] += h;
}

static void sha256_init(sha256_ctx *c)
{
    static const uint32_t iv[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(c->h, iv, sizeof iv);
    c->total = 0;
    c->used = 0;
}

static void sha256_update(sha256_ctx *c, const void *data, size_t len)
{
    const uint8_t *p = (const uint8_t *)data;
    c->total += len;
    while (len > 0) {
        size_t take = 64 - c->used;
        if (take > len)
            take = len;
        memcpy(c->buf + c->used, p, take);
        c->used += take;
        p += take;
        len -= take;
        if (c->used == 64) {
            sha256_block(c, c->buf);
            c->used = 0;
        }
    }
}

static void sha256_final(sha256_ctx *c, uint8_t out[32])
{
    uint64_t bits = c->total * 8;
    uint8_t pad = 0x80, zero = 0, len8[8];
    int i;
    sha256_update(c, &pad, 1);
    while (c->used != 56)
        sha256_update(c, &zero, 1);
    for (i = 0; i < 8; i++)
        len8[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha256_update(c, len8, 8);
    for (i = 0; i < 8; i++) {
        out[4 * i] = (uint8_t)(c->h[i] >> 24);
        out[4 * i + 1] = (uint8_t)(c->h[i] >> 16);
        out[4 * i + 2] = (uint8_t)(c->h[i] >> 8);
        out[4 * i + 3] = (uint8_t)c->h[i];
    }
}

typedef struct {
    sha256_ctx inner;
    uint8_t opad[64];
} hmac_ctx;

static void hmac_init(hmac_ctx *m, const uint8_t *key, size_t klen)
{
    uint8_t k[64], ipad[64];
    int i;
    memset(k, 0, sizeof k);
    if (klen > 64) {
        sha256_ctx t;
        sha256_init(&t);
        sha256_update(&t, key, klen);
        sha256_final(&t, k);
    } else if (klen > 0) {
        memcpy(k, key, klen);
    }
    for (i = 0; i < 64; i++) {
        ipad[i] = k[i] ^ 0x36;
        m->opad[i] = k[i] ^ 0x5c;
    }
    sha256_init(&m->inner);
    sha256_update(&m->inner, ipad, 64);
}

static void hmac_update(hmac_ctx *m, const void *data, size_t len)
{
    sha256_update(&m->inner, data, len);
}

static void hmac_final(hmac_ctx *m, uint8_t out[32])
{
    uint8_t ih[32];
    sha256_ctx o;
    sha256_final(&m->inner, ih);
    sha256_init(&o);
    sha256_update(&o, m->opad, 64);
    sha256_update(&o, ih, 32);
    sha256_final(&o, out);
}

static void put_u32(uint8_t out[4], uint32_t v)
{
    out[0] = (uint8_t)(v >> 24);
    out[1] = (uint8_t)(v >> 16);
    out[2] = (uint8_t)(v >> 8);
    out[3] = (uint8_t)v;
}

/* HMAC(key, label || data) */
static void hmac_label(const uint8_t *key, size_t klen, const char *label,
                       const uint8_t *data, size_t dlen, uint8_t out[32])
{
    hmac_ctx m;
    hmac_init(&m, key, klen);
    hmac_update(&m, label, strlen(label));
    hmac_update(&m, data, dlen);
    hmac_final(&m, out);
}

static int equal_ct(const uint8_t *a, const uint8_t *b, size_t n)
{
    uint8_t diff = 0;
    size_t i;
    for (i = 0; i < n; i++)
        diff |= (uint8_t)(a[i] ^ b[i]);
    return diff == 0;
}

/* ---------------------------------------------------------------- message cipher */

#define MAX_MSG 1024
#define TAG_LEN 4

static void msg_keystream_xor(const uint8_t *key, size_t klen, uint32_t ctr,
                              const uint8_t *in, uint8_t *out, size_t n)
{
    uint8_t hdr[9], blk[32];
    uint32_t j;
    size_t off = 0, i;
    hdr[0] = 'E';
    put_u32(hdr + 1, ctr);
    for (j = 0; off < n; j++) {
        hmac_ctx m;
        put_u32(hdr + 5, j);
        hmac_init(&m, key, klen);
        hmac_update(&m, hdr, 9);
        hmac_final(&m, blk);
        for (i = 0; i < 32 && off < n; i++, off++)
            out[off] = in[off] ^ blk[i];
    }
}

static void msg_tag(const uint8_t *key, size_t klen, uint32_t ctr,
                    const uint8_t *c, size_t n, uint8_t tag[TAG_LEN])
{
    uint8_t hdr[5], full[32];
    hmac_ctx m;
    hdr[0] = 'T';
    put_u32(hdr + 1, ctr);
    hmac_init(&m, key, klen);
    hmac_update(&m, hdr, 5);
    hmac_update(&m, c, n);
    hmac_final(&m, full);
    memcpy(tag, full, TAG_LEN);
}

/* ---------------------------------------------------------------- hex */

static int hex_val(char ch)
{
    if (ch >= '0' && ch <= '9') return ch - '0';
    if (ch >= 'a' && ch <= 'f') return ch - 'a' + 10;
    if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;
    return -1;
}

/* Decodes hex, skipping whitespace. Returns the byte count, or -1 if malformed or > cap. */
static long hex_decode(const char *s, uint8_t *out, size_t cap)
{
    size_t n = 0;
    int hi = -1;
    for (; *s; s++) {
        int v;
        if (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n')
            continue;
        v = hex_val(*s);
        if (v < 0)
            return -1;
        if (hi < 0) {
            hi = v;
        } else {
            if (n >= cap)
                return -1;
            out[n++] = (uint8_t)(hi << 4 | v);
            hi = -1;
        }
    }
    return hi < 0 ? (long)n : -1;
}

/* out must hold 2 * n + 1 characters */
static void hex_encode(const uint8_t *in, size_t n, char *out)
{
    static const char digits[] = "0123456789ABCDEF";
    size_t i;
    for (i = 0; i < n; i++) {
        out[2 * i] = digits[in[i] >> 4];
        out[2 * i + 1] = digits[in[i] & 15];
    }
    out[2 * n] = 0;
}

/* ---------------------------------------------------------------- per-address state */

#define MAX_SESSIONS 8
#define ADDR_LEN 64
#define NA_LEN 16
#define SM_MIN 10
#define SM_MAX 80
#define DEV_MAX 32
#define MAC1_LEN 10
#define AM1_LEN (NA_LEN + MAC1_LEN)
#define M2_LEN 32

typedef struct {
    int used;
    unsigned long last_use;
    char addr[ADDR_LEN];
    int have_id, have_dev, have_na, have_sm, have_ik, have_ms, have_am1;
    int m2_state; /* 0 not checked, 1 verified, -1 failed */
    uint8_t id;
    uint8_t dev[DEV_MAX];
    size_t dev_len;
    uint8_t na[NA_LEN];
    uint8_t sm[SM_MAX];
    size_t sm_len;
    uint8_t ik[32];
    uint8_t ms[32];
    uint8_t am1[AM1_LEN];
} session;

static session g_sessions[MAX_SESSIONS];
static unsigned long g_tick;

static int addr_equal(const char *a, const char *b)
{
    for (; *a && *b; a++, b++) {
        char x = *a, y = *b;
        if (x >= 'a' && x <= 'z') x = (char)(x - 32);
        if (y >= 'a' && y <= 'z') y = (char)(y - 32);
        if (x != y)
            return 0;
    }
    return *a == *b;
}

/* Forgets everything derived after the step that is being redone. */
static void forget_from_sm(session *s)
{
    s->have_sm = 0;
    s->sm_len = 0;
    memset(s->sm, 0, sizeof s->sm);
}

static void forget_from_ik(session *s)
{
    s->have_ik = s->have_ms = s->have_am1 = 0;
    s->m2_state = 0;
    memset(s->ik, 0, sizeof s->ik);
    memset(s->ms, 0, sizeof s->ms);
    memset(s->am1, 0, sizeof s->am1);
}

static session *find_session(const char *addr, int create)
{
    char key[ADDR_LEN];
    session *victim = NULL;
    int i;
    strncpy(key, addr ? addr : "", ADDR_LEN - 1);
    key[ADDR_LEN - 1] = 0;
    for (i = 0; i < MAX_SESSIONS; i++) {
        session *s = &g_sessions[i];
        if (s->used && addr_equal(s->addr, key)) {
            s->last_use = ++g_tick;
            return s;
        }
    }
    if (!create)
        return NULL;
    for (i = 0; i < MAX_SESSIONS; i++) {
        session *s = &g_sessions[i];
        if (!s->used) {
            victim = s;
            break;
        }
        if (victim == NULL || s->last_use < victim->last_use)
            victim = s;
    }
    memset(victim, 0, sizeof *victim);
    victim->used = 1;
    victim->last_use = ++g_tick;
    memcpy(victim->addr, key, ADDR_LEN);
    return victim;
}

static int random_bytes(uint8_t *out, size_t n)
{
    FILE *f = fopen("/dev/urandom", "rb");
    size_t got;
    if (f == NULL)
        return 0;
    got = fread(out, 1, n, f);
    fclose(f);
    return got == n;
}

/* ---------------------------------------------------------------- JNI helpers */

/* Copy of a Java string as modified UTF-8 (plain ASCII for everything used here); NULL for null. */
static char *jstr_dup(JNIEnv *env, jstring js)
{
    const char *p;
    char *copy;
    if (js == NULL)
        return NULL;
    p = (*env)->GetStringUTFChars(env, js, NULL);
    if (p == NULL)
        return NULL;
    copy = (char *)malloc(strlen(p) + 1);
    if (copy != NULL)
        strcpy(copy, p);
    (*env)->ReleaseStringUTFChars(env, js, p);
    return copy;
}

static jstring jstr(JNIEnv *env, const char *s)
{
    return (*env)->NewStringUTF(env, s);
}

static jstring jhex(JNIEnv *env, const uint8_t *b, size_t n)
{
    char *buf = (char *)malloc(2 * n + 1);
    jstring r;
    if (buf == NULL)
        return jstr(env, "");
    hex_encode(b, n, buf);
    r = jstr(env, buf);
    free(buf);
    return r;
}

/* Session for the address argument, created if asked; NULL only if create == 0 and none. */
static session *session_arg(JNIEnv *env, jstring jaddr, int create)
{
    char *addr = jstr_dup(env, jaddr);
    session *s = find_session(addr, create);
    free(addr);
    return s;
}

/* First character of a prefix string as the identity byte; -1 if null or empty. */
static int identity_arg(JNIEnv *env, jstring jprefix)
{
    char *p = jstr_dup(env, jprefix);
    int id = (p != NULL && p[0] != 0) ? (uint8_t)p[0] : -1;
    free(p);
    return id;
}

#define JFN(name) Java_com_renranor_datalock_1resources_utils_CPPUtils_##name

/* ---------------------------------------------------------------- handshake */

JNIEXPORT jstring JNICALL JFN(setIdentity)(JNIEnv *env, jobject self, jstring jprefix, jstring jaddr)
{
    int id = identity_arg(env, jprefix);
    session *s;
    (void)self;
    if (id < 0)
        return jstr(env, "ERROR: empty identity prefix");
    s = session_arg(env, jaddr, 1);
    s->have_id = 1;
    s->id = (uint8_t)id;
    s->have_dev = 0;
    s->dev_len = 0;
    s->have_na = 0;
    memset(s->na, 0, sizeof s->na);
    forget_from_sm(s);
    forget_from_ik(s);
    return jstr(env, "OK");
}

JNIEXPORT jstring JNICALL JFN(setIdentitySerialNo)(JNIEnv *env, jobject self, jstring jprefix,
                                                  jstring jdev, jstring jaddr)
{
    int id = identity_arg(env, jprefix);
    char *dev;
    size_t n;
    session *s;
    (void)self;
    if (id < 0)
        return jstr(env, "ERROR: empty identity prefix");
    dev = jstr_dup(env, jdev);
    n = dev ? strlen(dev) : 0;
    if (n == 0 || n > DEV_MAX) {
        free(dev);
        return jstr(env, "ERROR: device ID must be 1..32 bytes");
    }
    s = session_arg(env, jaddr, 1);
    s->have_id = 1;
    s->id = (uint8_t)id;
    memcpy(s->dev, dev, n);
    s->dev_len = n;
    s->have_dev = 1;
    free(dev);
    forget_from_ik(s);
    return jstr(env, "OK");
}

JNIEXPORT jstring JNICALL JFN(composeSecureStart)(JNIEnv *env, jobject self, jstring jaddr)
{
    session *s = session_arg(env, jaddr, 1);
    (void)self;
    s->have_na = 0;
    forget_from_sm(s);
    forget_from_ik(s);
    if (!random_bytes(s->na, NA_LEN))
        return jstr(env, "ERROR: no random source");
    s->have_na = 1;
    return jhex(env, s->na, NA_LEN);
}

JNIEXPORT jstring JNICALL JFN(receiveSecureStart)(JNIEnv *env, jobject self, jstring jhexsm, jstring jaddr)
{
    uint8_t sm[SM_MAX];
    char *hx = jstr_dup(env, jhexsm);
    long n = hx ? hex_decode(hx, sm, sizeof sm) : -1;
    session *s;
    (void)self;
    free(hx);
    if (n < SM_MIN)
        return jstr(env, "ERROR: start message must be 10..80 bytes of hex");
    if (sm[0] != 0x01)
        return jstr(env, "ERROR: unknown start message version");
    s = session_arg(env, jaddr, 1);
    forget_from_ik(s);
    memcpy(s->sm, sm, (size_t)n);
    s->sm_len = (size_t)n;
    s->have_sm = 1;
    return jstr(env, "OK");
}

JNIEXPORT jstring JNICALL JFN(generateKey)(JNIEnv *env, jobject self, jstring jaddr)
{
    session *s = session_arg(env, jaddr, 0);
    sha256_ctx c;
    (void)self;
    if (s == NULL || !s->have_id || !s->have_dev)
        return jstr(env, "ERROR: identity and device ID not set");
    forget_from_ik(s);
    sha256_init(&c);
    sha256_update(&c, "DBTE-ID", 7);
    sha256_update(&c, &s->id, 1);
    sha256_update(&c, s->dev, s->dev_len);
    sha256_final(&c, s->ik);
    s->have_ik = 1;
    return jstr(env, "OK");
}

JNIEXPORT jstring JNICALL JFN(computeMastersecret)(JNIEnv *env, jobject self, jstring jaddr)
{
    session *s = session_arg(env, jaddr, 0);
    hmac_ctx m;
    (void)self;
    if (s == NULL || !s->have_ik || !s->have_sm || !s->have_na)
        return jstr(env, "ERROR: needs generateKey, receiveSecureStart and composeSecureStart");
    hmac_init(&m, s->ik, 32);
    hmac_update(&m, "DBTE-MS", 7);
    hmac_update(&m, s->sm, s->sm_len);
    hmac_update(&m, s->na, NA_LEN);
    hmac_final(&m, s->ms);
    s->have_ms = 1;
    s->have_am1 = 0;
    s->m2_state = 0;
    return jstr(env, "OK");
}

JNIEXPORT jstring JNICALL JFN(composeSecureFinish)(JNIEnv *env, jobject self, jstring jaddr)
{
    session *s = session_arg(env, jaddr, 0);
    uint8_t mac[32];
    (void)self;
    if (s == NULL || !s->have_ms)
        return jstr(env, "");
    hmac_label(s->ms, 32, "AM1", s->na, NA_LEN, mac);
    memcpy(s->am1, s->na, NA_LEN);
    memcpy(s->am1 + NA_LEN, mac, MAC1_LEN);
    s->have_am1 = 1;
    s->m2_state = 0;
    return jhex(env, s->am1, AM1_LEN);
}

JNIEXPORT jstring JNICALL JFN(receiveSecureFinish)(JNIEnv *env, jobject self, jstring jm2, jstring jaddr)
{
    session *s = session_arg(env, jaddr, 0);
    uint8_t got[M2_LEN + 1], want[32];
    char *hx;
    long n;
    (void)self;
    if (s == NULL || !s->have_am1)
        return jstr(env, "ERROR: composeSecureFinish not done");
    hx = jstr_dup(env, jm2);
    n = hx ? hex_decode(hx, got, sizeof got) : -1;
    free(hx);
    hmac_label(s->ms, 32, "M2", s->am1, AM1_LEN, want);
    s->m2_state = (n == M2_LEN && equal_ct(got, want, M2_LEN)) ? 1 : -1;
    return jstr(env, s->m2_state == 1 ? "OK" : "FAIL");
}

static jstring session_key(JNIEnv *env, jint key, jstring jaddr, const char *label)
{
    session *s = session_arg(env, jaddr, 0);
    uint8_t k = (uint8_t)key, out[32];
    if (s == NULL || s->m2_state != 1 || key < 0 || key > 255)
        return jstr(env, "");
    hmac_label(s->ms, 32, label, &k, 1, out);
    return jhex(env, out, 32);
}

JNIEXPORT jstring JNICALL JFN(computeSessionKeyIVCMD)(JNIEnv *env, jobject self, jint key, jstring jaddr)
{
    (void)self;
    return session_key(env, key, jaddr, "KC");
}

JNIEXPORT jstring JNICALL JFN(computeSessionKeyIVRSP)(JNIEnv *env, jobject self, jint key, jstring jaddr)
{
    (void)self;
    return session_key(env, key, jaddr, "KS");
}

JNIEXPORT void JNICALL JFN(printSecureState)(JNIEnv *env, jobject self, jstring jaddr)
{
    char *addr = jstr_dup(env, jaddr);
    session *s = find_session(addr, 0);
    char na[2 * NA_LEN + 1], sm[2 * SM_MAX + 1];
    (void)self;
    if (s == NULL) {
        fprintf(stderr, "dbte [%s]: no session\n", addr ? addr : "(null)");
    } else {
        hex_encode(s->na, s->have_na ? NA_LEN : 0, na);
        hex_encode(s->sm, s->sm_len, sm);
        char id[3] = "--";
        if (s->have_id)
            hex_encode(&s->id, 1, id);
        fprintf(stderr, "dbte [%s]: identity=%s deviceID=%d bytes NA=%s SM=%s IK=%s MS=%s AM1=%s M2=%s\n",
                s->addr, id, s->have_dev ? (int)s->dev_len : 0,
                na, sm, s->have_ik ? "yes" : "no", s->have_ms ? "yes" : "no",
                s->have_am1 ? "yes" : "no",
                s->m2_state == 1 ? "verified" : s->m2_state < 0 ? "FAILED" : "pending");
    }
    fflush(stderr);
    free(addr);
}

/* ---------------------------------------------------------------- messages */

/* Decodes a session key (at least 16 bytes); returns its length or -1. */
static long key_arg(JNIEnv *env, jstring jkey, uint8_t out[64])
{
    char *hx = jstr_dup(env, jkey);
    long n = hx ? hex_decode(hx, out, 64) : -1;
    free(hx);
    return n >= 16 ? n : -1;
}

JNIEXPORT jstring JNICALL JFN(native_1encryptMessage)(JNIEnv *env, jobject self, jint counter,
                                                     jstring jplain, jstring jkey, jstring jaddr)
{
    uint8_t key[64], p[MAX_MSG], c[MAX_MSG + TAG_LEN];
    long klen = key_arg(env, jkey, key), n;
    char *hx;
    (void)self;
    (void)jaddr;
    if (klen < 0)
        return jstr(env, "");
    hx = jstr_dup(env, jplain);
    n = hx ? hex_decode(hx, p, sizeof p) : -1;
    free(hx);
    if (n < 1)
        return jstr(env, "");
    msg_keystream_xor(key, (size_t)klen, (uint32_t)counter, p, c, (size_t)n);
    msg_tag(key, (size_t)klen, (uint32_t)counter, c, (size_t)n, c + n);
    return jhex(env, c, (size_t)n + TAG_LEN);
}

JNIEXPORT jstring JNICALL JFN(native_1decryptMessage)(JNIEnv *env, jobject self, jint counter,
                                                     jstring jcipher, jstring jkey, jstring juuid)
{
    uint8_t key[64], c[MAX_MSG + TAG_LEN], p[MAX_MSG], tag[TAG_LEN];
    long klen = key_arg(env, jkey, key), n;
    char *hx;
    (void)self;
    (void)juuid;
    if (klen < 0)
        return jstr(env, "");
    hx = jstr_dup(env, jcipher);
    n = hx ? hex_decode(hx, c, sizeof c) : -1;
    free(hx);
    if (n < TAG_LEN + 1)
        return jstr(env, "");
    n -= TAG_LEN;
    msg_tag(key, (size_t)klen, (uint32_t)counter, c, (size_t)n, tag);
    if (!equal_ct(tag, c + n, TAG_LEN))
        return jstr(env, "");
    msg_keystream_xor(key, (size_t)klen, (uint32_t)counter, c, p, (size_t)n);
    return jhex(env, p, (size_t)n);
}

JNIEXPORT jbyteArray JNICALL JFN(getStringByte)(JNIEnv *env, jobject self, jstring jhexs)
{
    char *hx = jstr_dup(env, jhexs);
    size_t cap = hx ? strlen(hx) / 2 + 1 : 0;
    uint8_t *buf = hx ? (uint8_t *)malloc(cap) : NULL;
    long n = buf ? hex_decode(hx, buf, cap) : -1;
    jbyteArray arr = NULL;
    (void)self;
    if (n >= 0) {
        arr = (*env)->NewByteArray(env, (jsize)n);
        if (arr != NULL && n > 0)
            (*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)buf);
    }
    free(buf);
    free(hx);
    return arr;
}
