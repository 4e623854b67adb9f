package com.melvinia.beacon.navigation;

import android.app.Activity;

/**
 * Opens the ways of contacting the team from the given Activity: the chat, the chooser between
 * chat and message, or the send-message screen.
 */
public interface ContactUsNavigator {

  void openChat(Activity activity);

  void openChooser(Activity activity, boolean isRoot);

  boolean isChatActive();

  void openSendMessage(Activity activity);
}
