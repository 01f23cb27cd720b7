// Stand-in for androidx.core (not served here): only the members this project calls.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
  /** Hands every call on to the framework Notification.Builder. */
  public static class Builder {
    private final Notification.Builder builder;

    @SuppressWarnings("deprecation")
    public Builder(Context context, String channelId) {
      // The channel constructor exists only from API 26; older systems have no channels.
      builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(context, channelId)
          : new Notification.Builder(context);
    }

    public Builder setContentTitle(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    public Builder setContentText(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    public Builder setSmallIcon(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    @SuppressWarnings("deprecation")
    public Builder setPriority(int priority) {
      builder.setPriority(priority);
      return this;
    }

    public Builder setOngoing(boolean ongoing) {
      builder.setOngoing(ongoing);
      return this;
    }

    public Builder setContentIntent(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    public Builder setAutoCancel(boolean autoCancel) {
      builder.setAutoCancel(autoCancel);
      return this;
    }

    public Notification build() {
      return builder.build();
    }
  }
}
