/*
 * Adapts a list of TimingData to rows that show each item's time string, plus an icon only when
 * the item is selected. getView reuses recycled rows through a ViewHolder stored in the view's
 * tag, and it rebinds the text and the icon visibility on every call.
 */
package com.renranor.datalock_bt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.TimingData;
import com.renranor.datalock_resources.utils.AppLog;

import java.util.ArrayList;

public class TimingAdapter extends ArrayAdapter<TimingData> {

    Context mContext;
    /**
     * Replaced in the constructor by the same list passed to super, so getItem and the superclass
     * count read one list.
     */
    ArrayList<TimingData> items = new ArrayList<TimingData>();

    public TimingAdapter(Context context, int resource, ArrayList<TimingData> objects) {
        super(context, resource, objects);
        mContext = context;
        items = objects;

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside items.
     */
    @Override
    public TimingData getItem(int position) {
        return items.get(position);
    }

    /**
     * Row ids are just positions, so an item's id changes when it moves.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder = null;
        // A null v means there is no recycled row, so one is inflated and its holder is built
        // once.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root layout params in row_timing are not
            // applied.
            v = vi.inflate(R.layout.row_timing, null);

            holder = new ViewHolder();
            holder.tv_timing = v.findViewById(R.id.tv_timing);
            holder.iv_selected = v.findViewById(R.id.iv_selected);
            holder.ll_row_root = v.findViewById(R.id.ll_row_root);

            v.setTag(holder);
            // Each child is also stored as a keyed tag under its own id; the else branch reads
            // back only the untyped holder tag.
            v.setTag(R.id.tv_timing, holder.tv_timing);
            v.setTag(R.id.iv_selected, holder.iv_selected);
            v.setTag(R.id.ll_row_root, holder.ll_row_root);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Updated on every bind, so these tags follow the row's current position after recycling.
        holder.tv_timing.setTag(position);
        holder.iv_selected.setTag(position);

        holder.tv_timing.setText(items.get(position).getTimeString());

        AppLog.e("TAG", "getView: .." + items.get(position).isSelected() + position);

        // Both branches set visibility, so a recycled row that came from a selected item does not
        // keep its icon.
        if (items.get(position).isSelected()) {
            holder.iv_selected.setVisibility(View.VISIBLE);
        } else {
            holder.iv_selected.setVisibility(View.GONE);
        }
        return v;
    }

    static class ViewHolder {
        TextView tv_timing;
        LinearLayout ll_row_root;
        ImageView iv_selected;
    }

}
