package com.melvinia.beacon.ui;

import android.content.Context;

import com.melvinia.beacon.analytics.KoinLocator;
import com.melvinia.beacon.analytics.KoinStarter;
import com.melvinia.beacon.notification.PushMessageHandler;
import com.melvinia.beacon.internal.ui.model.BeaconNotification;

import java.util.Map;

import kotlin.Lazy;

import timber.log.Timber;

/**
 * A processor that handles Beacon push notification data.
 */
public class BeaconPushNotificationsProcessor {

    /**
     * Resolution is deferred until process() has started Koin; an eager lookup at construction
     * could run before any Koin modules exist.
     */
    private Lazy<PushMessageHandler> pushMessagingHandlerLazy =
            KoinLocator.inject(PushMessageHandler.class);

    public BeaconPushNotificationsProcessor() {
    }

    /**
     * Attempts to determine if the provided data is part of a Beacon Notification.
     *
     * @param data data of a received push message
     * @return true if the data is part of a Beacon Notification, false if not
     */
    public static Boolean isBeaconNotification(Map<String, String> data) {
        return BeaconNotification.Companion.isBeaconNotification(data);
    }

    /**
     * Handles the data of a push message that is part of a Beacon notification.
     * If the data is not a Beacon Notification (see [#isBeaconNotification]), nothing is handled.
     *
     * @param data data of a push message
     * @return true if the notification was handled, false if not
     */
    public boolean process(Context context, Map<String, String> data) {
        // Koin is started only for data that passes the Beacon check, so non-Beacon pushes never
        // pay the startup cost or need a started container.
        if (isBeaconNotification(data)) {
            // Koin must be running before the lazy handler is first read; getValue() below
            // resolves the PushMessageHandler from Koin and would fail without it.
            initKoin(context);
            PushMessageHandler pushMessagingHandler = pushMessagingHandlerLazy.getValue();

            // The handler's result becomes the return value, so a Beacon payload can still
            // yield false.
            return pushMessagingHandler.handle(data);
        } else {
            Timber.w("Can't process notification as it is not a Beacon Notification");
        }

        return false;
    }

    /**
     * Starts Koin with its modules so dependencies can be injected.
     */
    private void initKoin(Context context) {
        KoinStarter.Companion starter = KoinStarter.Companion;
        starter.start(context, starter.getModules());
    }
}
