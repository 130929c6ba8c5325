/*
 * Holds the app's web service settings as mutable static strings read from Android string
 * resources when the class is first loaded. Most endpoint URLs are BASE_URL joined with a resource
 * path, so they depend on the base address in force when they were last built. setUrls swaps the
 * API and SSO bases and rebuilds every BASE_URL-derived endpoint, and callers read the public
 * fields directly afterwards. isOnline is a separate reachability check that runs the system ping
 * binary.
 */
package com.renranor.datalock_resources.webservices;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.application.DataLockApplication;

import java.io.IOException;

/**
 * Every field is static and built through DataLockApplication.getContext(), so that context must
 * be available before any member of this class is first touched, or class initialization fails.
 */
public class WebServices
{

	/**
	 * Client codes, salt and base addresses come straight from resources and are not rebuilt by
	 * setUrls, except BASE_URL and SSO_URL.
	 */
	public static String CLIENTCODE_MANAGED = DataLockApplication.getContext().getResources().getString(R.string.CLIENTCODE_MANAGED);
	public static String CLIENTCODE_BT = DataLockApplication.getContext().getResources().getString(R.string.CLIENTCODE);
	public static String CLIENTCODE_ADMIN = DataLockApplication.getContext().getResources().getString(R.string.CLIENTCODE_ADMIN);
	public static String API_SALT = DataLockApplication.getContext().getResources().getString(R.string.API_SALT);
	/**
	 * BASE_URL must stay declared above the endpoint fields that prepend it, because static
	 * initializers run in textual order and Java rejects a forward reference to it by simple name.
	 */
	public static String BASE_URL = DataLockApplication.getContext().getResources().getString(R.string.BASE_URL);
	public static String SSO_URL = DataLockApplication.getContext().getResources().getString(R.string.SSO_URL);

	/**
	 * These request tags are loaded once and are left unchanged by setUrls.
	 */
	public static String login_tag_req = DataLockApplication.getContext().getResources().getString(R.string.login_tag_req);
	public static String check_drive_status_tag_req = DataLockApplication.getContext().getResources().getString(R.string.check_drive_status_tag_req);
	public static String change_password_tag_req = DataLockApplication.getContext().getResources().getString(R.string.change_password_tag_req);

	public static String LOGIN_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.LOGIN_URL);
	public static String REFRESH_TOKEN_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.REFRESH_TOKEN_URL);
	public static String USER_APP_TOKEN_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.GET_USER_APP_TOKEN);
	public static String RESET_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.RESET_URL);
	
	public static String CHECK_DRIVE_STATUS_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.CHECK_DRIVE_STATUS_URL);
	public static String CHANGE_PASSWORD_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.CHANGE_PASSWORD_URL);
	/**
	 * Unlike its neighbours, this URL is a full address on its own and does not depend on
	 * BASE_URL.
	 */
	public static String REQUEST_IP_URL = DataLockApplication.getContext().getResources().getString(R.string.REQUEST_IP_URL);
	public static String REQUEST_ADMIN_UNLOCK_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.REQUEST_ADMIN_UNLOCK_URL);
	public static String CREATE_DRIVE = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.create_drive);
	public static String CREATE_DRIVE_PINS = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.create_drive_pins);
	public static String RETRIEVE_DRIVE_ADMIN_PASSWORD = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.retrieve_drive_admin_password);

	public static String ENABLE_RESTORE_PASSWORD=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.enable_restore_password);
	public static String ENABLE_2FA=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.enable_2FA);
	public static String VALIDATE_2FA=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.validate_2FA);
	public static String PURCHASE_REMOTE_WIPE_LICENCE=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.purchase_remote_wipe_licence);
	public static String SET_REMOTE_WIPE_RESET=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.set_remote_wipe_reset);
	public static String CHECK_REMOTE_WIPE_RESET=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.check_remote_wipe_reset);
	public static String CHANGE_RESTORE_DRIVE_PASSWORD=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.change_restore_drive_password);
	public static String RESTORE_DRIVE_PASSWORD=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.restore_drive_password);
	public static String SUBMIT_RESTORE_PASSWORD=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.submit_restore_password);
	public static String SUBMIT_2FA=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.submit_2FA);

	/**
	 * Operation names are read once at load and are never changed by setUrls.
	 */
	public static String OPERATION_DELETE_ALL = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_DELETE_ALL);
	public static String OPERATION_AUTHENTICATE = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_AUTHENTICATE);
	public static String OPERATION_UNLOCK = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_UNLOCK);
	public static String OPERATION_ADMIN = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_UNLOCK_ADMIN);
	public static String OPERATION_CHANGE_SET_PASSWORD = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_CHANGE_SET_PASSWORD);
	public static String OPERATION_RESET = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_RESET);
	public static String OPERATION_DRIVE_PROVISIONED = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_DRIVE_PROVISIONED);
	
	/**
	 * Fixed in code rather than read from resources.
	 */
	public static String SECURITY_VERSION = "2";
	
	
	/**
	 * Assigning BASE_URL directly would leave the derived endpoints stale; going through this
	 * method keeps them consistent with the new base.
	 */
	public static void setUrls(String apiURL, String ssoURL)
	{
		// If either argument is null, both bases fall back to the resource defaults, so a caller
		// cannot replace just one of them.
		if((apiURL==null)||(ssoURL==null))
		{
			BASE_URL = DataLockApplication.getContext().getResources().getString(R.string.BASE_URL);
			SSO_URL = DataLockApplication.getContext().getResources().getString(R.string.SSO_URL);
		}
		else
		{
			BASE_URL = apiURL;
			SSO_URL = ssoURL;
		}
		// This list repeats the static initializers above; an endpoint added there must also be
		// added here, or it will keep the old base after a switch.
		LOGIN_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.LOGIN_URL);
		REFRESH_TOKEN_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.REFRESH_TOKEN_URL);
		USER_APP_TOKEN_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.GET_USER_APP_TOKEN);
		RESET_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.RESET_URL);
		
		CHECK_DRIVE_STATUS_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.CHECK_DRIVE_STATUS_URL);
		CHANGE_PASSWORD_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.CHANGE_PASSWORD_URL);
		// Reloaded from resources as it is at load time, so a call here leaves its value the same.
		REQUEST_IP_URL = DataLockApplication.getContext().getResources().getString(R.string.REQUEST_IP_URL);
		REQUEST_ADMIN_UNLOCK_URL = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.REQUEST_ADMIN_UNLOCK_URL);
		CREATE_DRIVE = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.create_drive);
		CREATE_DRIVE_PINS = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.create_drive_pins);
		RETRIEVE_DRIVE_ADMIN_PASSWORD = BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.retrieve_drive_admin_password);

		ENABLE_RESTORE_PASSWORD=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.enable_restore_password);
		ENABLE_2FA=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.enable_2FA);
		VALIDATE_2FA=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.validate_2FA);
		PURCHASE_REMOTE_WIPE_LICENCE=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.purchase_remote_wipe_licence);
		SET_REMOTE_WIPE_RESET=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.set_remote_wipe_reset);
		CHECK_REMOTE_WIPE_RESET=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.check_remote_wipe_reset);
		CHANGE_RESTORE_DRIVE_PASSWORD=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.change_restore_drive_password);
		RESTORE_DRIVE_PASSWORD=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.restore_drive_password);
		SUBMIT_RESTORE_PASSWORD=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.submit_restore_password);
		SUBMIT_2FA=BASE_URL+DataLockApplication.getContext().getResources().getString(R.string.submit_2FA);
	}

    // Checks connectivity by pinging a public DNS server once.
    public static boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            // Sends one ICMP echo through the device's ping executable; no timeout is passed, so
            // the wait depends on ping's own limits.
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            // waitFor blocks the calling thread until ping exits, so the call should not run where
            // blocking is a problem.
            int     exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            // Exit status 0 from ping means a reply arrived; any other status counts as offline.
            return (exitValue == 0);
        } catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }
        // Reached only after a failure to start the process or an interrupted wait, both of which
        // are reported as offline.
        return false;
    }
}
