package com.brirevio.sdk.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * This class is responsible for all notifications and alerts that are visible to the user.
 */
class Notifier
{
	private NotificationManager notificationManager;
	private Context context;
	private final static String tag = Notifier.class.getSimpleName();
	private static Notifier instance;
	
	/**
	 * The state of router and communication between the device and the server.
	 */
	protected static enum States
	{
		/** Router is currently active. */
		ZR_ZONE_ON("lf_icon"),
		/** Router is not running and cannot be started. */
		ZR_ZONE_OFF,
		/** Router is not running and an error occurred. */
		ZR_ZONE_FAILED,
		/** Router is not running a user has cancelled offer. */
		ZR_ZONE_CANCEL;
		
		/** The name of the icon is reported for the current state. */
		private final String iconName;
		
		/** Default constructor to allow no icon to be assigned. */
		States()
		{
			// Only ZR_ZONE_ON names an icon; every other state leaves iconName null.
			this.iconName = null;
		}
		
		/** Specifies an icon resource name. */
		States(String resourceId)
		{
			this.iconName = resourceId;
		}
	}

	/**
	 * Construct a new instance of this class with a context.
	 * 
	 * @param ctx The context of the current running activity.
	 */
    private Notifier(Context ctx)
    {
    	context = ctx;
        // The manager comes from the first context only. Later contexts passed to getInstance do
        // not replace it.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    /**
     * Return the existing instance of the Notifier class. The first call will create a new instance of the
     * class using the provided Context. On the consequent call, the Context will be updated to use the latest provided.
     * 
     * @param ctx The context used to build and display notifications.
     * @return Access to a single instance of the Notifier class.
     */
    synchronized protected static Notifier getInstance(Context ctx)
    {
    	// Later calls keep the instance and only swap the context used for canStart, resources and
    	// builders.
    	if (instance == null)
    		instance = new Notifier(ctx);
    	else
    		instance.context = ctx;
    	
    	return instance;
    }
    
    /**
     * Updates the state of the application. This method can be caused by a connectivity monitor
     * as soon as there is a change if network state.
     * 
     * @param state The current running state of the router as defined by the enumeration.
     */
    protected void updateState(States state)
    {
		Notification notif;
		  
	    // Only ZR_ZONE_ON with a startable session posts the status notification; any other state
	    // removes it.
	    if (state.equals(States.ZR_ZONE_ON) && RouterController.canStart(context))
	    {
			/*
			 * Build notification in response to the status of the event.
			 */
			notif = buildStatusNotification(state);
			// Id 1 is the status notification and id 2 the warning. Posting with the same id
			// replaces the earlier notification.
			notificationManager.notify(1, notif);
	    }
	    else
	    {
			notificationManager.cancel(1);
	    }
    }

    protected void showMessage(String msg)
    {
    	/* replace the status notification with the warning */
    	Notification notif = buildWarningNotification(msg);
    	// The status notification is removed so that only the warning stays visible.
    	notificationManager.cancel(1);					    	
    	notificationManager.notify(2, notif);
    }

    /**
     * Builds a warning notification showing the given message.
     * 
     * @param message The warning text to display.
     * @return Builds and returns a final notification ready to be shown.
     */
	private Notification buildWarningNotification(String message)
    {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
    		.setContentTitle(SdkState.appLabel + " " + Trans.Strings.STR_WARNING.getStr())
    		.setAutoCancel(false)
    		.setDefaults(Notification.DEFAULT_LIGHTS)
    		.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
    		.setContentText(message);
   	
		// The platform warning icon needs no drawable in the app.
		builder.setSmallIcon(android.R.drawable.stat_sys_warning);

        return builder.build();
    }
    
    private Notification buildStatusNotification(States state)
    {
    	// Without usage statistics the text reads "0 MB".
    	TrafficStatistic t = BrireVio.zGetUsage();
    	
    	/* construct message */
    	String message = Trans.Strings.STR_SAVED.getStr() + " " + ((t != null) ? t.getDisplayableUsage() : "0 MB");

    	// Ongoing and not auto-cancelled, so the user cannot swipe it away; only cancel(1) removes
    	// it.
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
    		.setContentTitle(SdkState.appLabel + " " + Trans.Strings.STR_NOTIF_TITLE.getStr())
    		.setContentText(message)
    		.setAutoCancel(false)
    		.setOngoing(true)
    		.setDefaults(Notification.DEFAULT_LIGHTS);

		/* use the state's icon if one is assigned */
		if (state.iconName != null)
			builder.setSmallIcon(context.getResources().getIdentifier(state.iconName, "drawable", context.getPackageName()));

        return builder.build();
    }
}
