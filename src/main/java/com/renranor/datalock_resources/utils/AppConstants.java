package com.renranor.datalock_resources.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;

import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.webservices.SimpleSHA;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by every screen: web error handling, receiver registration, alerts,
 * encryption of stored strings, and hex/byte conversions for drive responses.
 */
public class AppConstants {

    private static final String TAG = "AppConstants";

    /**
     * Failed web calls in a row. Every success handler sets it back to 0.
     */
    public static int errorCounter = 0;
    private static final int MAX_ERROR_COUNT = 3;

    private static final String KEY_PREFS = "app_keys";
    private static final String KEY_AES = "aes_key";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static SecretKey secretKey;

    /**
     * Counts a failed web call. Below MAX_ERROR_COUNT failures in a row, listener.onError() runs
     * so the caller can retry. At the limit the counter is reset, nothing is retried, and if
     * context is an Activity a connection error alert is shown.
     */
    public static void handleError(Context context, VolleyError error, OnErrorListener listener) {
        errorCounter++;
        AppLog.e(TAG, "Web call failed (" + errorCounter + "): " + error);
        if (errorCounter < MAX_ERROR_COUNT) {
            listener.onError();
            return;
        }
        errorCounter = 0;
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            ShowAlertWithOneButton(context.getString(R.string.Alert_Connection_Error_Title),
                    getErrorMessage(context, error), null, false, context);
        }
    }

    /**
     * No connection and timeouts get the no-internet text; anything the server answered gets a
     * server error text with the HTTP status when there is one.
     */
    private static String getErrorMessage(Context context, VolleyError error) {
        if (error instanceof NetworkError || error instanceof TimeoutError) {
            return context.getString(R.string.Alert_No_Internet_Message);
        }
        if (error != null && error.networkResponse != null) {
            return "The server could not complete the request (HTTP " + error.networkResponse.statusCode + ").";
        }
        return "The server could not complete the request.";
    }

    /**
     * Whether the phone has a network that reaches the internet, as ConnectivityManager reports
     * it. No request is made, so this is safe on the UI thread and returns at once; timeoutMs is
     * an upper bound that this check never needs.
     */
    public static boolean isInternetAvailable(long timeoutMs) {
        ConnectivityManager manager = (ConnectivityManager) DataLockApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Registers the receiver for the filter's actions. It is exported on API 33+, because the
     * sibling apps send some of these broadcasts. Calling it again for the same receiver adds the
     * new filter.
     */
    public static void registerAppBroadcast(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Shows a one-button alert. A null button text shows "OK".
     */
    public static void ShowAlertWithOneButton(String title, String msg, String button, boolean cancelable, Context context) {
        ShowAlertWithOneButton(title, msg, button, cancelable, context, null);
    }

    /**
     * Same as the overload above; the listener, if not null, runs when the button is pressed.
     */
    public static void ShowAlertWithOneButton(String title, String msg, String button, boolean cancelable, Context context, final OnAlertButtonListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(button != null ? button : context.getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        builder.create().show();
    }

    /**
     * One-button alert whose button closes the activity. A null button text shows "OK".
     */
    public static void ShowAlertWithFinnish(String title, String msg, String button, boolean cancelable, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(button != null ? button : activity.getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Encrypts with AES-GCM under the app key. The result is Base64 of a random 12-byte IV
     * followed by the ciphertext, so the same text encrypts differently each time.
     */
    public static String encryptString(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] output = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, output, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    /**
     * Reverses encryptString. "" gives "". Anything that is not a value from encryptString
     * (e.g. a plaintext value stored by an older version) throws IllegalBlockSizeException, which
     * callers take as "stored unencrypted".
     */
    public static String decryptString(String text) throws IllegalBlockSizeException {
        if (text.isEmpty()) {
            return "";
        }
        try {
            byte[] input = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_BITS, input, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            IllegalBlockSizeException failure = new IllegalBlockSizeException("Not an encrypted value");
            failure.initCause(e);
            throw failure;
        }
    }

    /**
     * The app's AES key. It is made once from SecureRandom and kept in the private "app_keys"
     * preferences, so values stored encrypted stay readable after a restart.
     */
    private static synchronized SecretKey getSecretKey() {
        if (secretKey == null) {
            SharedPreferences pref = DataLockApplication.getContext().getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
            String stored = pref.getString(KEY_AES, null);
            if (stored == null) {
                byte[] key = new byte[KEY_LENGTH];
                new SecureRandom().nextBytes(key);
                stored = Base64.encodeToString(key, Base64.NO_WRAP);
                pref.edit().putString(KEY_AES, stored).commit();
            }
            secretKey = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        return secretKey;
    }

    /**
     * SHA-1 of text as 40 lowercase hex digits.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return SimpleSHA.SHA1(text);
    }

    /**
     * Checks the "check-sum" header, the decimal CRC32 of the UTF-8 response body that the server
     * sends. A missing header fails.
     */
    public static boolean checkCRC32Checksum(String body, String checksum) {
        CRC32 crc = new CRC32();
        crc.update(body.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(crc.getValue()).equals(checksum);
    }

    /**
     * Two uppercase hex digits per byte, no separators: {0x01, 0xAB} gives "01AB".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Turns each pair of hex digits into one char with that code (0-255). A trailing odd digit is
     * ignored.
     */
    public static String hexToString(String hex) {
        StringBuilder builder = new StringBuilder(hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            builder.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return builder.toString();
    }

    /**
     * Like hexToString, but keeps only printable ASCII, so NUL padding and control bytes in
     * firmware and package description replies are dropped.
     */
    public static String hexStringToReadableString(String hex) {
        StringBuilder builder = new StringBuilder(hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int c = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (c >= 0x20 && c < 0x7F) {
                builder.append((char) c);
            }
        }
        return builder.toString();
    }

    /**
     * The byte as exactly 8 binary digits, most significant bit first: 0x05 gives "00000101".
     */
    public static String byteToBinary(byte b) {
        StringBuilder builder = new StringBuilder(8);
        for (int bit = 7; bit >= 0; bit--) {
            builder.append(((b >> bit) & 1) == 1 ? '1' : '0');
        }
        return builder.toString();
    }

    /**
     * The MAC address without its colons, for use in preference keys. Null gives "".
     */
    public static String removeCollons(String mac) {
        if (mac == null) {
            return "";
        }
        return mac.replace(":", "");
    }

    /**
     * The drive name without NULs and other control characters, which names read raw from the
     * drive carry. Null gives "".
     */
    public static String getDisplayableName(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Callers check the minimum of 7 themselves, and their password fields cap the length (the
     * longer 64-digit limit on keypad drives). So this only allows what any drive accepts: at most
     * 64 characters, each printable ASCII, since the password goes to the drive one byte per
     * character.
     */
    public static boolean isPasswordValid(String password) {
        if (password.length() > 64) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c < 0x20 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a biometric that BiometricPrompt accepts by default (class 2 or better) is present
     * and enrolled.
     */
    public static boolean isBiometricSupported(Context context) {
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Focuses the view, or the first child of a layout such as a Pinview, and asks for the soft
     * keyboard.
     */
    public static void showSoftKeyboard(View view, Context context) {
        View target = view;
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            target = ((ViewGroup) view).getChildAt(0);
        }
        target.requestFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Whether the drive is still in the service's list and has an open GATT connection.
     */
    public static boolean isDeviceAvailable(BluetoothScanQueueService service, String address) {
        return service.getGattObjectPosition(address, null) != -1 && service.mBluetoothGattMap.get(address) != null;
    }
}
