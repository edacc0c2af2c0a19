/*
 * Starts the BackgroundServices service whenever this activity is created; the activity itself
 * sets no content view.
 */
package com.mellevia.VijendraPrintCustomer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.dialogs.BackgroundServices;

public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startService(new Intent(this, BackgroundServices.class));
	}
}
