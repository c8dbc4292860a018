package com.brirevio.sdk.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Router service class; controls router
 */
public class RouterService extends Service {

	/**
	 * Alive check failures
	 */
	protected static int _alive_check_failures = 0;

	/**
	 * Sponsored broadcast action
	 */
	protected static final String SPONSORED_ACTION = "RS.COMMUNICATE_ACTION";
	/**
	 * Router broadcast action
	 */
	private static final String ROUTER_ACTION = "RS.ROUTER_ACTION";


	/**
	 * Data struct for router thread
	 */
	private static SessionTracker worker = null;
	/**
	 * Instance of router service
	 */
	private static RouterService instance = null;
	/**
	 * Router platform socket
	 */
	private static ServerSocket routerSocket = null;

	/**
	 * Command: start router
	 */
	protected final static int ROUTER_START_COMMAND = 1;

	/**
	 * Command: pause router
	 */
	protected final static int ROUTER_PAUSE_COMMAND = 2;

	/**
	 * Command: un-pause router
	 */
	protected final static int ROUTER_UNPAUSE_COMMAND = 3;

	/**
	 * Command: Terminate router
	 */
    protected final static int ROUTER_TERMINATE_COMMAND = 4;

	/**
	 * Command: Check aliveliness
	 */
    protected final static int ROUTER_ALIVE_COMMAND = 5;

	/**
	 * Command: Update the notification
	 */
    protected final static int ROUTER_UPDATE_NOTIF_COMMAND = 6;

	/**
	 * Data expired
	 */
    protected final static int SPONSORED_DATA_EXPIRED = 4;

    /**
     * Service instantiated flag
     */
    protected static boolean _serviceCreated = false;

	/**
	 * Creates the service instance and opens the router socket
	 *
	 * @throws IOException
	 */
	public RouterService() throws IOException {
		// The constructor stores this object as the static instance before the socket is opened.
		// The command receiver and waitForCompleteState both lock on the most recently constructed
		// service.
		instance = this;
		openRouterSocket();
	}

	/**
	 * Open router socket
	 */
	private static synchronized void openRouterSocket() {
		// There is one socket per process, reused across starts. The method is static
		// synchronized, so concurrent callers cannot open two sockets. stopRouter nulls the field,
		// so the next call opens a new socket.
		if (routerSocket == null) {
			try {
				// Port 0 lets the system pick a free port, and 100 is the backlog of pending
				// connections. If that fails, fixed port 8080 is tried. If both fail, the field
				// stays null and every caller must check it. Only this device reaches the router
				// address.
				routerSocket = new ServerSocket(0, 100, InetAddress.getByName(getRouterAddress()));
			} catch (IOException e) {
				try {
					routerSocket = new ServerSocket(8080, 50, InetAddress.getByName(getRouterAddress()));
				} catch (IOException e1) {
					Logger.saveCrash(e1);
				}
			} finally {
				// Runs in both cases: it logs "P" plus the bound port, or "P E1" when no socket
				// could be opened.
				Logger.recordEvent(3L, "router", routerSocket != null ? "P" + routerSocket.getLocalPort() : "P E1");
			}
		}
	}

	/**
	 * Wait until the current router command has completed
	 *
	 * @throws InterruptedException
	 */
	protected static void waitForCompleteState() throws InterruptedException {
		// Waits only while a command is marked in progress, and returns at once when no service
		// exists. The waiter is released by any notifyAll on the instance. The check is made
		// under the instance's lock, which a finished start holds while it wakes the waiters.
		RouterService service = instance;
		if (service != null) {
			synchronized (service) {
				if (!service.commandDone) service.wait();
			}
		}
	}

	/**
	 * Return traffic object
	 *
	 * @param ctx
	 *            Context
	 * @return TrafficStatistic object
	 */
	protected static TrafficStatistic getTrafficStatistics(Context ctx) {
		return new TrafficStatistic(ctx);
	}

	/**
	 * Command receiver: handles the router commands
	 */
	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing intent extra leaves -1, which reaches the default branch and is logged.
			int proxyCommand = -1;
			if (intent != null) {
				if (intent.hasExtra("router_command")) {
					proxyCommand = intent.getIntExtra("router_command", -1);
				}
				switch (proxyCommand) {
					case ROUTER_PAUSE_COMMAND:
						notifier.updateState(Notifier.States.ZR_ZONE_OFF);
						break;
					case ROUTER_UNPAUSE_COMMAND:
					// An update request is handled like un-pause, so the notification shows the
					// zone as on.
					case ROUTER_UPDATE_NOTIF_COMMAND:
						notifier.updateState(Notifier.States.ZR_ZONE_ON);
						break;
					case ROUTER_START_COMMAND:
						try {
							// Start does nothing while a worker is already running. Waiters are
							// still woken in finally on every path.
							if (!isRuns()) {
								startRouter();
								notifier.updateState(Notifier.States.ZR_ZONE_ON);
							}
						} catch (IOException e) {
							Logger.saveCrash(e);
						} finally {
						    if (instance != null) {
                                synchronized (instance) {
                                    instance.notifyAll();
                                }
                            }
						}
						break;
					case ROUTER_TERMINATE_COMMAND:
						stopRouter();
						if (instance != null) {
							synchronized (instance) {
								instance.notifyAll();
							}
						}
                        notifier.updateState(Notifier.States.ZR_ZONE_CANCEL);
						break;
					case ROUTER_ALIVE_COMMAND:
						try {
							// Restarts the router when it is not running or not bound, and counts
							// consecutive failed checks. A healthy check resets the count to 0.
							if (!isRunsAndBound()) {
								startRouter();
								++_alive_check_failures;
							} else {
								_alive_check_failures = 0;
							}
						} catch (Exception e) {
						    Logger.saveCrash(e);
						} finally {
                            if (instance != null) {
                                synchronized (instance) {
                                    instance.notifyAll();
                                }
                            }
                        }
						break;
					default:
						Logger.recordEvent(2L, "fail", "RS 1: " + proxyCommand);
						break;
				}
			}
		}
	};

    /**
     * Notifier instance
     */
    private Notifier notifier = null;

	/**
	 * OnCreate handler: create receivers and broadcast listeners
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public final void onCreate() {
		super.onCreate();
		// Registered with the local broadcast manager, so only in-process senders such as
		// sendNotification reach it. It is unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.commandReceiver, new IntentFilter(ROUTER_ACTION));
		notifier = Notifier.getInstance(this.getApplicationContext());
		_serviceCreated = true;
	}

    private volatile boolean commandDone = false;

	/**
	 * On start command handler: start router and indicate that this service is sticky
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 *      int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		super.onStartCommand(intent, flags, startid);

		Logger.recordEvent(3L, "router", "RS 2");
		// Cleared so waitForCompleteState blocks until the start below completes. It is set back
		// to true only after a successful start.
		commandDone = false;

		if (this.isRuns()) {
			// Every start command is a restart. Stopping also drops the socket, so startRouter
			// opens a fresh one.
			this.stopRouter(); // restart if currently running
		}

		try {
			this.startRouter();
            if (instance != null) {
                synchronized (instance) {
                    instance.notifyAll();
                    commandDone = true;
                }
            }
		} catch (IOException e) {
			Logger.saveCrash(e);
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Send a command to the router service
	 *
	 * @param ctx
	 *            Context
	 * @param command
	 *            Command
	 */
	protected static void sendNotification(Context ctx, int command) {
		Intent intent = new Intent(ROUTER_ACTION);
		intent.putExtra("router_command", command);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

    /**
     * @param ctx
     *          Appication context
     */
    protected static boolean stopService(Context ctx) {
        return ctx.stopService(new Intent(ctx, RouterService.class));
    }

    /**
     * @return Get router port
     * @throws IllegalAccessException
     */
	protected static int getRouterPort() throws IllegalAccessException {
		// Opens the socket lazily, so the port is known before the service starts. Throws a
		// RuntimeException when neither port could be bound.
		openRouterSocket(); // try to open socket if not yet
		if (routerSocket == null) {
			throw new RuntimeException("Could not create router socket");
		}
        return routerSocket.getLocalPort();
    }

	/**
	 * @return Get router address
	 */
	protected static String getRouterAddress() {
        return "127.0.0.1";
	}

	/**
	 * @return Check if router is currently working
	 */
	protected boolean isRuns() {
		return worker != null && worker.isRunning();
	}

    /**
     * @return Check if router is running and bound
     */
    protected boolean isRunsAndBound() {
        return worker != null && worker.isRunning() && worker.isBound();
    }

	/**
	 * Start router
	 *
	 * @throws IOException
	 */
	private void startRouter() throws IOException {
		openRouterSocket(); // try to open socket if not yet
		// Locks the same object that synchronized stopRouter uses, so a start and a stop never
		// interleave.
		synchronized (this) {
			if (routerSocket != null) {
				// A running worker is stopped before the new one takes over the same socket.
				if (worker != null && worker.isRunning()) {
					worker.stop();
					worker = null;
				}
				Logger.recordEvent(3L, "router", "RS 3: " + routerSocket.getLocalPort());
				worker = new SessionTracker(this.getApplicationContext(), routerSocket);
				// The worker runs on its own thread, and this method returns without waiting for
				// it.
				new Thread(worker).start();
			} else {
				Logger.recordEvent(1L, "fail", "RS 4");
			}
		}
	}

	/**
	 * Stop router
	 */
	private synchronized void stopRouter() {
		if (worker != null) {
			worker.stop();
		}
		Logger.recordEvent(3L, "router", "RS 5");

		worker = null;
		// With the socket closed and the reference cleared, the next openRouterSocket call
		// creates a new socket.
		try {
			if (routerSocket != null) routerSocket.close();
		} catch (IOException e) {
			Logger.saveCrash(e);
		}
		routerSocket = null;
		commandDone = false;
	}

	/**
	 * OnDestroy handler
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public final void onDestroy() {
		// Unregistered first, so no command arrives while the service is being torn down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.commandReceiver);
		notifier.updateState(Notifier.States.ZR_ZONE_CANCEL);
		this.stopRouter();
		if (instance != null) {
			synchronized (instance) {
				instance.notifyAll();
			}
		}
		// Cleared only after waiters are woken, so later waitForCompleteState calls return
		// immediately.
		instance = null;
        _serviceCreated = false;
		super.onDestroy();
	}

	/**
	 * Binding is not supported
	 *
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null; // not using binder. Connection is through static methods
	}
}
