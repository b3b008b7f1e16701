/*
 * Stand-in for the support library's android.support.v4.content.LocalBroadcastManager:
 * broadcasts inside the app, matched with IntentFilter.match and delivered on the main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Registrations in the order they were made. */
    private final ArrayList<Record> records = new ArrayList<Record>();

    private static final class Record {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        Record(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One manager per application (a new application, as in a new test, gets a new one). */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (records) {
            records.add(new Record(receiver, filter));
        }
    }

    /** Drops every registration of the receiver; broadcasts already queued skip it. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (records) {
            for (int i = records.size() - 1; i >= 0; i--) {
                Record r = records.get(i);
                if (r.receiver == receiver) {
                    r.dead = true;
                    records.remove(i);
                }
            }
        }
    }

    /** Queues the intent for the matching receivers on the main thread; false when none matches. */
    public boolean sendBroadcast(final Intent intent) {
        final ArrayList<Record> hits = match(intent);
        if (hits.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(intent, hits);
            }
        });
        return true;
    }

    /** Delivers the intent to the matching receivers before returning. */
    public void sendBroadcastSync(Intent intent) {
        deliver(intent, match(intent));
    }

    private ArrayList<Record> match(Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        ArrayList<Record> hits = new ArrayList<Record>();
        synchronized (records) {
            for (Record r : records) {
                if (r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    hits.add(r);
                }
            }
        }
        return hits;
    }

    private void deliver(Intent intent, ArrayList<Record> hits) {
        for (Record r : hits) {
            if (!r.dead) {
                r.receiver.onReceive(appContext, intent);
            }
        }
    }
}
