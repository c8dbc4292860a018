package com.brirevio.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * This class is the entry point for all the actions of the SDK. It does all
 * initializations and appropriate error reporting.
 */
public class BrireVio
{
	/* start SDK */
	public static String	INIT_COMPLETE_MESSAGE	 = "LF.InitCompleteBroadcastMessage";
	public static String	COMPLETE_MESSAGE_CODE	 = "LF.CompleteCode";

	/* shared prefs constants */
	protected static final String EXIT_NOTICE_PREFS		 = "lf_exit";
	/**
	 * Suppression flags live in the lf_exit preferences under this prefix plus a dialog id; for
	 * example, id 12 gives the key suppress_12.
	 */
	protected static final String EXIT_NOTICE_PREFIX	 = "suppress_";
	/**
	 * Only SPONSOR_START is read from these preferences here. SPONSOR_END and SPONSOR_USED are
	 * only keys of the map built by zGetSponsoredStatus.
	 */
	protected static final String SPONSOR_PREFS			 = "lf_sponsor_status";
	public static final String	SPONSOR_START			 = "start_time";
	public static final String	SPONSOR_END				 = "end_time";
	public static final String	SPONSOR_USED			 = "data_used";
	public static final String	SPONSOR_STATUS			 = "current_status";
	public static final String	SPONSOR_ACTIVE			 = "Active";

	/**
	 * The {@link android.content.Context Context} used in the general SDK methods.
	 */
	private static Context appContext = null;

	/**
	 * Stores the internet connection monitor once it has been registered.
	 */
	private static NetworkChangeReceiver connectivityReceiver = null;

	/**
	 * Stores the alarm monitor once it has been registered for scheduled validations.
	 */
	private static UsageAlertReceiver alarmReceiver = null;

	/**
	 * Server configuration details.
	 */
	private static ServerEndpoints config = null;

	/**
	 * Local instance of the this class. It has been designed to ensure that once you
	 * initialize the SDK, there is only a single instance of it.
	 */
	private static BrireVio instance = null;

	/**
	 * Context used to display the appropriate messages and activities. This context
	 * should only ever be to showing user interface.
	 */
	private static Context displayContext = null;

	/**
	 * Maintains a local instance of the pre-defined router defined by the application.
	 */
	private static Intent routerIntent = null;

	/**
	 * Maintains a local instance of a register OnSdkError instance.
	 */
	protected static OnSdkError _sdkErrorCallback = null;

	/**
	 * Mutex for display context.
	 */
	private static String displayLock = "LF.DisplayLock";

	/**
	 * Initializes the framework and performs any required registration
	 * as long as the user is not in a roaming state.
	 * 
	 * @param app_id Application ID used in creating the web proxy credentials.
	 * @param app_key Application specific security token.
	 * @param app_version Arbitrary number defined by developer to ensure the SDK matches.
	 * @param ctx The calling context, typically an Activity.
	 * @param custom_builder A custom builder used to assist in displaying messages.
	 * @param show_dialog Indicates whether to display a message once the framework has been initialized.
	 * @param router_handler Intercept proxy/VPN changes and handle any custom implementation.
	 */
	public static void zTestInit(String app_id, String app_key, int app_version, Context ctx, AlertDialog.Builder custom_builder, boolean show_dialog,
								 OnRouterChange router_handler)
	{
		// Set before delegating, so the shared init below already runs in test mode. Nothing here
		// sets it back to false.
		ServerEndpoints.testMode = true;
		RouterController.routerChangeListener = router_handler;
		zInit(app_id, app_key, app_version, ctx, custom_builder, show_dialog);
	}

	/**
	 * Initializes the framework and performs any required registration
	 * as long as the user is not in a roaming state.
	 * 
	 * @param app_id Application ID used in creating the web proxy credentials.
	 * @param app_key Application specific security token.
	 * @param app_version Arbitrary number defined by developer to ensure the SDK matches.
	 * @param ctx The calling context, typically an Activity.
	 * @param custom_builder A custom builder used to assist in displaying messages.
	 * @param show_dialog Indicates whether to display a message once the framework has been initialized.
	 * @param router_handler Intercept proxy/VPN changes and handle any custom implementation.
	 * @param error_handler Provide a callback for generic and unknown SDK errors.
	 */
	public static void zInit(String app_id, String app_key, int app_version, Context ctx, AlertDialog.Builder custom_builder, boolean show_dialog,
							 OnRouterChange router_handler, OnSdkError error_handler)
	{
		// Both callbacks are stored before zInit runs, because zInit may already report a failure
		// through _sdkErrorCallback.
		RouterController.routerChangeListener = router_handler;
		_sdkErrorCallback = error_handler;
		zInit(app_id, app_key, app_version, ctx, custom_builder, show_dialog);
	}

	/**
	 * Initializes the framework and performs any required registration
	 * as long as the user is not in a roaming state.
	 * 
	 * @param app_id Application ID used in creating the web proxy credentials.
	 * @param app_key Application specific security token.
	 * @param app_version Arbitrary number defined by developer to ensure the SDK matches.
	 * @param ctx The calling context, typically an Activity.
	 * @param custom_builder A custom builder used to assist in displaying messages.
	 * @param show_dialog Indicates whether to display a message once the framework has been initialized.
	 */
	synchronized public static void zInit(String app_id, String app_key, int app_version, Context ctx, AlertDialog.Builder custom_builder, boolean show_dialog)
	{
		// zUninit sets this back to null, and most public methods do nothing while it is null.
		appContext = ctx;  /* always update provided context */
		synchronized (displayLock)
		{
			displayContext = ctx;
		}
		Logger.loadPendingLogs(appContext);

		/* load or get status from app */
		SdkState.init(appContext, app_id, app_key, app_version);

		/* ensure strings are loaded */
		Trans.Strings.STR_OK.getStr();

		/* send crash report if found */
		try {
			Logger.reportStoredCrash();
		}
		catch (Exception ex) { /* ignore any errors */ }

		/* user is in cached status */
		if (SdkState.registered && (SdkState.isSessionExpired() || SdkState.roaming || SdkState.overDataCap))
		{
			/* get check date, it only has to check once a week */
			long now = (new Date()).getTime() / 1000;
			// While cached status says the session is expired, roaming or over the cap, the method
			// returns after this block: no receivers are registered and no proxy is started.
			// lf_update_check is not among the preferences cleared by a server reset, so the last
			// check time survives a reset.
			SharedPreferences prefs = ctx.getSharedPreferences("lf_update_check", Context.MODE_PRIVATE);
			// Times are in seconds. A server-given retry time replaces the weekly schedule: a
			// check runs only once now has passed it, and last_check is not updated.
			if (SdkState.retryTime != 0)
			{
				/* retry has been set: use it */
				if (now > SdkState.retryTime)
					checkForUpdates();
			}
			else if (now > prefs.getLong("last_check", 0) + (60 * 60 * 24 * 7))
			{
				// One week is 60*60*24*7 = 604800 seconds. A missing last_check reads as 0, so the
				// first check runs at once.
				checkForUpdates();

				/* update check date */
				SharedPreferences.Editor edit = prefs.edit();
				// The date is stored as soon as the background check starts, not when it succeeds,
				// so a failed check waits another week.
				edit.putLong("last_check", now);
				edit.commit();
			}

			/* stop because one of these is true */
			return;
		}

		Logger.recordEvent(3, "flow", "LF 1");
		// The first init fixes config and the custom builder. Later calls while the instance
		// exists ignore custom_builder.
		if (instance == null)
		{
			/* get server list */
			config = ServerEndpoints.getInstance();
			if (custom_builder != null)
				config.alertBuilder = custom_builder;

			/* create an instance of this class */
			instance = new BrireVio();
		}

		/* update local credentials for future use */
		ProxySession.setProxyCredentials(app_id, SdkState.getDeviceId(ctx));

		/* verify if user is roaming */
		if (RouterController.isRoaming(appContext))
		{
			Logger.recordEvent(2, "flow", "LF 2");
			String msg = Trans.Strings.STR_ROAMING.getStr();
			/*
			 * user is in roaming mode.  The proxy should never start in this case.
			 * don't register receivers.  You don't know when the user leaves the roaming state.
			 */
			showAlertDefault(Trans.Strings.STR_WARNING.getStr(), msg, false);
		}
		else
		{
			// Cleared on every non-roaming init, which undoes a disable left by zPause or by an
			// earlier failed proxy start.
			RouterController.disabled = false;

			if (! registerReceivers())
			{
				/* failed to initialize the framework required to run, complete uninit */
				zUninit();

				/* notify user only when registered */
				if (SdkState.registered)
				{
					Logger.recordEvent(1, "flow", "LF 3");

					/* notify user of error */
					showAlertDefault(Trans.Strings.STR_WARNING.getStr(), Trans.Strings.STR_ROUTER_FAIL.getStr(), true);
					if (_sdkErrorCallback != null)
					{
						/* do extra processing */
						_sdkErrorCallback.onError();
					}
				}

				/* log debug */
				Log.i("BrireVio", "Did you forget add router service to ApplicationManifest.xml");
			}
			else
			{
				/* check if network is available */
				SdkState.enabled = RouterController.isNetworkTypeConnected(ctx);

				// An unregistered user gets a first registration now if the network is up.
				// Otherwise the task is handed to the connectivity receiver.
				if (! SdkState.registered)
				{
					/*
					 * Create a new registration context for this first attempt.
					 */
					RegistrationTask rt = new RegistrationTask(config, ctx, true, show_dialog);
					if (SdkState.enabled)
					{
						rt.execute(new Enums.OnRegistration()
						{
							@Override
							public void onDone(RegistrationCache rInfo, boolean show_dialog)
							{
								Logger.recordEvent(3, "reg", "LF 4");
								if (rInfo != null)
								{
									// The reply is applied before it is checked, so even an
									// expired or failed reply updates the router settings.
									RouterController.applyRegistration(rInfo);

									/* check if registration was ok and valid */
									if (rInfo.isOk() && ! rInfo.isExpired())
									{
										Logger.recordEvent(3, "reg", "LF 5");

										// A proxy that fails to start is stopped again so no
										// half-started state remains. The notice dialog is still
										// shown.
										if (! RouterController.startProxy(ctx))
										{
											Logger.recordEvent(2, "reg", "LF 6");
											RouterController.stopProxy(ctx);
										}

										/* make setup message */
										Logger.recordEvent(3, "reg", "LF 7");
										if (show_dialog)
										{
											// Nothing appears while paused unless a custom builder
											// was given, because buildDialog then returns null.
											showAlertOption(Trans.Strings.STR_FREE_DATA_TITLE.getStr(), getNoticeMessage(), Trans.Strings.STR_FREE_DATA_ACCEPT.getStr(), Trans.Strings.STR_FREE_DATA_CANCEL.getStr(), new UserChoiceListener(ctx));
										}
									}
									else
									{
										/* deal with expired offer */
										if (rInfo.isExpired() && rInfo.isOk())
										{
											Logger.recordEvent(2, "reg", "LF 8");

											/* change message */
											if (show_dialog)
											{
												String title = Trans.Strings.STR_SORRY.getStr();
												String message = Trans.Strings.STR_EXPIRED_TEXT.getStr();

												showAlertDefault(title, message, true);
											}
										}
										else if (!rInfo.isOk())
										{
											Logger.recordEvent(2, "reg", "LF 9");
										}
										else
										{
											Logger.recordEvent(2, "reg", "LF 10");
										}

										/* uninitialize SDK: something is wrong */
										BrireVio.zUninit();
									}
								}
								else
								{
									Logger.recordEvent(2, "reg", "LF 11");
								}
							}					
						});
					}
					else if (connectivityReceiver != null)
					{
						/* allow the connectivity receiver to run this event */
						Logger.recordEvent(3, "reg", "LF 12");
						connectivityReceiver.setCallback(rt);
					}
					else
						Logger.recordEvent(1, "reg", "LF 13");
				}
				/*
				 * User is already registered, don't display the user message.
				 */
				else if (SdkState.enabled && ! RouterController.startProxy(ctx))
				{
					/*
					 * If the proxy fails to start when a session exists,
					 * disable and stop the proxy.
					 */
					Logger.recordEvent(2, "flow", "LF 14");

					// Stays true until a later non-roaming zInit or zUnpause clears it.
					RouterController.disabled = true;
					RouterController.stopProxy(ctx);
				}
			}
		}
	}

	/**
	 * Fetches the default message to be displayed using information from the
	 * latest cached server registration.
	 * 
	 * @return The default notification message based on the cached registration.
	 */
	static protected String getNoticeMessage()
	{
		RegistrationCache rInfo = RegistrationTask.loadCached(appContext);

		// For example, with app label MyApp and duration text d, the result is "MyApp
		// <STR_FREE_DATA_TEXT> d.".
		String msg;
		if (rInfo == null)
		{
			msg = Trans.Strings.STR_UNQUALIFIED.getStr();
		}
		else
		{
			String duration = rInfo.getDurationText();
			if (duration == null)
			{
				// A null result leaves the dialog message unset in showAlertOption.
				msg = null;
			}
			else
			{
				StringBuffer sb = new StringBuffer();
				sb.append(SdkState.appLabel).append(" ").append(Trans.Strings.STR_FREE_DATA_TEXT.getStr()).append(" ").append(duration).append(".");
				msg = sb.toString();
			}
		}

		return msg;
	}
    
    /**
     * Performs all required initializations to enable communication between all classes and events required. This
     * method returns a negative status if it fails to register all appropriate receivers. This failure will not be
     * automatically reported.
     * 
     * @return True if all receivers were successfully registered, false otherwise. 
     */
    private static boolean registerReceivers()
    {
    	boolean status = false;
    	
    	// Without config no instance was created, so nothing is registered and false is returned.
    	// The alarm receiver's result does not affect the status. Because of the &&, the
    	// connectivity receiver is registered only after the router service has started.
    	if (config != null)
    	{
    		// register the alarm for future checks
			registerAlarmReceiver();
			
			// bind to router service
			if (initLocalRouter() && registerConnectivityReceiver())
			{
				status = true;
			}
    	}
    	
    	return status;
    }

	/**
	 * Creates a new intent for the router service. If an old service exists, it is first
	 * stopped and then replaced.
	 *
	 * @return True if router service is up and running, false otherwise.
	 */
	static protected boolean initLocalRouter()
	{
		boolean status = false;

		if (appContext != null)
		{
			if (routerIntent != null)
			{
				// Stopping the previous intent first keeps a single router service across repeated
				// inits.
				appContext.stopService(routerIntent);
			}
			routerIntent = new Intent(appContext, RouterService.class);
			// startService returns null when the service cannot be found, for example when
			// RouterService is not declared in the manifest.
			if (appContext.startService(routerIntent) != null)
				status = true;
		}

		return status;
	}

	/**
	 * Registers the internet connection monitor. If a monitor already exists, it is stopped and a new
	 * one will be registered.
	 * 
	 * @return True if the connectivity monitor has been registered, false otherwise.
	 */
	private static boolean registerConnectivityReceiver()
	{
		boolean status = false;
		
		if (appContext != null)
		{
			if (connectivityReceiver != null)
			{
				try
				{
					appContext.unregisterReceiver(connectivityReceiver);
				}
				catch (IllegalArgumentException ex)
				{
					/* receiver wasn't registered */
				}
			}
		
			connectivityReceiver = new NetworkChangeReceiver();
			// registerReceiver returns the current sticky connectivity broadcast. A null result
			// counts as failure even though the receiver is registered.
			if (appContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)) != null)
				status = true;
		}
		
		return status;
	}

	/**
	 * Registers the local intent receiver used to periodically check data consumption for
	 * the user. If a receiver is already registered, it is first stopped and forgotten.
	 * 
	 * @return True if the intent receiver has been registered, false otherwise.
	 */
	private static boolean registerAlarmReceiver()
	{
		boolean status = false;
		
		if (appContext != null)
		{
			if (alarmReceiver != null)
			{
				try
				{
					// Must use LocalBroadcastManager, the same manager that registered it. The
					// Context does not know this receiver.
					LocalBroadcastManager.getInstance(appContext).unregisterReceiver(alarmReceiver);
				}
				catch (IllegalArgumentException ex)
				{
					/* receiver wasn't registered */
				}
			}
		
			alarmReceiver = new UsageAlertReceiver();
			// Only broadcasts with this action sent through this app's LocalBroadcastManager reach
			// the receiver.
			LocalBroadcastManager.getInstance(appContext).registerReceiver(alarmReceiver, new IntentFilter("com.brirevio.sdk.android.LF_ALARM"));
			status = true;
		}
		
		return status;
	}
    
	/**
	 * Un-initialize all internal settings, stops the router service and removes cached
	 * references to the given activities displayed.
	 */
	synchronized public static void zUninit()
	{
		// Receivers and the service are handled only if an instance exists. The static fields
		// below are cleared in every case, so a partial init is reset too.
		if (instance != null)
		{
			Logger.recordEvent(3, "flow", "LF 15");

			try
			{
				if (connectivityReceiver != null)
				{
					appContext.unregisterReceiver(connectivityReceiver);
					connectivityReceiver = null;
				}
				if (alarmReceiver != null)
				{
					/* the alarm receiver was registered with the local broadcast manager */
					LocalBroadcastManager.getInstance(appContext).unregisterReceiver(alarmReceiver);
					alarmReceiver = null;
				}
				if (routerIntent != null)
					appContext.stopService(routerIntent);
			}
			catch (IllegalArgumentException ex)
			{
				/* receiver wasn't registered */
			}

			/* perform shutdown routines */
			RouterController.shutdown(appContext);
			// Reset so that a disable from zPause or a failed proxy start does not carry over to
			// the next init.
			RouterController.disabled = false;

			/* dump all remaining pending logs before exit */
			Logger.flushLogs();
		}

		instance = null;
		appContext = null;
		config = null;
		displayContext = null;
	}

	/**
	 * Create an alert dialog used to show a message to the user when they exit the app while a session
	 * is active. This dialog allows the user to continue exiting the app or dismiss the dialog. It is up
	 * to the app to keep a reference to the alert as well as show it.
	 * 
	 * @param ctx The application context to use when displaying the warning message.
	 * @param warning_id Assigns a user defined id to the message. Once suppressed, the message won't be displayed.
	 * @param pause_on_exit Indicates whether to pause the session when no notice is to be displayed.
	 * @param listener Provides a callback function for the notice's exit button.
	 * @return An initialized AlertDialog that can be closed on the provided listener method, or null if no notice is needed.
	 */
	public static AlertDialog zExitNotice(Context ctx, int warning_id, boolean pause_on_exit, DialogInterface.OnClickListener listener)
	{
		AlertDialog dialog = null;

		// Returns null, and pauses only if asked, when no session can run or this id's notice was
		// suppressed. Otherwise it returns an unshown dialog and does not pause.
		if (! zActiveSession())
		{
			if (pause_on_exit)
				zPause();
		}
		else
		{
			Logger.recordEvent(3, "flow", "LF 16: " + warning_id);

			// This is the same suppress_<id> flag that zShowWelcomeMessage reads, so an exit
			// notice with id 7073576 shares its flag with the welcome message.
			boolean disabled = ctx.getSharedPreferences(EXIT_NOTICE_PREFS, Context.MODE_PRIVATE).
				getBoolean(EXIT_NOTICE_PREFIX + warning_id, false);
			if (disabled)
			{
				if (pause_on_exit)
					zPause();
			}
			else
			{
				AlertDialog.Builder b = new OptionDialogBuilder(ctx, true, warning_id);
				dialog = b.create();
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, Trans.Strings.STR_CONTINUE.getStr(), listener);
				// A null listener makes the negative button only dismiss the dialog.
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Trans.Strings.STR_CANCEL.getStr(), (DialogInterface.OnClickListener) null);
				dialog.setMessage(Trans.Strings.STR_EXIT_NOTICE.getStr());
				dialog.setTitle(Trans.Strings.STR_WARNING.getStr());
				// Back cannot close the dialog; the user must press one of the buttons.
				dialog.setCancelable(false);
			}
		}

		return dialog;
	}

	/**
	 * Gets the latest status from persistent storage on traffic usage and elapsed session time.
	 * The keys used to build the dictionary are defined by constants SPONSOR_STATUS, SPONSOR_START,
	 * SPONSOR_END and SPONSOR_USED.
	 * 
	 * @return A dictionary of keys as constants and values as usage information.
	 */
	@SuppressWarnings("deprecation")
	public static HashMap<String, String> zGetSponsoredStatus()
	{
		// Without a cached registration the map holds only SPONSOR_STATUS. SPONSOR_USED is also
		// missing when usage cannot be read. All values are strings.
		HashMap<String, String> settings = new HashMap<String, String>();
		
		// get registration cache to check expiry 
		RegistrationCache rInfo = RegistrationTask.loadCached(appContext);
		if (rInfo == null)
		{
			// no cached registration
			settings.put(SPONSOR_STATUS, "Not Registered");
		}
		else
		{
			// check if session is still alive
			String status;
			if (rInfo.isExpired())
				status = "Expired";
			else if (rInfo.isRejected())
				status = "Rejected Offer";
			else
				status = SPONSOR_ACTIVE;
			
			settings.put(SPONSOR_STATUS, status);
			// get persisted status attributes
			SharedPreferences prefs = appContext.getSharedPreferences(SPONSOR_PREFS, Context.MODE_PRIVATE);
			// Reads "0" when no start time was ever stored.
			settings.put(SPONSOR_START, String.valueOf(prefs.getLong(SPONSOR_START, 0)));
			// Holds the registration's Duration field as received, not a computed
			// start-plus-duration end time.
			settings.put(SPONSOR_END, String.valueOf(rInfo.getLong(RegDataStore.Fields.Duration)));

			// get usage information
			TrafficStatistic ts = zGetUsage();
			if (ts != null)
				settings.put(SPONSOR_USED, String.valueOf(ts.getTotalUsage()));
		}
		
		return settings;
	}
	
	/**
	 * Passes the application context to the proxy manager after the WebView has been
	 * initialized while a session can start. A failure is logged.
	 */
	@SuppressWarnings("deprecation")
	public static void zPostWebViewInit()
	{
		// Does nothing before init or when no session can start. The application context is
		// passed, not the caller's context.
		if (appContext != null && RouterController.canStart(appContext))
		{
			if (! ProxyManager.getInstance().configureWebView(appContext.getApplicationContext()))
				Logger.recordEvent(2, "fail", "LF 17");
		}
	}
	
	/**
	 * Shows the default welcome message dialog to a registered user whose session is
	 * neither expired nor over the data cap, unless the message has been suppressed.
	 * 
	 * @param display_context The context used to display the dialog.
	 * @param message The custom message provided by developer, null to use default.
	 * @return Returns true if the message has been shown, false otherwise.
	 */
	@SuppressWarnings("deprecation")
	public static boolean zShowWelcomeMessage(Context display_context, String message)
	{
		boolean status = false;

		// The dialog is shown only if the SDK is initialized and the user is registered, not
		// expired and under the data cap.
		if (appContext != null && SdkState.registered && ! SdkState.isSessionExpired() && ! SdkState.isOverDataCap(appContext))
		{	
			/* show message for first time users */
			boolean disabled = display_context.getSharedPreferences(EXIT_NOTICE_PREFS, Context.MODE_PRIVATE).
				getBoolean(EXIT_NOTICE_PREFIX + 7073576, false);
			if (! disabled)
			{
				// The welcome message uses the fixed id 7073576, so its suppression key is
				// suppress_7073576 in lf_exit.
				Logger.recordEvent(3, "flow", "LF 18: " + 7073576);

				AlertDialog dialog = new OptionDialogBuilder(display_context, true, 7073576).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setTitle(Trans.Strings.STR_FREE_DATA_TITLE.getStr());
				dialog.setMessage((message == null) ? getNoticeMessage() : message);
				// getIdentifier returns 0 when the app has no drawable named lf_icon.
				dialog.setIcon(appContext.getResources().getIdentifier("lf_icon", "drawable", appContext.getPackageName()));

				String positive = Trans.Strings.STR_FREE_DATA_ACCEPT.getStr();
				String negative = Trans.Strings.STR_FREE_DATA_CANCEL.getStr();
				UserChoiceListener ucl = new UserChoiceListener(appContext);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive, ucl);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative, ucl);
				dialog.setCancelable(false);
				try {
					dialog.show();
					status = true;
				} catch (Exception ex) {
					Logger.saveCrash(ex);
				}
			}
		}

		return status;
	}

	/**
	 * Retrieve the data traffic statistics reported by the device for traffic sent through
	 * the router service.
	 * 
	 * @return A TrafficStatistic object containing the data usage, or null if the SDK is not initialized.
	 */
	public static TrafficStatistic zGetUsage()
	{
		return (appContext != null) ? RouterService.getTrafficStatistics(appContext) : null;
	}
	
	/**
	 * Logs the application provided user id.
	 * 
	 * @param user_id The application provided user id used to identify the customer.
	 */
	public static void setUserID(String user_id)
	{
		Logger.recordEvent(1, "info", "App User ID: " + user_id);
	}
	
	/**
	 * Fetches the server configuration.
	 * 
	 * @return Access to the server configuration.
	 */
	static protected ServerEndpoints getConfig()
    {
    	return config;
    }
   
    /**
     * Sends a ping to the server. If the server reports the session as gone, the user is
     * alerted and the SDK is uninitialized; otherwise the registration is applied.
     * 
     * @param ctx The context of the currently used activity.
     */
    static protected void pingServer(Context ctx)
    {
    	RegistrationTask serverTask = new RegistrationTask(config, ctx, false, false);
    	// The ping is skipped entirely while the network is not enabled, and no retry is scheduled
    	// here.
    	if (SdkState.enabled)
    	{
    		/* replace the callback handler for this event */
    		serverTask.execute(new Enums.OnRegistration()
    		{
				@Override
				public void onDone(RegistrationCache rInfo, boolean show_dialog)
				{
					Logger.recordEvent(3, "reg", "Ping");
					if (rInfo != null)
					{
						// Only 410 is treated as an ended session. Any other reply is applied as a
						// registration.
						if (rInfo.getLong(RegDataStore.Fields.Response) == 410)
						{
							// session has expired, alert user and remove all enabled settings
							showAlertDefault(Trans.Strings.STR_SORRY.getStr(), Trans.Strings.STR_EXPIRED_TEXT.getStr(), true);
							if (_sdkErrorCallback != null)
							{
								/* do extra processing */
								_sdkErrorCallback.onError();
							}
							
							SdkState.sessionEnd = 0;
							// While registered, roaming is one of the conditions that makes zInit
							// return early before starting anything.
							SdkState.roaming = true;

							// this handles stopping the proxy as well
							zUninit();
						}
						else
						{
							RouterController.applyRegistration(rInfo);
						}
					}
				}
    		});
    	}
    }
    
    /**
     * Asks the BrireVio server in a background thread whether the cached data should be reset.
     * If so, the cached file and preferences are cleared.
     */
    private static void checkForUpdates()
    {
    	Logger.logDebug("CR: " + System.currentTimeMillis() / 1000);
    	
    	// The request runs on its own thread so zInit is not blocked by network I/O. It keeps the
    	// context it was started with, since zUninit clears appContext.
    	final Context appContext = BrireVio.appContext;
    	final Thread task = new Thread(new Runnable()
    	{
			@Override
			public void run()
			{
				/* make sure there is an active internet connection */
		    	if (RouterController.isConnected(appContext))
				{
					/* connect to BrireVio server to see if new details are available */
    				HttpURLConnection urlConn;
					try
					{
	    				// NO_PROXY opens a direct connection and ignores any configured proxy.
	    				urlConn = (HttpURLConnection) (new URL(ServerEndpoints.getInstance().getUpdateUrl()).
	    					openConnection(Proxy.NO_PROXY));
	    				urlConn.setUseCaches(false);
	    				urlConn.setDoOutput(false);
	    				urlConn.setDoInput(true);
	    				urlConn.setRequestMethod("POST");
	    				urlConn.setRequestProperty("x-tf-access", "yes");
        				urlConn.setRequestProperty("app_id", SdkState.appId);
        				urlConn.setRequestProperty("device_id", SdkState.getDeviceId(appContext));
        				urlConn.setRequestProperty("carrier", RouterController.getOperatorName(appContext));
	    				// Any status other than 200 ends the check without touching cached data.
	    				if (urlConn.getResponseCode() != 200)
	    				{
	    					return;
	    				}
					}
					catch (Exception ex)
					{
						Logger.saveCrash(ex);
						return;
					}
					
					/* read response and reset cached data if requested */
					try
					{
    					InputStream inputStream = urlConn.getInputStream();
					    Scanner scanner = new Scanner(inputStream);
					    // "\\A" matches only at the start of input, so next() returns the whole
					    // body. An empty body makes next() throw, and the catch below absorbs it.
					    String result = scanner.useDelimiter("\\A").next();
					    scanner.close();
						if (result != null)
						{
							JSONObject jResult = new JSONObject(result);
						    // optBoolean gives false when reset is missing or not boolean-like, so
						    // only a true value clears data.
						    if (jResult.optBoolean("reset"))
						    {
								/* remove all cached files */
								appContext.deleteFile("6298a908-d43e-4758-af36-20ddcdbc915a");
								String[] prefs = {
									"lf_notif_sends",
									BrireVio.EXIT_NOTICE_PREFS,
									BrireVio.SPONSOR_PREFS,
									"lf_traffic_logs"
								};
								
								for (String pref : prefs)
								{
									SharedPreferences cache = appContext.getSharedPreferences(pref, Context.MODE_PRIVATE);
									SharedPreferences.Editor edit = cache.edit();
									edit.clear();
									// commit() writes synchronously, which happens on this
									// background thread rather than the caller's.
									edit.commit();									
								}
						    }					
						}
					}
					catch (Exception ex) {}
				}
			}
    	});
    	
    	task.start();
    }
    
    /**
	 * Checks if it is okay to display a dialog messages to the user.
	 * 
	 * @return True if the SDK is allowed display user messages as a dialog.
	 */
	protected static boolean canDisplay()
	{
		return (displayContext != null);
	}
	
	/**
	 * Stops router and disables any background processing in the application.
	 */
	public static void zPause()
	{
		synchronized (displayLock)
		{
			// With displayContext cleared, buildDialog creates no new dialogs unless a custom
			// builder is set.
			displayContext = null;
		}

		if (appContext != null)
		{
			// Keeps the proxy off until zUnpause or a new non-roaming zInit clears the flag.
			RouterController.disabled = true;
			RouterController.stopProxy(appContext);
		}
	}

	/**
	 * Enables router and any background processing in the application.
	 * 
	 * @param ctx The context to assign when displaying messages.
	 */
	public static void zUnpause(Context ctx)
	{
		synchronized (displayLock)
		{
			displayContext = ctx;
		}
		
		if (appContext != null)
		{
			RouterController.disabled = false;
			RouterController.startProxy(appContext);
		}
	}
	
	/**
	 * Returns whether a session can currently be run. If the SDK is not
	 * initialized, the status will be false.
	 * 
	 * @return True if a session is active.
	 */
	static public boolean zActiveSession()
	{
		return (appContext != null) ? RouterController.canStart(appContext) : false;
	}
	
	/**
     * Attempts to convert the given Uri into an alternative uri that uses a local proxy
     * if one is currently active and existing. If no proxy is found or available,
     * the Uri will be returned back as is.
     * 
     * @param uri The URI of a media file or data stream requiring user credentials for access.
     * @return A uri built from the appropriate local server if one is available, and
     * 		   the Uri was valid a valid HTTP streamable address; the same Uri
     * 		   if there is no valid local proxy server or the Uri is not supported.
     */
	public static Uri zMediaUri(Uri uri)
	{
		// Before init, and for schemes not starting with "http", the uri is returned unchanged.
		// The "http" prefix also covers https.
		if (appContext != null)
		{
			/* accept any other scheme, check for http starting a reverse proxy */
			try
			{
				// Any exception in this block, including those thrown from the handlers below, is
				// absorbed, and the uri as given is returned.
				String scheme = uri.getScheme();
				if (scheme != null && scheme.startsWith("http") && RouterController.canStart(appContext) && RouterController.useLocalRouter)
				{				
		    		/* rebuild uri using local host */
		    		try
		    		{
		    			/* build a new local proxy url */
		    			uri = Uri.parse(buildProxyUrl(uri.toString()));
		    		}
		    		catch (IllegalAccessException ex)
					{
		    			/* log error and throw a bad argument exception */
		    			Logger.saveCrash(ex);
						throw new IllegalArgumentException();
					}
		    		catch (UnsupportedEncodingException ex)
		    		{
		    			/* log error and throw a bad stream exception */
		    			Logger.saveCrash(ex);
						throw new UnsupportedEncodingException();
					}
				}
			}
			catch (Exception ex) {}
    	}
    	
    	return uri;    	
    }
    
    /**
     * Attempts to convert the given path into an alternative path that uses a local proxy
     * if one is currently active and existing. As this only applies for local proxies, only
     * web paths will be re-encoded, other types of URIs such as 'content://' will be returned
     * as is. To ensure this and other operations do not throw an exception, any internal error
     * will cause the given path to be returned instead of an error.
     * 
     * @param path A path to a local file or data stream requiring user credentials for access.
     * @return A path built from the appropriate local server if one is available; the same path if
     * 		   there is no valid local proxy server or the path is not supported.
     */
    public static String zMediaPath(String path)
	{
    	/* execute and catch any exception thrown */
    	if (appContext != null && path != null)
    	{
    		try
    		{
	    		// Same rules as zMediaUri, tested on the raw string. A null path or an
	    		// uninitialized SDK returns the input as is.
	    		if (  /* only process web addresses */
	    			path.startsWith("http") &&
	    			/* only used if proxy started or will start */
	    			RouterController.canStart(appContext) && RouterController.useLocalRouter)
	    		{
	        		/* rebuild uri using local host */
	        		try
	        		{
	        			/* build a new local proxy url */
	        			path = buildProxyUrl(path);
	        		}
	        		catch (IllegalAccessException ex)
	    			{
	        			/* log error and throw a bad argument exception */
	        			Logger.saveCrash(ex);
	    				throw new IllegalArgumentException();
	    			}
	        		catch (UnsupportedEncodingException ex)
	        		{
	        			/* log error and throw a bad stream exception */
	        			Logger.saveCrash(ex);
	    				throw new UnsupportedEncodingException();
	    			}
	    		}
    		}
    		catch (Exception ex) {}
    	}
    	
    	return path; 
	}
	
	/**
	 * Creates an address in the format: http://<host>:<port>/<encoded url>.
	 * @param url The full URL as a string. This will be UTF-8 encoded.
	 * @return A complete proxy url.
	 * @throws UnsupportedEncodingException If the url contains unsupported UTF-8 encodings.
	 * @throws IllegalAccessException Thrown if the local router details cannot be retrieved.
	 */
	private static String buildProxyUrl(String url) throws UnsupportedEncodingException, IllegalAccessException
	{
		String host = RouterController.resolveRouterHost();
		int port = RouterController.resolveRouterPort();
		
		/* build uri using local proxy */
		StringBuilder sb = new StringBuilder();
		sb.append("http://").append(host).append(":").append(port).append("/").
			append(URLEncoder.encode(url, "UTF-8"));
		
		return sb.toString();
	}
	
	/**
	 * Creates an alert dialog with the current configured options.
	 * 
	 * @return A new alert dialog with all the default options applied.
	 */
	private static AlertDialog buildDialog()
	{
		ServerEndpoints cfg = getConfig();
		// No config means the SDK is not initialized, so no dialog is built.
		if (cfg == null) return null;

		// A custom builder takes precedence and is used even while paused, because the
		// displayContext check applies only without one.
		AlertDialog.Builder dialog = cfg.alertBuilder;
		if (dialog == null)
		{
			// The lock keeps zPause from clearing displayContext between the null check and its
			// use.
			synchronized (displayLock)
			{
				/* do not show dialog if context has been paused */
				if (displayContext == null) return null;

				dialog = new OptionDialogBuilder(displayContext);
			}
		}
		return dialog.create();
	}	
	
	/**
	 * Provides access to a valid Context. This may or may not be the same as the displayContext.
	 * 
	 * @return A valid Context provided in an initialization call.
	 */
	protected static Context getContext()
	{
		return appContext;	
	}
    
	/**
	 * Creates an alert dialog that includes two buttons to allow a positive or negative
	 * response.
	 * 
	 * @param title Provide a title for the alert dialog.
	 * @param message Message to be displayed to the user.
	 * @param positive_text The button text to display to the user for a positive response.
	 * @param negative_text The button text to display to the user for a negative response.
	 * @param listener The OnClickListener used to handle the user response.
	 */
	static protected void showAlertOption(String title, String message, String positive_text, String negative_text, DialogInterface.OnClickListener listener)
	{
		AlertDialog alert = buildDialog();
		if (alert != null)
		{
			alert.setCanceledOnTouchOutside(false);
			if (title != null)
				alert.setTitle(title);
			if (message != null)
				alert.setMessage(message);
			alert.setIcon(appContext.getResources().getIdentifier("lf_icon", "drawable", appContext.getPackageName()));

			alert.setButton(AlertDialog.BUTTON_POSITIVE, positive_text, listener);
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, negative_text, listener);
			alert.setCancelable(false);
			// A show() failure is recorded rather than thrown to the caller.
			try {
				alert.show();
			} catch (Exception ex) {
				Logger.saveCrash(ex);
			}
		}
	}	

	/**
	 * Shows a one-button alert. When no dialog can be built, a status-bar warning is posted
	 * instead, but only if notify is true and the SDK is initialized.
	 */
	static protected void showAlertDefault(String title, String message, boolean notify)
	{
		/* gets the context responsible for displaying the alert dialog */
		AlertDialog alert = buildDialog();

		if (alert == null)
		{
			/* do not show if no context has been assigned, or
			 * allow the notifier to do its job.
			 */
			if (notify && appContext != null)
				Notifier.getInstance(appContext).showMessage(message);
		}
		else
		{
			/* only set the texts that are provided */
			if (title != null)
				alert.setTitle(title);
			if (message != null)
				alert.setMessage(message);
			// A null Message makes the button only dismiss the dialog.
			alert.setButton(AlertDialog.BUTTON_POSITIVE, Trans.Strings.STR_OK.getStr(), (Message) null);
			alert.show();
		}
	}

	/**
	 * Callback class that can assign custom routing configuration. All calls to these methods
	 * will be initiated by the SDK. These calls can originate from different threads and
	 * should not be assumed to be occurring after a user-interface event.
	 */
	public static interface OnRouterChange
	{
		/**
		 * Start or stop using the router. This SHOULD be the router server Uri, and NEVER the internet endpoint
		 * of the app's server. This method can be called multiple times with either the same or different details.
		 * If the new server options are the same as the old ones, the method can skip the setup code.
		 *
		 * @param host The host name of the server used for routing requests.
		 * @param port The port number used by the proxy server.
		 */
		void setupProxy(String host, int port);

		/**
		 * Temporarily disable the proxy without destroying any existing configuration. This
		 * method should have NO OP if it's called while setup of the server is not yet done.  To enable
		 * a previously disabled proxy, you MUST call {@link #setupProxy(String, int)} with the same
		 * or new server information.
		 *
		 * @param disable True to suspend proxy, false to re-enable it.
		 */
		void enableProxy(boolean disable);
	}

	/**
	 * Callback interface to be used with zInit to indicate any generic FATAL errors during
	 * initialization of the SDK.
	 */
	public static interface OnSdkError
	{
		/**
		 * A generic error has occurred. This can be from missing permissions
		 * to unknown stop codes during initialization of the SDK.
		 */
		void onError();
	}
}
