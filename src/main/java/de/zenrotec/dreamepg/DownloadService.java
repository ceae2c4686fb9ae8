/*
 * Queues one file download from the URI, DIRECTORY, FILENAME, SIZE and ID extras and runs as a
 * foreground service. It shows an indeterminate progress notification that opens MainActivity with
 * the download ID. A ServiceTask named "Stop DownloadService" is then queued, after removeTask is
 * called with that same name.
 */
package de.zenrotec.dreamepg;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.zenrotec.dreamepg.premium.R;

import app.tasks.DownloadTask;
import app.tasks.ServiceTask;
import app.tasks.TaskManager;

public class DownloadService extends Service
{

	@Override
	public final IBinder onBind(Intent arg0)
	{
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		String uri = intent.getStringExtra("URI");
		String dir = intent.getStringExtra("DIRECTORY");
		String filename = intent.getStringExtra("FILENAME");
		String length = intent.getStringExtra("SIZE");
		String id = intent.getStringExtra("ID");

		// Any failure while building or posting the notification is swallowed, and the download is
		// still queued without foreground status.
		try
		{
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "default");
			mBuilder.setContentTitle(getResources().getString(R.string.downloading_file)).setContentText("").setSmallIcon(R.drawable.ic_save_white_24dp);

			Intent resultIntent = new Intent(this, MainActivity.class);
			resultIntent.putExtra("DOWNLOAD", true);
			resultIntent.putExtra("ID", id);
			resultIntent.putExtra("INTENTID", "" + id);
			resultIntent.setAction("DOWNLOAD");

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

			stackBuilder.addParentStack(MainActivity.class);

			stackBuilder.addNextIntent(resultIntent);
			int flags2 = PendingIntent.FLAG_UPDATE_CURRENT;
			if (android.os.Build.VERSION.SDK_INT >= 31) {
				flags2 = flags2 | PendingIntent.FLAG_IMMUTABLE;
			}
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, flags2);

			mBuilder.setContentIntent(resultPendingIntent);

			mBuilder.setProgress(0, 0, true);

			final Notification notification = mBuilder.build();

			// FLAG_NO_CLEAR keeps the user from swiping the notification away.
			notification.flags |= Notification.FLAG_NO_CLEAR;

			// Startup foreground service
			startForeground(2000, notification);
		}
		catch (Exception e)
		{
		}

		try
		{
			long lenghtNum = 0;
			try
			{
				// A missing or non-numeric SIZE leaves the length at 0.
				lenghtNum = Long.parseLong(length);
			}
			catch (Exception e)
			{
			}

			TaskManager.getInstance(this).addTask(new DownloadTask("Service download " + filename, filename, dir, uri, lenghtNum));
		}
		finally
		{

			// Runs in finally, so the stop task is queued even if creating the download task
			// throws.
			TaskManager.getInstance(this).removeTask("Stop DownloadService");

			TaskManager.getInstance(this).addTask(new ServiceTask("Stop DownloadService", 6, this));
		}

		// If the process is killed, the system does not restart the service with a null intent.
		return START_NOT_STICKY;
	}

}
