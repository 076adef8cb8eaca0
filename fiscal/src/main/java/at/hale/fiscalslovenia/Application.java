/*
 * Application object that stores itself in a static context and shows one ongoing notification
 * with printer and server status. The printer and server methods each write their line into slot 0
 * or 1 of mText and mProblem, then refresh joins both lines with a newline and shows the result,
 * flagged as a problem if either slot is. showNotification builds the notification lazily, reusing
 * one builder and one id, so each call replaces the previous notification. Every public method
 * returns this for chaining.
 */
package at.hale.fiscalslovenia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

public class Application extends android.app.Application {
  private static final int NOTIFICATION_ID = 97119406;
  /**
   * Set in the constructor, so getContext returns null until the Application instance exists.
   */
  private static Context sContext;

  /**
   * Index 0 holds the printer line, index 1 the server line; both start empty, so if only the
   * printer is set the text is that line followed by a newline.
   */
  private final String[] mText = {"", ""};
  /**
   * Parallel to mText: true marks that line as a problem.
   */
  private final boolean[] mProblem = {false, false};

  private NotificationManager mNotificationManager;
  
  private Notification.Builder mNb;
  
  public Application() {
    sContext = this;
  }
  
  public static Context getContext() { 
    return sContext;
  }
  
  private Application refresh() {
    // Example: printer ok and server problem gives false or true, so the alert icon and high
    // priority are used.
    return showNotification(TextUtils.join("\n", mText), mProblem[0] || mProblem[1]);
  }
  
  public Application cancelNotifications() {
    if(mNotificationManager == null) {
      // Looked up lazily and cached; a null service simply skips the cancel.
      mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    if(mNotificationManager != null) {
      mNotificationManager.cancelAll();
    }
    return this;
  }
  
  public Application printerOk(int resource, Object... args) {
    return printerOk(getString(resource, args));
  }
  
  public Application printerOk(String message) {
    // The ok and problem variants format the message into the same Printer_ string; only the flag
    // differs.
    mText[0] = getString(R.string.Printer_, message);
    mProblem[0] = false;
    return refresh();
  }
  
  public Application printerProblem(int resource, Object... args) {
    return printerProblem(getString(resource, args));
  }
  
  public Application printerProblem(String message) {
    mText[0] = getString(R.string.Printer_, message);
    mProblem[0] = true;
    return refresh();
  }

  public Application serverOk(int resource, Object... args) {
    return serverOk(getString(resource, args));
  }
  
  public Application serverOk(String message) {
    mText[1] = getString(R.string.Server_, message);
    mProblem[1] = false;
    return refresh();
  }
  
  public Application serverProblem(int resource, Object... args) {
    return serverProblem(getString(resource, args));
  }
  
  public Application serverProblem(String message) {
    mText[1] = getString(R.string.Server_, message);
    mProblem[1] = true;
    return refresh();
  }
  
  public Application showNotification(CharSequence text, boolean problem) {
    if(mNb == null) {
      // Built only on the first call; the intent opens DriversActivity with the main action and
      // launcher category.
      PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, DriversActivity.class)
          .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK),
          PendingIntent.FLAG_UPDATE_CURRENT);
      
      mNb = new Notification.Builder(this)
          .setContentTitle(getString(R.string._Status, getString(R.string.app_name)))
          .setContentIntent(pi);
    }
    
    mNb.setSmallIcon(problem?android.R.drawable.ic_dialog_alert:R.drawable.ic_stat_standard);
    // Problem state drops the large icon and raises the priority; the ok state shows the launcher
    // image.
    mNb.setLargeIcon(problem?null:BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
    mNb.setPriority(problem?Notification.PRIORITY_HIGH:Notification.PRIORITY_DEFAULT);
    mNb.setContentText(text);
    
    // Big-text style lets the two status lines expand; it needs Jelly Bean, so older versions show
    // only the content text.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      mNb.setStyle(new Notification.BigTextStyle().bigText(text));
    }

    @SuppressWarnings("deprecation")
    final Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? mNb.build() : mNb.getNotification();

    // Replaces all flags, marking the notification ongoing so the user cannot swipe it away.
    notification.flags = Notification.FLAG_ONGOING_EVENT;
    
    if(mNotificationManager == null) {
      mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    if(mNotificationManager != null) {
      // Same id each time, so the status is updated in place instead of stacking new
      // notifications.
      mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
    
    return this;
  }

  public Application toast(int resource, Object... args) {
    return toast(getString(resource, args));
  }
  
  public Application toast(CharSequence text) {
    // Shown on the application context, so it works without a visible activity.
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    return this;
  }
}
