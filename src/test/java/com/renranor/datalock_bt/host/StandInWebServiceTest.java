package com.renranor.datalock_bt.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in's own rules, called over HTTP as the app calls it. */
public class StandInWebServiceTest {

    private static final String BASE = "http://localhost:8765/";
    private static final String SECRET = "app-secret";

    private final StandInWebService web = new StandInWebService(BASE);
    private String token;

    @Before
    public void setUp() throws Exception {
        web.start();
        token = value(get("get_user_app_token?clientAppCode=DATALOCK_BT&security=2&secret=" + SECRET, null, 200), "AccessToken");
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void callsWithoutTheIssuedTokenAndSecretAreRefused() throws Exception {
        get("check_remote_wipe_reset?login=remotewipe&driveHash=ab&security=2", "wrong", 401);
        String reply = get("check_remote_wipe_reset?login=remotewipe&driveHash=ab&security=2", token, 200);
        assertEquals("true", value(reply, "Ok"));
        assertEquals("false", value(reply, "ResetRequired"));
    }

    @Test
    public void recoveryCodeSentBySmsGivesBackTheLastPasswordSent() throws Exception {
        get("enable_restore_password?enabled=True&driveInfo=UAC_DI_1_0%7CSN1&passwordHash=first%26pw"
                + "&phoneNumber=4915100000&cultureCode=en&clientAppCode=DATALOCK_BT&security=2", token, 200);
        assertEquals("first&pw", web.storedPassword("SN1"));
        String hash = driveHash("SN1");
        get("change_restore_drive_password?&driveHash=" + hash + "&passwordHash=second&clientAppCode=DATALOCK_BT&security=2", token, 200);
        assertEquals("second", web.storedPassword("SN1"));
        get("restore_drive_password?&driveHash=" + hash + "&cultureCode=en&clientAppCode=DATALOCK_BT&security=2", token, 200);
        String code = web.lastSmsCode("+4915100000");

        String wrong = get("submit_restore_password?driveHash=" + hash + "&smsCode=x" + code + "&security=2", token, 200);
        assertEquals("false", value(wrong, "Ok"));
        String right = get("submit_restore_password?driveHash=" + hash + "&smsCode=" + code + "&security=2", token, 200);
        assertEquals("true", value(right, "Ok"));
        assertEquals("second", value(right, "Password"));
    }

    @Test
    public void twoFactorCodeGoesToTheEnrolledPhoneAndRemoteWipeHasNoLicence() throws Exception {
        get("enable_2fa?enabled=True&driveInfo=UAC_DI_1_0%7CSN2&phoneNumber=4420000&smsMessageText=x&security=2", token, 200);
        String hash = driveHash("SN2");
        get("validate_2fa?&driveHash=" + hash + "&smsMessageText=x&security=2", token, 200);
        String code = web.lastSmsCode("4420000");
        assertTrue(code.matches("\\d{6}"));
        String submit = "submit_2fa?driveHash=" + hash + "&smsCode=" + code + "&security=2";
        assertEquals("true", value(get(submit, token, 200), "Ok"));
        assertEquals("false", value(get(submit, token, 200), "Ok"));

        String licence = get("purchase_remote_wipe_licence?login=remotewipe&driveInfo=UAC_DI_1_0%7CSN2&licenseDays=1&security=2", token, 200);
        assertEquals("false", value(licence, "Ok"));
        assertEquals("false", value(licence, "IsLicenseValid"));
        assertEquals("false", value(get("set_remote_wipe_reset?login=remotewipe&driveHash=" + hash + "&Reset=true&security=2", token, 200), "Ok"));
    }

    private static String get(String path, String bearer, int status) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        if (bearer != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            connection.setRequestProperty("RENRANOR-USER-APP-SECRET", SECRET);
        }
        assertEquals(status, connection.getResponseCode());
        try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String value(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
        assertTrue(tag + " in " + xml, matcher.find());
        return matcher.group(1);
    }

    private static String driveHash(String serial) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(("UAC_DI_1_0|" + serial).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
