/*
 * Callback interface whose single method receives the Uri of a selected attachment.
 */
package com.melvinia.beacon.internal.chat.common.widget;

import android.net.Uri;

public interface AttachmentListener {
  void onAttachmentSelected(Uri uri);
}
