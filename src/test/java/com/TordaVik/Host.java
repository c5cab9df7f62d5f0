/*
 * Test helper that brings up a station screen with a working AudioService. The constructor
 * registers media info, creates the service, has Robolectric return its binder for any bind to
 * AudioService, and records each STATE_CHANGED broadcast in states. launch finds the screen's
 * launcher activity, builds it and waits in await, which calls pump again and again; pump idles
 * the main looper and runs each started service in turn until none is left. close tears down the
 * activity and then the service.
 */
package com.TordaVik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running a station screen under Robolectric, which starts no service by itself: it
 * launches the screen from its launcher entry, binds AudioService, runs each service the screen starts,
 * and registers media info for what the player opens (the stand-in's stream, and any other source).
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The STATE extra of each state broadcast, in order; await prints this list when it times out.
     */
    final List<String> states = new ArrayList<String>();
    final AudioService audio;
    ActivityController<Activity> controller;
    Activity activity;

    Host(String stream) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Every bindService to AudioService now gets this instance's binder, so the screen and the
        // test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.TordaVik.extra.STATE"));
            }
        }, new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED"));
    }

    /** Starts the screen as the launcher does, and waits until its three stations show. */
    @SuppressWarnings("unchecked")
    Activity launch(String screen) throws Exception {
        Intent launcher = null;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Only the entry whose class name matches is kept; with several matches the last wins,
            // and none leaves launcher null for the assertion below.
            if (info.activityInfo.name.equals("com.TordaVik." + screen)) {
                launcher = new Intent(main).setClassName(app, info.activityInfo.name);
            }
        }
        assertNotNull("launcher entry of " + screen, launcher);
        // The activity class comes from the resolved component, so a screen that is not a launcher
        // entry fails at the assertion above, not here.
        Class<Activity> type = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, launcher).setup();
        activity = controller.get();
        // Waits for three adapter items, the third bound to a view holder, and a playlist set on
        // the service.
        await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 3
                && recycler().findViewHolderForAdapterPosition(2) != null && audio.getPlaylist() != null);
        return activity;
    }

    RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Runs what the screen handed to the main thread and the services it started, until nothing is left. */
    @SuppressWarnings("unchecked")
    void pump() throws Exception {
        // At most 100 rounds, so services that keep starting others cannot loop forever. Each
        // round idles the looper first, so work posted by the previous service runs before the
        // next start is taken.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // AudioService starts go to the bound instance rather than a new one; an IntentService
            // runs its handler at once on this thread; any other service is created and started
            // fresh. The round counter doubles as the start id.
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, i);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, i);
            }
        }
    }

    void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s of wall time, pumping before each check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            pump();
            if (condition.call()) {
                return;
            }
        }
        fail((activity == null ? "" : activity.getClass().getSimpleName()) + ": condition not met in 10 s; states " + states);
    }

    void close() {
        if (controller != null) {
            // The screen goes through pause, stop and destroy before the service it was bound to
            // is destroyed.
            controller.pause().stop().destroy();
        }
        audio.onDestroy();
    }
}
