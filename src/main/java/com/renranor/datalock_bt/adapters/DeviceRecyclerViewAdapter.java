/*
 * Adapter for a swipeable RecyclerView of DeviceData rows. onBindViewHolder turns each device's
 * lock status, drive type and per-device settings into icon visibility, status text and whether
 * the row can be swiped right, then attaches click listeners for the row and its swipe actions. A
 * row tap first checks for a connection in progress and for remote wipe, then reaches onClick,
 * which chooses which activity to open from the device's query, status and lock state. Subclasses
 * supply the abstract callbacks for wipe, delete, 2FA unlock, lock, last location and the
 * connecting check, and receive the row position read at click time.
 */
package com.renranor.datalock_bt.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renranor.datalock_bt.AppController;
import com.renranor.datalock_bt.CreatePasswordActivity;
import com.renranor.datalock_bt.DeviceScanActivity;
import com.renranor.datalock_bt.OnTokenGenerate;
import com.renranor.datalock_bt.SettingsActivity;
import com.renranor.datalock_bt.UnlockActivity;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.DriveType;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DeviceRecyclerViewAdapter extends RecyclerSwipeAdapter<DeviceRecyclerViewAdapter.DeviceViewHolder> {

    /**
     * The constructor stores the caller's list itself, so removals made here, such as in the
     * remote-management dialog, change that same list.
     */
    private final CopyOnWriteArrayList<DeviceData> mDataset;
    private final Context mContext;


    public DeviceRecyclerViewAdapter(Context context, CopyOnWriteArrayList<DeviceData> data) {
        mContext = context;
        mDataset = data;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_devices, parent, false);
        return new DeviceViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The swipe library uses this id to find the SwipeLayout in each row; it must match the id
        // looked up in DeviceViewHolder.
        return R.id.sl_SwipeLayout;
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder viewHolder, final int position) {
        DeviceData d = mDataset.get(position);
        String deviceName = d.getDeviceName();
        // Per-device settings are looked up by MAC address. The shared instance is re-pointed at
        // each address, so the click listeners below look it up again for the bound item d.
        final SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(mContext, mDataset.get(position).getDeviceAddress());

        // A null or empty name falls back to the unknown-device string instead of going through
        // getDisplayableName.
        if (deviceName != null && deviceName.length() > 0) {
            viewHolder.tv_DeviceName.setText(AppConstants.getDisplayableName(deviceName));
        } else {
            viewHolder.tv_DeviceName.setText(R.string.unknown_device);
        }

        viewHolder.tv_Encryption.setText(d.getEncryptionLabelText());

        if (d.isShowEncryptionLabel()) {
            viewHolder.tv_Encryption.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tv_Encryption.setVisibility(View.GONE);
        }

        // The serial number comes from the per-device settings, not from d, so it shows even for a
        // disconnected device whose settings were saved before.
        String serialNumber = settingsDataManager.getDeviceSerialNumber();
        viewHolder.tv_SecureSerialNo.setText(String.format(mContext.getString(R.string.lbl_SerialNumber), serialNumber));

        if (serialNumber != null && !serialNumber.equalsIgnoreCase("")) {
            viewHolder.tv_SecureSerialNo.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tv_SecureSerialNo.setVisibility(View.GONE);
        }

        viewHolder.tv_DeviceAddress.setText(d.getDeviceAddress());

        // Lock status holds a string resource id, and 0 means no status, which shows empty text. A
        // nonzero id is resolved through getString.
        viewHolder.tv_Status.setText(d.getLockStatus() == 0 ? "" : mContext.getString(d.getLockStatus()));
        viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
        viewHolder.iv_Proximity.setVisibility(View.INVISIBLE);

        // Each branch below sets every shared view's visibility, because a recycled row keeps
        // whatever state the previous device left on it.
        if (d.getLockStatus() == R.string.Status_Disconnected) {

            // A recycled row may still show the animation, so the normal view is restored first.
            viewHolder.viewAnimatedStatus.setVisibility(View.GONE);
            viewHolder.viewNormalView.setVisibility(View.VISIBLE);
            // The animated GIF replaces the normal view only for a disconnected device that is not
            // SED and has a null or empty address. Every other disconnected row keeps the normal
            // view.
            if (!(d.isSedDrive()) && (d.getDeviceAddress() == null || d.getDeviceAddress().equals(""))) {
                // Disconnected
                AppLog.e("TEST", "TEST GLIDE");
                viewHolder.viewAnimatedStatus.setVisibility(View.VISIBLE);
                viewHolder.viewNormalView.setVisibility(View.GONE);
                Glide.with(mContext)
                        .asGif()
                        .load(R.drawable.usb_gif_circle)
                        .fitCenter()
                        .into(viewHolder.ivAnimatedStatus);
            }

            viewHolder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
            viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
            // This overrides the encryption-label visibility set above, so the label is hidden for
            // any disconnected device.
            viewHolder.tv_Encryption.setVisibility(View.INVISIBLE);
            if (settingsDataManager.getRemoteWipeStatus()) {
                viewHolder.remoteWipeLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.remoteWipeLayout.setVisibility(View.GONE);
            }
            // With last location enabled, the swipe action becomes the last-location button
            // instead of the lock button. The check after the status block also enables right
            // swipe for this case.
            if (settingsDataManager.isLastLocationEnabled()) {
                viewHolder.fl_LockDevice.setVisibility(View.GONE);
                viewHolder.fl_LastLocation.setVisibility(View.VISIBLE);
            } else {
                viewHolder.fl_LockDevice.setVisibility(View.VISIBLE);
                viewHolder.fl_LastLocation.setVisibility(View.GONE);
            }
        } else {
            // Connected or other statuses start from defaults: all icons visible and the lock
            // action shown. The status-found block below then refines each icon.
            viewHolder.viewAnimatedStatus.setVisibility(View.GONE);
            viewHolder.viewNormalView.setVisibility(View.VISIBLE);
            viewHolder.remoteWipeLayout.setVisibility(View.GONE);
            viewHolder.iv_Status.setVisibility(View.VISIBLE);

            viewHolder.iv_ReadOnly.setVisibility(View.VISIBLE);
            viewHolder.iv_Inactivity.setVisibility(View.VISIBLE);
            viewHolder.iv_Paired.setVisibility(View.VISIBLE);
            viewHolder.fl_LastLocation.setVisibility(View.GONE);
            viewHolder.fl_LockDevice.setVisibility(View.VISIBLE);
        }
        if (d.getDriveType() != null && d.getDriveType().equals(DriveType.SED.toString())) {
            // Taken together, these checks show the remember-password icon only when the stored
            // SED password for this serial number is non-null and not empty.
            if (Preferences.getString(mContext, "COMMAND_SED_PASS" + d.getSerialNumber()) != null && (Preferences.getString(mContext, "COMMAND_SED_PASS" + d.getSerialNumber()) == null || !Preferences.getString(mContext, "COMMAND_SED_PASS" + d.getSerialNumber()).equals(""))) {
                viewHolder.iv_RememberPassword.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_RememberPassword.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.iv_RememberPassword.setVisibility(View.INVISIBLE);
        }

        // Until status is found, every flag icon is cleared and right swipe is disabled, so no
        // action can be swiped open on an unknown state.
        if (d.isStatusFound()) {

            // Two-Factor Authentication flag set
            if (SettingsDataManager.getInstance(mContext, d.getDeviceAddress()).is2FAEnabled()) {
                viewHolder.iv_2FA.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_2FA.setVisibility(View.GONE);
            }

            // Stepped-Away Proximity Auto-lock flag set
            if (settingsDataManager.getStepAwayAutoLockProhibited()) {
                viewHolder.iv_Proximity.setVisibility(View.VISIBLE);
            } else {
                if (Preferences.getBoolean(mContext, "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(d.getDeviceAddress()))) {
                    viewHolder.iv_Proximity.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_Proximity.setVisibility(View.INVISIBLE);
                }
            }

            // Read-only flag set
            if (d.isReadOnly()) {
                viewHolder.iv_ReadOnly.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            }

            // Pairing set
            if (d.isAuthenticationRequired()) {
                viewHolder.iv_Paired.setVisibility(View.VISIBLE);
                // Right swipe is allowed unless the package description is "0" or "11". For
                // example, "11" gives false and "5" gives true.
                viewHolder.sl_SwipeLayout.setRightSwipeEnabled(!(d.getPackageDescription().equals("0") || d.getPackageDescription().equals("11")));
            } else {
                viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
                viewHolder.sl_SwipeLayout.setRightSwipeEnabled(false);
            }

            // Inactivity auto lock flag set
            if (d.isInActivityAutoLocked()) {
                viewHolder.iv_Inactivity.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
            }
            viewHolder.tv_Status.setVisibility(View.VISIBLE);
            // Blank and locked are checked before unlocked, so a blank device never shows the
            // unlocked icon. Blank hides the paired icon but leaves swipe as set above, while
            // locked also disables right swipe.
            if (d.isBlank()) {
                // Blank device
                viewHolder.iv_Status.setImageResource(R.drawable.ic_blank);
                viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
                viewHolder.tv_Status.setText(R.string.Status_Blank);
            } else if (d.isDeviceLocked()) {
                // Locked
                viewHolder.iv_Status.setImageResource(R.drawable.ic_locked);
                viewHolder.sl_SwipeLayout.setRightSwipeEnabled(false);
                viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
                viewHolder.tv_Status.setVisibility(View.VISIBLE);
                viewHolder.tv_Status.setText(R.string.Status_Locked);
            } else {
                // Unlocked
                viewHolder.iv_Status.setImageResource(R.drawable.ic_unlocked);
                viewHolder.tv_Status.setVisibility(View.VISIBLE);
                viewHolder.tv_Status.setText(R.string.Status_Unlocked);
            }
        } else {
            // Status not found yet
            viewHolder.iv_Status.setImageResource(0);
            viewHolder.iv_2FA.setVisibility(View.GONE);
            viewHolder.sl_SwipeLayout.setRightSwipeEnabled(false);
            viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
            viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
            viewHolder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            viewHolder.iv_Proximity.setVisibility(View.INVISIBLE);
        }
        // This runs after the status block so it overrides the right-swipe disable from the
        // not-found or locked paths. A disconnected device with last location enabled can always
        // be swiped.
        if (d.getLockStatus() == R.string.Status_Disconnected && settingsDataManager.isLastLocationEnabled()) {
            viewHolder.sl_SwipeLayout.setRightSwipeEnabled(true);
        }
        // setOnClickListener replaces the previous listener, so a recycled row only acts for its
        // current binding. The position is read when clicked, not captured at bind.
        viewHolder.remoteWipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.sl_SwipeLayout.close(true);
                remoteWipe(viewHolder.getAdapterPosition(), viewHolder);
            }
        });

        viewHolder.fl_DeleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Per-device preferences are cleared before the subclass removes the row. They are
                // the proximity flag and the touch-id entry, while the remember entry is set to
                // empty rather than removed. All are keyed by the address with removeCollons
                // applied.
                Preferences.clearItem(mContext, "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(d.getDeviceAddress()));
                Preferences.clearItem(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(d.getDeviceAddress()));
                Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(d.getDeviceAddress()), "");
                SettingsDataManager.getInstance(mContext, d.getDeviceAddress()).deleteDevice();

                viewHolder.sl_SwipeLayout.close(true);
                // The absolute position is read at click time, so it stays correct if rows above
                // were removed after this one was bound.
                deleteDevice(viewHolder.getAbsoluteAdapterPosition(), viewHolder);
            }
        });

        viewHolder.ll_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a connection is in progress, the tap only shows a wait toast and does
                // nothing else.
                if (isDeviceConnecting()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.Alert_Please_Wait), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A device flagged for remote wipe needs internet access first. With
                // DeviceScanActivity alive, a token is fetched and the wipe check runs there,
                // bypassing onClick. Without it, the tap goes straight to onClick.
                if (SettingsDataManager.getInstance(mContext, d.getDeviceAddress()).getRemoteWipeStatus()) {
                    if (AppConstants.isInternetAvailable(5000L)) {

                        if (DeviceScanActivity.getInstance() != null) {
                            AppController.getInstance().callGetTokenAPI(mContext, new OnTokenGenerate() {

                                @Override
                                public void onGenerate(String token) {

                                    DeviceScanActivity.getInstance().checkRemoteWipe(d,
                                            token, true);
                                }

                                // A failed token request is ignored, so the tap has no visible
                                // effect.
                                @Override
                                public void onFail() {

                                }
                            });
                        } else {
                            DeviceRecyclerViewAdapter.this.onClick(d, viewHolder.getAdapterPosition());
                        }
                    } else {
                        AppConstants.ShowAlertWithOneButton(
                                mContext.getResources().getString(
                                        R.string.Alert_Connection_Error_Title),
                                mContext.getResources().getString(
                                        R.string.Alert_No_Internet_Message),
                                mContext.getResources().getString(
                                        R.string.Alert_Ok), false, mContext);
                    }
                } else {

                    // Devices not flagged for wipe go straight to the routing in onClick with the
                    // bound item and its current position.
                    DeviceRecyclerViewAdapter.this.onClick(d, viewHolder.getAdapterPosition());
                }
            }
        });

        viewHolder.fl_LockDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.sl_SwipeLayout.close(true);
                onLockDevice(viewHolder.getAbsoluteAdapterPosition());
            }
        });

        viewHolder.fl_LastLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.sl_SwipeLayout.close(true);
                onLastKnownLocation(viewHolder.getAbsoluteAdapterPosition());
            }
        });

        viewHolder.sl_SwipeLayout.setClickToClose(true);

        // onStartOpen and onHandRelease both close every other open row through the library's item
        // manager, so at most one row's swipe menu stays open.
        viewHolder.sl_SwipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                mItemManger.closeAllExcept(layout);
            }

            @Override
            public void onOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                mItemManger.closeAllExcept(layout);
            }
        });

        // Registers this row with the swipe item manager so its open or closed state is tracked by
        // position across recycling.
        mItemManger.bindView(viewHolder.itemView, viewHolder.getAbsoluteAdapterPosition());
    }

    /**
     * Routes a row tap to an activity or callback from the device's state. Each activity gets the
     * device address under "Mac". Order matters: the disconnected-password case is checked before
     * the secure-query state. A device whose query was done but whose ID is missing only gets a
     * toast.
     */
    public void onClick(DeviceData d, int position) {

        // A SED or consumer drive that is disconnected and has an empty stored password opens
        // UnlockActivity with isUnlock true, passing the name as well.
        if (((d.isSedDrive()) || (d.isConsumerDrive())) && d.getLockStatus() == R.string.Status_Disconnected && Preferences.getString(mContext, "COMMAND_SED_PASS" + d.getSerialNumber()).equals("")) {
            Intent in = new Intent(mContext, UnlockActivity.class);
            in.putExtra("Mac", d.getDeviceAddress());
            in.putExtra("isUnlock", true);
            in.putExtra("name", d.getDeviceName());
            mContext.startActivity(in);
            return;
        }

        if (d.isSecureQueryPerformed()) {
            if (!d.isDeviceIDFetched()) {
                Toast.makeText(mContext, "Fetching Serial No.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (d.isStatusFound()) {
                // Device Connected
                if (d.isRemoteMgmt()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getResources().getString(R.string.Alert_title));
                    // Confirming the dialog removes the item from the shared list and saves the
                    // whole list under "DeviceList". It then notifies removal plus a range change
                    // from that position, so later rows rebind with their shifted positions.
                    builder.setMessage(mContext.getResources().getString(R.string.Alert_Unlock_DataLock_Plus_Message)).setCancelable(false).setPositiveButton(mContext.getResources().getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mDataset.remove(position);
                            SharedPrefsUtils.setArraylistDevicePreference(mContext, "DeviceList", mDataset);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, getItemCount());
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else if (d.isBlank()) {
                    Intent in = new Intent(mContext, CreatePasswordActivity.class);
                    in.putExtra("Mac", d.getDeviceAddress());
                    mContext.startActivity(in);
                } else {

                    // For an unlocked device without required authentication, 2FA takes priority,
                    // then a consumer drive without a password goes to password creation. After
                    // that, a "CONSUMER_KEYPAD" drive opens settings and any other opens
                    // UnlockActivity with isUnlock false.
                    if (d.isDeviceUnLocked()) {
                        if (!d.isAuthenticationRequired()) {
                            if (SettingsDataManager.getInstance(mContext, d.getDeviceAddress()).is2FAEnabled()) {
                                on2FAUnlock(position);
                            } else if (d.isConsumerDrive() && !d.isConsumerDriveWithPassword()) {
                                Intent in = new Intent(mContext, CreatePasswordActivity.class);
                                in.putExtra("Mac", d.getDeviceAddress());
                                mContext.startActivity(in);
                            } else {
                                // Unlocked
                                if (d.getDriveType().equals("CONSUMER_KEYPAD")) {
                                    Intent in = new Intent(mContext, SettingsActivity.class);
                                    in.putExtra("Mac", d.getDeviceAddress());
                                    mContext.startActivity(in);
                                } else {
                                    Intent in = new Intent(mContext, UnlockActivity.class);
                                    in.putExtra("Mac", d.getDeviceAddress());
                                    in.putExtra("isUnlock", false);
                                    mContext.startActivity(in);
                                }
                            }
                        } else {

                            // When authentication is required on an unlocked device, the tap goes
                            // directly to settings.
                            Intent in = new Intent(mContext, SettingsActivity.class);
                            in.putExtra("Mac", d.getDeviceAddress());
                            mContext.startActivity(in);
                        }
                    } else if (d.isBlank()) {
                        Intent in = new Intent(mContext, CreatePasswordActivity.class);
                        in.putExtra("Mac", d.getDeviceAddress());
                        mContext.startActivity(in);
                    } else if (d.isDeviceLocked()) {
                        // A locked device goes through the 2FA callback when 2FA is enabled,
                        // otherwise to UnlockActivity with isUnlock true. A device that is neither
                        // unlocked, blank nor locked gets no action.
                        if (SettingsDataManager.getInstance(mContext, d.getDeviceAddress()).is2FAEnabled()) {
                            on2FAUnlock(position);
                        } else {
                            Intent in = new Intent(mContext, UnlockActivity.class);
                            in.putExtra("Mac", d.getDeviceAddress());
                            in.putExtra("isUnlock", true);
                            mContext.startActivity(in);
                        }
                    }
                }
            } else {
                // Status not found yet
                Toast.makeText(mContext, mContext.getResources().getString(R.string.Alert_Please_Wait), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Secure QUERY not yet performed
            if ((d.isSedDrive()) && d.getLockStatus() != R.string.Status_Disconnected) {
                // Before the secure query, only a connected SED drive reacts. It shows a wait
                // toast until its operation completes, and afterward an alert asking for the drive
                // to be reconnected.
                if (!d.isOperationCompleted()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.Alert_Please_Wait), Toast.LENGTH_SHORT).show();
                } else {
                    AppConstants.ShowAlertWithOneButton("Password Removed", "Please remove and reconnect drive.", mContext.getString(R.string.Alert_Ok), false, mContext);
                }
            }
        }

    }

    /**
     * Called from the remote-wipe button after the swipe closes, with the position read at click
     * time.
     */
    protected abstract void remoteWipe(int pos, DeviceViewHolder viewHolder);

    /**
     * Called after the per-device preferences and settings have been cleared. The subclass is
     * expected to remove the row at pos.
     */
    protected abstract void deleteDevice(int pos, DeviceViewHolder viewHolder);

    /**
     * Called from onClick when 2FA is enabled for an unlocked-without-authentication or locked
     * device.
     */
    protected abstract void on2FAUnlock(int pos);

    /**
     * Checked at the start of every row tap; true blocks the tap with a wait toast.
     */
    protected abstract boolean isDeviceConnecting();

    /**
     * Called from the lock swipe action, which is shown unless a disconnected device has last
     * location enabled.
     */
    protected abstract void onLockDevice(int pos);

    /**
     * Called from the last-location swipe action, which is shown only for a disconnected device
     * with last location enabled.
     */
    protected abstract void onLastKnownLocation(int pos);

    /**
     * Looks up every row view once so binding only changes state. The private swipe-related fields
     * are still reachable from the enclosing adapter because the class is nested.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_DeviceName;
        public TextView tv_DeviceAddress;
        public TextView tv_Status;
        public TextView tv_Encryption;
        public ImageView iv_Status;
        public ImageView ivAnimatedStatus;
        public LinearLayout viewAnimatedStatus;
        public LinearLayout viewNormalView;
        public ImageView iv_Paired;
        public TextView tv_SecureSerialNo;
        public ImageView iv_Inactivity;
        public ImageView iv_ReadOnly;
        public ImageView iv_Proximity;
        public ImageView iv_2FA;
        public ImageView iv_RememberPassword;
        public TextView btn_connect;
        public LinearLayout ll_cv;
        private FrameLayout fl_LockDevice;
        private FrameLayout fl_LastLocation;
        private FrameLayout fl_DeleteDevice;
        private SwipeLayout sl_SwipeLayout;
        private FrameLayout remoteWipeLayout;

        public DeviceViewHolder(View v) {
            super(v);
            tv_DeviceName = v.findViewById(R.id.tv_DeviceName);
            tv_DeviceAddress = v.findViewById(R.id.tv_DeviceAddress);
            tv_Status = v.findViewById(R.id.tv_Status);
            tv_Encryption = v.findViewById(R.id.tv_Encryption);
            iv_Status = v.findViewById(R.id.iv_Status);
            ivAnimatedStatus = v.findViewById(R.id.iv_animated_status);
            viewAnimatedStatus = v.findViewById(R.id.animated_view);
            viewNormalView = v.findViewById(R.id.normal_view);
            iv_Paired = v.findViewById(R.id.iv_Paired);
            tv_SecureSerialNo = v.findViewById(R.id.tv_new_serial_no);
            iv_Inactivity = v.findViewById(R.id.iv_Inactivity);
            iv_Proximity = v.findViewById(R.id.iv_Proximity);
            iv_ReadOnly = v.findViewById(R.id.iv_ReadOnly);
            iv_2FA = v.findViewById(R.id.iv_2FA);
            iv_RememberPassword = v.findViewById(R.id.iv_remember_pass);
            ll_cv = v.findViewById(R.id.ll_cv);

            sl_SwipeLayout = v.findViewById(R.id.sl_SwipeLayout);
            // PullOut mode with the bottom wrapper dragged from the left edge gives the swipe menu
            // that the bind code enables or disables through setRightSwipeEnabled.
            sl_SwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            sl_SwipeLayout.addDrag(SwipeLayout.DragEdge.Left, sl_SwipeLayout.findViewById(R.id.bottom_wrapper));

            fl_LockDevice = v.findViewById(R.id.fl_LockDevice);
            fl_LastLocation = v.findViewById(R.id.fl_last_location);
            fl_DeleteDevice = v.findViewById(R.id.fl_DeleteDevice);

            remoteWipeLayout = v.findViewById(R.id.remote_wipe_layout_row_device);
            btn_connect = v.findViewById(R.id.btn_connect);
        }
    }
}
