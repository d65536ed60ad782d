/*
 * Stand-in for Google Cloud Messaging (play-services-gcm, not served): the service is gone, so
 * register always fails as the real client does when it can't reach it.
 */
package com.google.android.gms.gcm;

import java.io.IOException;

public class GoogleCloudMessaging {
  public String register(String... senderIds) throws IOException {
    // The sender ids are ignored; the real client returns a registration id when the service
    // answers.
    throw new IOException("SERVICE_NOT_AVAILABLE");
  }
}
