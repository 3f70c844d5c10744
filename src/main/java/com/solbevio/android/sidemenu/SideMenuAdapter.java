/*
 * Adapter that feeds the side menu list with SideMenuItem entries, picking a layout and icon per
 * item from its cell type. Callers replace the whole list with setSideMenuItems or append with
 * addItem, and both refresh the list. For info and update-starter cells, getView looks up the
 * device at the item's frame index in DeviceManager and shows a notification badge when that
 * device needs an update. The info cell hides that badge while demo mode is on.
 */
package com.solbevio.android.sidemenu;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbevio.android.R;
import com.solbevio.android.demoMode.DemoModeManager;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.android.objects.Device;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

public class SideMenuAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    /**
     * Items in display order; the position the list passes in is used directly as an index into
     * this list.
     */
    private ArrayList<SideMenuItem> mData = new ArrayList<>();

    public SideMenuAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies the caller's items into the adapter's own list, so later adds or removes on the
     * caller's list do not change what is shown, though the item objects themselves are shared.
     */
    public void setSideMenuItems(ArrayList<SideMenuItem> items) {
        mData.clear();
        mData.addAll(items);
        notifyDataSetChanged();
    }

    public void addItem(SideMenuItem item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Each CELL_TYPE constant gets its own view type through its ordinal, so the list never
        // hands a view of one cell type to another. Android requires this value to be below
        // getViewTypeCount.
        return mData.get(position).getCellType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // Must stay larger than every CELL_TYPE ordinal; a constant with ordinal 8 or more would
        // need this count raised.
        return 8;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public SideMenuItem getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids change whenever setSideMenuItems reorders or
        // replaces the items.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Each branch below inflates a new layout into view, so the view passed in by the list is
        // replaced rather than filled.
        final SideMenuItem.CELL_TYPE type = mData.get(position).getCellType();
        SideMenuItem itemSide = mData.get(position);
        // The holder is never attached to the view; it only carries the text view from the switch
        // to the shared setText at the end.
        ViewHolder holder = new ViewHolder();
        switch (type) {
            case FirmwareCell:
                view = mInflater.inflate(R.layout.drawer_list_item, null);
                holder.textView = view.findViewById(R.id.text1);
                ((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.firmware_menu);
                break;
            case ConfigureCell:
                view = mInflater.inflate(R.layout.drawer_list_item, null);
                holder.textView = view.findViewById(R.id.text1);
                ((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.configure);
                break;
            case SpecialCell:
                view = mInflater.inflate(R.layout.drawer_list_special_item, null);
                holder.textView = view.findViewById(R.id.text1);
                holder.imageView = view.findViewById(R.id.special_item_image);
                holder.imageView.setImageBitmap(itemSide.getImageBitmap());
                break;
            case InfoCell:
                view = mInflater.inflate(R.layout.drawer_list_info, null);
                holder.textView = view.findViewById(R.id.text1);
                ((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.info);

                // The item's frame index must be a valid index into DeviceManager's device list,
                // otherwise get throws before the cell is built.
                Device currentDevice = DeviceManager.getShared().getDevices().get(itemSide.getFrameIndex());
                Log.i("SideMenuAdapter", "frame index : " + itemSide.getFrameIndex() + " firmware id : " +  (currentDevice).getFirmwareId() + " and latest firmware id : " + currentDevice.getLatestId());

                // The badge appears only when the device needs an update and demo mode is off, so
                // in demo mode the info cell never shows it.
                if(DeviceManager.getShared().isDeviceNeedToBeUpdate(itemSide.getFrameIndex()) && !DemoModeManager.getShared().getIsDemoModeOn() ) {
                    Log.w("SideMenuAdapter", "Device has an update available");
                    view.findViewById(R.id.notification).setVisibility(View.VISIBLE);
                }

                break;
            case UpdateStarterCell:
                view = mInflater.inflate(R.layout.drawer_list_item, null);
                holder.textView = view.findViewById(R.id.text1);
                ((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.update_starter);

                Device currentDeviceStarter = DeviceManager.getShared().getDevices().get(itemSide.getFrameIndex());
                Log.i("SideMenuAdapter", "frame index : " + itemSide.getFrameIndex() + " firmware id : " +  (currentDeviceStarter).getFirmwareId() + " and latest firmware id : " + currentDeviceStarter.getLatestId());

                // Unlike the info cell, this badge does not check demo mode.
                if(DeviceManager.getShared().isDeviceNeedToBeUpdate(itemSide.getFrameIndex()) ) {
                    Log.w("SideMenuAdapter", "Device at frameIndex : " + itemSide.getFrameIndex() +  " has an update available");
                    view.findViewById(R.id.notification).setVisibility(View.VISIBLE);
                }
                break;
            case KlonCell:
                view = mInflater.inflate(R.layout.drawer_list_info, null);
                holder.textView = view.findViewById(R.id.text1);
                ((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.klon);
                break;
            case DeviceCell:
                view = mInflater.inflate(R.layout.drawer_list_device, null);
                holder.textView = view.findViewById(R.id.text1);
                holder.urlImageView = view.findViewById(R.id.device_item_url_image);
                holder.urlImageView.setImageUrl(itemSide.getImageUrl());
                break;
            // Any cell type without its own case uses the plain item layout with the flash_vehicle
            // icon.
            default:
                view = mInflater.inflate(R.layout.drawer_list_item, null);
                holder.textView = view.findViewById(R.id.text1);
                ((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.flash_vehicle);
                break;
        }
        // Every branch sets holder.textView, so each layout used above must contain a text1 view.
        holder.textView.setText(itemSide.getDisplayText());

        return view;
    }

    /**
     * Only the fields that match the cell type are filled; the rest stay null.
     */
    public static class ViewHolder {
        public TextView textView = null;
        public ImageView imageView = null;
        public SmartImageView urlImageView = null;
    }
}
