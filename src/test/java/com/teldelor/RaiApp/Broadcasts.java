/*
 * Collects, in arrival order, every intent delivered for the given actions. It registers itself on
 * the test application as soon as it is built, so it sees only broadcasts sent after that. Tests
 * filter the intents with of and wait with await, which drains the Robolectric main looper so
 * queued deliveries reach onReceive.
 */
package com.teldelor.RaiApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Reads back the broadcasts of the given actions, as a receiver of the app gets them. */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Broadcasts carrying CATEGORY_DEFAULT still match, and those with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<Intent> of(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) if (action.equals(intent.getAction())) found.add(intent);
        return found;
    }

    /** Runs the main looper until the count-th broadcast of the action has arrived, ten seconds at most. */
    Intent await(String action, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> found = of(action);
            // count is 1-based: a count of 2 returns found.get(1), the second broadcast of that
            // action.
            if (found.size() >= count) return found.get(count - 1);
            // Once ten seconds pass this fails with every intent received so far in the message;
            // until then the short sleep lets other threads post deliveries.
            assertTrue("no " + action + " #" + count + " in " + received, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    Intent await(String action) throws InterruptedException {
        return await(action, 1);
    }
}
