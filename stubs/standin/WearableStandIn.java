/*
 * Stand-in (stubs/) for a paired watch and the Play services Data Layer between it and the phone,
 * which Robolectric lacks. It is a Robolectric shadow of Wearable: a test names it in
 * @Config(shadows = WearableStandIn.class), and Wearable.getDataClient then hands the app a
 * DataClient whose putDataItem puts the item in the Data Layer, where watchItem(path) reads it as
 * the watch receives it (its DataMap). sendMessage(...) is the watch sending a message: as Play
 * services does, it finds the app's listener service through the manifest's MESSAGE_RECEIVED
 * filter, starts and binds it, calls onMessageReceived on the service's own thread, and waits for
 * it to return before it unbinds and ends the service.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@Implements(value = Wearable.class, isInAndroidSdk = false)
public class WearableStandIn {
    /** Node ids of the phone and of the paired watch. */
    public static final String PHONE_NODE = "phone-node", WATCH_NODE = "watch-node";

    private static final Map<String, DataItem> dataLayer = new ConcurrentHashMap<>();
    private static final AtomicInteger requestIds = new AtomicInteger();

    @Implementation
    protected static DataClient getDataClient(Context context) {
        return new StandInDataClient(context);
    }

    @Implementation
    protected static DataClient getDataClient(Activity activity) {
        return new StandInDataClient(activity);
    }

    @Resetter
    public static void reset() {
        dataLayer.clear();
    }

    /** The watch's view of the Data Layer item at this path, or null when nothing was put there. */
    public static DataMap watchItem(String path) {
        DataItem item = dataLayer.get(path);
        return item == null ? null : DataMapItem.fromDataItem(item).getDataMap();
    }

    /** The watch sends a message to the phone; returns once the app's listener has handled it. */
    public static void sendMessage(String path, byte[] data) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Uri uri = new Uri.Builder().scheme("wear").authority(WATCH_NODE).path(path).build();
        Intent intent = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", uri).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest declares no listener for " + uri);
        }
        Class<? extends WearableListenerService> listener =
                Class.forName(found.get(0).serviceInfo.name).asSubclass(WearableListenerService.class);
        Intent bind = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setClassName(app, listener.getName());
        ServiceController<? extends WearableListenerService> controller = Robolectric.buildService(listener, bind).create().bind();
        WearableListenerService service = controller.get();
        MessageEvent event = new Message(requestIds.incrementAndGet(), path, data, WATCH_NODE);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        new Handler(service.getLooper()).post(() -> {
            try {
                service.onMessageReceived(event);
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the listener did not return from onMessageReceived");
            }
            if (failure.get() instanceof Exception) {
                throw (Exception) failure.get();
            } else if (failure.get() != null) {
                throw (Error) failure.get();
            }
        } finally {
            controller.unbind().destroy();
        }
    }

    private static final class Message implements MessageEvent {
        private final int requestId;
        private final String path, sourceNodeId;
        private final byte[] data;

        Message(int requestId, String path, byte[] data, String sourceNodeId) {
            this.requestId = requestId;
            this.path = path;
            this.data = data;
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }

        @Override
        public String toString() {
            return "MessageEvent[" + requestId + "," + path + ", size=" + (data == null ? "null" : data.length) + "]";
        }
    }

    /** An item in the Data Layer: the request's path on the phone's node, its bytes. */
    private static final class Item implements DataItem {
        private final Uri uri;
        private byte[] data;

        Item(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public DataItem setData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public Map<String, DataItemAsset> getAssets() {
            return Collections.emptyMap();
        }

        @Override
        public DataItem freeze() {
            return new Item(uri, data == null ? null : data.clone());
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    /** The app's DataClient: items it puts reach the Data Layer; nothing else is stood in for. */
    private static final class StandInDataClient extends DataClient {
        StandInDataClient(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<DataItem> putDataItem(PutDataRequest request) {
            if (!request.getAssets().isEmpty()) {
                return Tasks.forException(new UnsupportedOperationException("the stand-in carries no assets"));
            }
            Uri uri = request.getUri().buildUpon().authority(PHONE_NODE).build();
            Item item = new Item(uri, request.getData());
            dataLayer.put(uri.getPath(), item);
            return Tasks.forResult(item.freeze());
        }

        private static <T> Task<T> unsupported() {
            return Tasks.forException(new UnsupportedOperationException("not part of the stand-in"));
        }

        @Override
        public Task<DataItem> getDataItem(Uri uri) {
            return unsupported();
        }

        @Override
        public Task<DataItemBuffer> getDataItems() {
            return unsupported();
        }

        @Override
        public Task<DataItemBuffer> getDataItems(Uri uri) {
            return unsupported();
        }

        @Override
        public Task<DataItemBuffer> getDataItems(Uri uri, int filterType) {
            return unsupported();
        }

        @Override
        public Task<Integer> deleteDataItems(Uri uri) {
            return unsupported();
        }

        @Override
        public Task<Integer> deleteDataItems(Uri uri, int filterType) {
            return unsupported();
        }

        @Override
        public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
            return unsupported();
        }

        @Override
        public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) {
            return unsupported();
        }

        @Override
        public Task<Void> addListener(OnDataChangedListener listener) {
            return unsupported();
        }

        @Override
        public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filterType) {
            return unsupported();
        }

        @Override
        public Task<Boolean> removeListener(OnDataChangedListener listener) {
            return unsupported();
        }
    }
}
