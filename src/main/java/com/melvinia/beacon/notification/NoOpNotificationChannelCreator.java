package com.melvinia.beacon.notification;

/**
 * For Android versions without notification channels: creates nothing.
 */
public final class NoOpNotificationChannelCreator implements NotificationChannelCreator {

  /**
   * AndroidNotifications.show calls this before every post, and doing nothing leaves posting
   * unaffected.
   */
  @Override
  public void createChannels() {}
}
