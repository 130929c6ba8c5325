package com.renranor.datalock_bt.host;

import android.net.Uri;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.renranor.datalock_resources.services.WearableService;

import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the Wear OS data layer, a host this machine lacks. It does its one part for this
 * app and no more: as a paired watch would, it hands the app's WearableService a changed data
 * item on a path.
 */
public final class WearDataLayer {

    private WearDataLayer() {
    }

    public static void sendDataItem(String path) {
        Uri uri = new Uri.Builder().scheme("wear").authority("watch").path(path).build();
        DataItem item = new DataItem() {
            public Uri getUri() { return uri; }
            public byte[] getData() { return new byte[0]; }
            public DataItem setData(byte[] data) { return this; }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        DataEvent event = new DataEvent() {
            public DataItem getDataItem() { return item; }
            public int getType() { return TYPE_CHANGED; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        WearableService service = Robolectric.buildService(WearableService.class).create().get();
        service.onDataChanged(new DataEventBuffer(DataHolder.builder(new String[0]).build(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return Collections.singletonList(event).iterator();
            }
        });
    }
}
