/*
 * Uploads each regular file in the public Documents/vprintftp folder to an FTP server every two
 * minutes, then deletes the local copies the server accepted. onStartCommand checks for a network
 * and calls invokeWS, which waits two seconds and then calls syncfromBPscheduler. That method
 * builds a worker HandlerThread and a Timer, and the timer's task posts each upload pass onto the
 * worker thread. The issyncfromBPrunning flag is shared between the passes and toggleForeground,
 * which makes the service foreground while a pass runs and background afterwards.
 */
package org.apache.cordova.dialogs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.mellevia.VijendraPrintCustomer.MainActivity;
import com.mellevia.VijendraPrintCustomer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.Util;

public class BackgroundServices extends IntentService
{

	/**
	 * Bound to the worker thread's looper. It is created once and reused, so repeated start
	 * commands share one worker thread.
	 */
	public Handler mHandler;
	/**
	 * Set before and cleared after each upload pass; toggleForeground reads it to pick foreground
	 * or background.
	 */
	boolean issyncfromBPrunning = false;
	SQLiteDatabase db = null;
	/**
	 * Fires the upload task and is replaced each time syncfromBPscheduler runs.
	 */
	Timer timer = null;

	public BackgroundServices()
	{
		// onHandleIntent is empty and onStartCommand is overridden, so the work runs on the
		// HandlerThread and not on the IntentService queue.
		super("Worker");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm.getActiveNetworkInfo() != null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		// Without an active network no timer is scheduled for this start command; START_STICKY
		// asks the system to recreate the service if it is killed.
		if (isNetworkConnected())
		{
			invokeWS();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The timer and mHandler are set in the same call, so a non-null timer means the worker
		// looper exists and can be quit.
		if (timer != null)
		{
			timer.cancel();
			mHandler.getLooper().quit();
		}
		Toast.makeText(this, "Service Destroyed", Toast.LENGTH_LONG).show();
	}

	public void addNotification(String title, String text)
	{
		Context context = getApplicationContext();
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this).setSmallIcon(R.mipmap.icon).setContentTitle(title).setContentText(text)
				.setSound(alarmSound).setAutoCancel(true);

		Intent notificationIntent = new Intent(context, MainActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		try
		{
			// The fixed id 0 makes each call replace the previous notification instead of adding
			// another.
			manager.notify(0, builder.build());
		}
		catch (Exception e)
		{

		}
	}

	public void invokeWS()
	{
		try
		{
			// onStartCommand runs on the main thread, so this call blocks that thread for two
			// seconds before scheduling.
			SystemClock.sleep(2000);
			Cursor cursor = null;

			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
				}
			}

			syncfromBPscheduler();
		}
		catch (Exception e)
		{
			// If scheduling throws, the flag is cleared and the service leaves the foreground.
			issyncfromBPrunning = false;
			toggleForeground();
		}
	}

	public void syncfromBPscheduler()
	{
		if (mHandler == null)
		{
			HandlerThread worker = new HandlerThread("Worker");
			worker.start();
			mHandler = new Handler(worker.getLooper());
		}
		// Cancelling the old timer keeps only one schedule active when the service gets another
		// start command.
		if (timer != null)
		{
			timer.cancel();
		}
		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// The timer thread only hands the pass to the single worker thread, so passes run
				// one at a time, in order.
				mHandler.post(new Runnable()
				{
					public void run()
					{
						try
						{
							if (!issyncfromBPrunning)
							{
								if (isNetworkConnected())
								{
									issyncfromBPrunning = true;
									toggleForeground();

									try
									{
										FTPClient ftpClient = new FTPClient();
										// A 10-second connect timeout stops an unreachable server
										// from holding the worker thread for long.
										ftpClient.setConnectTimeout(10 * 1000);
										ftpClient.connect(System.getProperty("ftp.host", "203.0.113.10"), FTPClient.DEFAULT_PORT);
										// checks for login success
										boolean isLoggedIn = ftpClient.login("ftp_user",
												"FTP_PASSWORD");
										Log.e("isFTPConnected",
												String.valueOf(isLoggedIn));
										// checks for reply code and writes files to the
										// server
										int replyCode = ftpClient.getReplyCode();
										// The reply code checked here is the one left by the
										// login.
										if (FTPReply.isPositiveCompletion(replyCode))
										{
											ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
											ftpClient.enterLocalPassiveMode();
											FTPFile[] files = ftpClient.listFiles();
											Log.e("Size", String.valueOf(files.length));
											ftpClient.changeWorkingDirectory("/vprintftp/");
											File path = Environment
													.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
											File dir = new File(path, "vprintftp");
											File[] filelist = dir.listFiles();
											// listFiles returns null when the folder is missing or
											// is not a directory; an empty array turns both loops
											// into no-ops.
											if (filelist == null)
											{
												filelist = new File[0];
											}
											// Only files whose storeFile call returned true are
											// deleted in the second loop, so a failed upload stays
											// on disk for the next pass.
											boolean[] stored = new boolean[filelist.length];
											for (int i = 0; i < filelist.length; i++)
											{
												if (filelist[i].isFile())
												{
													System.out.println("File "
															+ filelist[i].getName());
													InputStream srcFileStream = null;
													try
													{
														srcFileStream = new FileInputStream(
																filelist[i].getPath());

														boolean status = ftpClient.storeFile(
																"/vprintftp/"
																		+ filelist[i].getName(),
																srcFileStream);
														stored[i] = status;

														try
														{
															Log.e("Status", String.valueOf(status));
															srcFileStream.close();
														}
														catch (Exception e)
														{
															e.printStackTrace();
														}

													}
													catch (Exception e)
													{
														// If opening or storing throws, the stream is closed
														// quietly and stored[i] stays false.
														Util.closeQuietly(srcFileStream);
														e.printStackTrace();
													}
												}
											}

											// code for deleting the files that were stored.
											for (int i = 0; i < filelist.length; i++)
											{
												if (stored[i])
												{
													filelist[i].delete();
												}
											}
										}
										ftpClient.disconnect();
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									// The flag is cleared after every pass, whether or not the
									// upload worked.
									issyncfromBPrunning = false;
									toggleForeground();
								}
								else
								{
									issyncfromBPrunning = false;
									toggleForeground();
								}
							}
							else
							{
								issyncfromBPrunning = false;
								toggleForeground();
							}
						}
						catch (Exception e)
						{
							issyncfromBPrunning = false;
							toggleForeground();
						}
					}
				});
			}
		};
		// The first pass runs at once, and later passes start every 120000 ms, which is two
		// minutes.
		timer.schedule(doAsynchronousTask, 0, 120000);
	}

	// This method starts the service as foreground or background.
	private void toggleForeground()
	{
		if (!issyncfromBPrunning)
		{
			try
			{
				// Register service is not foreground.
				stopForeground(true);
			}
			catch (Exception e)
			{

			}

		}
		else
		{
			// Register service is foreground.

			Notification notification = new Notification();
			notification.icon = R.mipmap.icon;

			// Id 42 ties this notification to the service; stopForeground(true) removes it again.
			startForeground(42, notification);
		}
	}
}
