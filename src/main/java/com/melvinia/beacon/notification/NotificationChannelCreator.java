package com.melvinia.beacon.notification;

/**
 * Creates the notification channels that Beacon's notifications are posted to.
 */
public interface NotificationChannelCreator {

  /**
   * This is called before every notification is posted, so it must tolerate repeated calls.
   */
  void createChannels();
}
