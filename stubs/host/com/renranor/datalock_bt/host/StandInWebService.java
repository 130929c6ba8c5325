package com.renranor.datalock_bt.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Stand-in for the vendor's web service, which can't be had here: its sign-in, its SMS service and
 * its server that commands drives. It serves the calls the app makes (E1-E10 in the project's
 * notes) on localhost, at the BASE_URL it is given, from its own state:
 * <ul>
 * <li>access tokens it issued, each for one app secret; every call but the token call must carry
 * "Authorization: Bearer &lt;token&gt;" and that secret in "RENRANOR-USER-APP-SECRET", or gets 401;</li>
 * <li>per drive (keyed by driveHash, the SHA-1 hex of driveInfo "UAC_DI_1_0|serial"): the password
 * last sent for it, the phones enrolled for password recovery and for 2FA, and the SMS code
 * waiting for each;</li>
 * <li>the last SMS code sent to each phone. "Sending" an SMS prints it to System.out.</li>
 * </ul>
 * Remote wipe needs a licence, which is bought: as a licence server this one refuses every
 * purchase, so a drive's reset request is refused and no reset is ever pending.
 * Replies are XML with a "check-sum" header holding the decimal CRC32 of the UTF-8 body.
 */
public final class StandInWebService {

    private static final String DRIVE_INFO_PREFIX = "UAC_DI_1_0|";

    private final int port;
    private final String basePath;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> secretByToken = new HashMap<>();
    private final Map<String, Drive> drives = new HashMap<>();
    private final Map<String, String> lastCodeByPhone = new HashMap<>();
    private HttpServer server;

    /** What the service keeps for one drive. */
    private static final class Drive {
        String password;
        String recoveryPhone;
        String recoveryCode;
        String twoFactorPhone;
        String twoFactorCode;
    }

    /** A service for the app's BASE_URL, e.g. "http://localhost:8765/". */
    public StandInWebService(String baseUrl) {
        URI uri = URI.create(baseUrl);
        port = uri.getPort();
        basePath = uri.getPath();
    }

    /** Starts answering on the loopback address at BASE_URL's port. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(basePath, this::handle);
        server.start();
        System.out.println("StandInWebService: listening on http://localhost:" + port + basePath);
    }

    /** Stops at once; the port then refuses connections. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The last SMS code sent to the phone (digits with country code, "+" optional), or null. */
    public synchronized String lastSmsCode(String phone) {
        return lastCodeByPhone.get(phone.replace("+", ""));
    }

    /** The password kept for the drive with this serial number, or null. */
    public synchronized String storedPassword(String serial) {
        Drive drive = drives.get(sha1(DRIVE_INFO_PREFIX + serial));
        return drive == null ? null : drive.password;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        System.out.println("StandInWebService: " + exchange.getRequestMethod() + " "
                + uri.toString().replaceAll("(passwordHash=)[^&]*", "$1***"));
        String name = uri.getPath().substring(basePath.length());
        int status = 200;
        String body;
        try {
            Map<String, String> query = parseQuery(uri.getRawQuery());
            synchronized (this) {
                if (name.equals("get_user_app_token")) {
                    body = issueToken(query);
                } else if (!isAuthorized(exchange.getRequestHeaders())) {
                    status = 401;
                    body = answer(false, "The access token or app secret is not valid", "");
                } else {
                    body = answerCall(name, query);
                    if (body == null) {
                        status = 404;
                        body = answer(false, "No such service: " + name, "");
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            body = answer(false, e.getMessage(), "");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.getResponseHeaders().set("check-sum", String.valueOf(crc.getValue()));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** E1: a new token for the app secret. */
    private String issueToken(Map<String, String> query) {
        String secret = required(query, "secret");
        String token = newToken();
        secretByToken.put(token, secret);
        return "<TokenResult>" + element("AccessToken", token) + element("RefreshToken", newToken())
                + element("Ok", "true") + "</TokenResult>";
    }

    private boolean isAuthorized(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        String secret = headers.getFirst("RENRANOR-USER-APP-SECRET");
        if (authorization == null || secret == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        return secret.equals(secretByToken.get(authorization.substring("Bearer ".length())));
    }

    /** E2-E10; null for an unknown name. */
    private String answerCall(String name, Map<String, String> query) {
        switch (name) {
            case "validate_2fa": {
                Drive drive = drives.get(driveHash(query));
                if (drive == null || drive.twoFactorPhone == null) {
                    return answer(false, "2FA is not enabled for this drive", "");
                }
                drive.twoFactorCode = sendSms(drive.twoFactorPhone);
                return answer(true, "A code was sent to +" + drive.twoFactorPhone, "");
            }
            case "check_remote_wipe_reset":
                driveHash(query);
                return answer(true, "No reset is pending", element("ResetRequired", "false"));
            case "restore_drive_password": {
                Drive drive = drives.get(driveHash(query));
                if (drive == null || drive.recoveryPhone == null) {
                    return answer(false, "Password recovery is not enabled for this drive", "");
                }
                drive.recoveryCode = sendSms(drive.recoveryPhone);
                return answer(true, "A code was sent to +" + drive.recoveryPhone, "");
            }
            case "change_restore_drive_password":
                drive(driveHash(query)).password = required(query, "passwordHash");
                return answer(true, "Password stored", "");
            case "enable_restore_password": {
                Drive drive = drive(sha1(required(query, "driveInfo")));
                drive.password = required(query, "passwordHash");
                drive.recoveryPhone = required(query, "phoneNumber");
                drive.recoveryCode = sendSms(drive.recoveryPhone);
                return answer(true, "A code was sent to +" + drive.recoveryPhone, "");
            }
            case "enable_2fa": {
                Drive drive = drive(sha1(required(query, "driveInfo")));
                drive.twoFactorPhone = required(query, "phoneNumber");
                drive.twoFactorCode = sendSms(drive.twoFactorPhone);
                return answer(true, "A code was sent to +" + drive.twoFactorPhone, "");
            }
            case "purchase_remote_wipe_licence":
                required(query, "driveInfo");
                return answer(false, "No remote wipe licence can be bought here", element("IsLicenseValid", "false"));
            case "set_remote_wipe_reset":
                driveHash(query);
                return answer(false, "The drive has no remote wipe licence", "");
            case "submit_2fa": {
                Drive drive = drives.get(driveHash(query));
                String code = required(query, "smsCode");
                if (drive == null || !code.equals(drive.twoFactorCode)) {
                    return answer(false, "The SMS code is not valid", "");
                }
                drive.twoFactorCode = null;
                return answer(true, "Code accepted", "");
            }
            case "submit_restore_password": {
                Drive drive = drives.get(driveHash(query));
                String code = required(query, "smsCode");
                if (drive == null || !code.equals(drive.recoveryCode)) {
                    return answer(false, "The SMS code is not valid", "");
                }
                drive.recoveryCode = null;
                return answer(true, "Code accepted", element("Password", drive.password));
            }
            default:
                return null;
        }
    }

    private Drive drive(String driveHash) {
        return drives.computeIfAbsent(driveHash, hash -> new Drive());
    }

    private String sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        lastCodeByPhone.put(phone, code);
        System.out.println("SMS to +" + phone + ": code " + code);
        return code;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xFF));
        }
        return token.toString();
    }

    private static String driveHash(Map<String, String> query) {
        return required(query, "driveHash").toLowerCase();
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing parameter: " + name);
        }
        return value;
    }

    /** Query parameters; empty parts, as in "validate_2fa?&driveHash=...", are skipped. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String part : rawQuery.split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(part.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** SHA-1 hex (lowercase) of the text's ISO-8859-1 bytes, as the app computes driveHash. */
    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String answer(boolean ok, String message, String more) {
        return "<GeneralAnswer>" + element("Ok", String.valueOf(ok)) + element("Message", message) + more
                + "</GeneralAnswer>";
    }

    private static String element(String name, String text) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }
}
