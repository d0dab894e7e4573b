/*
 * Runs a foreground service whose job is to keep two broadcast receivers, one for each reboot
 * action, registered for as long as it lives. onCreate creates a low-importance channel and calls
 * startForeground before registering them, and onDestroy unregisters both from the application
 * context.
 */
package ru.ixverix.gnssme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import ru.ixverix.gnssme.receivers.DeviceRebootNaviReceiver;
import ru.ixverix.gnssme.receivers.DeviceRebootReceiver;

public class RegisterReceivers extends Service {
	public Context context = null;
	private BroadcastReceiver rebootReceiver;
	private BroadcastReceiver rebootNaviReceiver;

public int onStartCommand(Intent intent, int flags, int startId) {
	// START_STICKY asks the system to recreate the service after killing it, which runs onCreate
	// and registers the receivers again.
	return Service.START_STICKY;
}

public void onCreate() {
	super.onCreate();
	context = getApplicationContext();
	
		// Creating a channel whose id already exists leaves it in place, so each onCreate may call
		// this again.
		NotificationChannel notificationChannel =
				new NotificationChannel("GNSSme", "GNSSme", NotificationManager.IMPORTANCE_LOW);
		NotificationManager notificationManager =
				getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(notificationChannel);
		Notification notification =
				new Notification.Builder(context, notificationChannel.getId())
						.setSmallIcon(ru.ixverix.gnssme.R.drawable.ic_launcher_foreground)
						.setContentTitle("RegisterReceivers")
						.setContentText("Service is running")
						.build();
		// The cast keeps the low 32 bits of the millisecond clock, so the id changes on each
		// creation and can be negative.
		int notificationId = (int) System.currentTimeMillis();
		startForeground(notificationId, notification);

	IntentFilter rebootFilter = new IntentFilter("ru.ixverix.gnssme.ACTION_REBOOT_DEVICE");
	rebootReceiver = new DeviceRebootReceiver();
	// Registered on the application context, so onDestroy must unregister from that same context.
	registerExported(getApplicationContext(), rebootReceiver, rebootFilter);
	IntentFilter rebootNaviFilter = new IntentFilter("ru.ixverix.gnssme.ACTION_REBOOT_NAVI");
	rebootNaviReceiver = new DeviceRebootNaviReceiver();
	registerExported(getApplicationContext(), rebootNaviReceiver, rebootNaviFilter);
}


// other apps send the reboot broadcasts, so the receivers are exported where the API asks
private static void registerExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
	if (Build.VERSION.SDK_INT >= 33) {
		context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
	} else {
		context.registerReceiver(receiver, filter);
	}
}

public void onDestroy() {
	super.onDestroy();
	// a service created again registers new receivers, so these go
	getApplicationContext().unregisterReceiver(rebootReceiver);
	getApplicationContext().unregisterReceiver(rebootNaviReceiver);
    // Passing true also removes the notification.
    stopForeground(true);
    stopSelf();
}

public IBinder onBind(Intent intent) {
	return null;
}
}
