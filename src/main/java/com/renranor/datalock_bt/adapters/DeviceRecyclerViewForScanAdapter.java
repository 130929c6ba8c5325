/*
 * Binds a caller-supplied list of device entries to swipeable rows and passes taps to a subclass
 * through onDeviceSelected. The constructor keeps the caller's CopyOnWriteArrayList itself, so
 * getItemCount and onBindViewHolder always read its current contents, and the caller's changes
 * show once the adapter is notified. Each row is inflated from row_devices into a
 * DeviceViewHolder. onBindViewHolder then fills in the name and address, hides the status and
 * feature icons, turns swiping off and registers the row with the swipe library's item manager.
 */
package com.renranor.datalock_bt.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adapter class which is responsible for showing list of all Scanned Devices
 */
public abstract class DeviceRecyclerViewForScanAdapter extends RecyclerSwipeAdapter<DeviceRecyclerViewForScanAdapter.DeviceViewHolder> {
    /**
     * Held by reference, not copied; as a CopyOnWriteArrayList it can gain entries from another
     * thread while rows are being read, without ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DeviceData> mDataset;
    private Activity mContext;
    public static ProgressDialog dialog;
    private int dialogPos = -1;

    public DeviceRecyclerViewForScanAdapter(Activity context,
                                            CopyOnWriteArrayList<DeviceData> myDataset) {
        mContext = context;
        mDataset = myDataset;
    }

    /*
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_DeviceName, tv_DeviceAddress, tv_Status, tv_encryption;
        private SwipeLayout sl_SwipeLayout;
        public ImageView iv_Status, iv_Paired;
        private FrameLayout fl_LockDevice;
        private LinearLayout parent_layout;
        public ImageView iv_Inactivity, iv_Proximity, iv_ReadOnly;
        public LinearLayout ll_cv;

        /**
         * Finds every row view once per inflated row. This adapter hides tv_Encryption and
         * iv_Paired here and never shows them again. Swiping is enabled with bottom_wrapper
         * revealed from the right edge in LayDown mode, but onBindViewHolder turns swiping off
         * again for each bound row.
         */
        public DeviceViewHolder(final View v) {
            super(v);

            tv_DeviceName = v.findViewById(R.id.tv_DeviceName);
            tv_DeviceAddress = v.findViewById(R.id.tv_DeviceAddress);
            tv_Status = v.findViewById(R.id.tv_Status);
            tv_encryption = v.findViewById(R.id.tv_Encryption);
            tv_encryption.setVisibility(View.GONE);

            iv_Status = v.findViewById(R.id.iv_Status);
            iv_Paired = v.findViewById(R.id.iv_Paired);
            parent_layout = v.findViewById(R.id.parent_layout);
            iv_Paired.setVisibility(View.GONE);

            iv_Inactivity = v.findViewById(R.id.iv_Inactivity);
            iv_Proximity = v.findViewById(R.id.iv_Proximity);
            iv_ReadOnly = v.findViewById(R.id.iv_ReadOnly);
            ll_cv = v.findViewById(R.id.ll_cv);

            sl_SwipeLayout = v.findViewById(R.id.sl_SwipeLayout);
            sl_SwipeLayout.setSwipeEnabled(true);
            // The drag view is looked up inside the swipe layout, so bottom_wrapper must be a
            // descendant of sl_SwipeLayout.
            sl_SwipeLayout.addDrag(SwipeLayout.DragEdge.Right, sl_SwipeLayout.findViewById(R.id.bottom_wrapper));
            sl_SwipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

            fl_LockDevice = v.findViewById(R.id.fl_LockDevice);

        }
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches the row itself; the parent
     * is still passed so the row's layout params apply.
     */
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_devices, parent, false);
        return new DeviceViewHolder(v);
    }

    /**
     * Receives the adapter position of the tapped row, read at the moment of the tap.
     */
    public abstract void onDeviceSelected(int position);

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final DeviceViewHolder viewHolder, int position) {
        // position must be below mDataset.size(), which is the count that getItemCount reports.
        DeviceData data = mDataset.get(position);
        String deviceName = data.getDeviceName();
        // A null or empty name falls back to the unknown_device string, and any other name goes
        // through AppConstants.getDisplayableName.
        if (deviceName != null && deviceName.length() > 0)
            viewHolder.tv_DeviceName.setText(AppConstants.getDisplayableName(deviceName));
        else
            viewHolder.tv_DeviceName.setText(R.string.unknown_device);

        viewHolder.tv_DeviceAddress.setText(data.getDeviceAddress());

        // Every bind resets these views, so a recycled row never keeps icons or status from the
        // device it showed before.
        viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
        viewHolder.iv_ReadOnly.setVisibility(View.INVISIBLE);
        viewHolder.iv_Proximity.setVisibility(View.INVISIBLE);
        viewHolder.iv_Status.setVisibility(View.GONE);
        viewHolder.tv_Status.setVisibility(View.GONE);
        // Overrides the setSwipeEnabled(true) from the holder constructor, so rows in this list
        // cannot be swiped open.
        viewHolder.sl_SwipeLayout.setSwipeEnabled(false);

        // The card and the swipe layout both select the device. The position is read at tap time
        // with getAbsoluteAdapterPosition, so it stays correct after items above this row are
        // inserted or removed.
        viewHolder.ll_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeviceSelected(viewHolder.getAbsoluteAdapterPosition());
            }
        });
        viewHolder.sl_SwipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeviceSelected(viewHolder.getAbsoluteAdapterPosition());
            }
        });
        viewHolder.fl_LockDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Registers the row with the item manager inherited from RecyclerSwipeAdapter, so the
        // library tracks this row's swipe state by position.
        mItemManger.bindView(viewHolder.itemView, viewHolder.getAbsoluteAdapterPosition());
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Tells the swipe item manager which child id is the SwipeLayout in every row; the view type i
     * is ignored.
     */
    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.sl_SwipeLayout;
    }
}
