/*
 * Application subclass that acts as a process-wide holder: onCreate stores the single instance in
 * a static field, installs a crash handler and applies the saved locale. The static getAll*
 * methods fetch clients, items, transactions, invoices and statistics through NetworkUtilities,
 * cache the results on that instance and hand callers copies. Later calls reuse the cache unless
 * forceUpdate is set, and clearItemCache empties every cache so the next call fetches again. Most
 * static methods dereference mInstance without a null check, so they must not run before onCreate.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.SystemClock;

import com.android.volley.Response;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.AwbItem;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.listitems.InvoiceReportTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionItem;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyApplication extends Application {

	/**
	 * Sent by a fetch that had no listener; the extra under DATA_TYPE_INDEX holds the ordinal of
	 * the DATA_TYPE that changed.
	 */
	public static final String ACTION_BROADCAST_DATA_CHANGED = "com.evnenix.ipos.ACTION_BROADCAST_DATA_CHANGED";
	public static final String DATA_TYPE_INDEX = "data_type";
	
    /**
     * Extra key under which the restart intent passes the crash message to SplashScreen.
     */
    public static final String UNCAUGHT_EXCEPTION = "uncaught_exception";

	public enum DATA_TYPE {
		clients, items, transactions, invoices, statistics;

		/**
		 * Turns the ordinal from the broadcast extra back into a constant; with five constants,
		 * 0..4 map to clients..statistics and anything else, e.g. -1 or 5, gives null instead of
		 * throwing.
		 */
		public static DATA_TYPE fromOrdinal(int ordinal) {
			if (ordinal < 0 || ordinal >= values().length)
				return null;
			return values()[ordinal];
		}
	}

	/**
	 * Set in onCreate and read by every static accessor below.
	 */
	private static MyApplication mInstance;
	private TransactionItem mLastTransaction;
	/**
	 * Each cache is null until its first fetch, and null is what makes the matching getAll* call
	 * go to the network.
	 */
	private List<BaseItem> mClients;
	private List<BaseItem> mItems;
	private List<BaseItem> mTransactions;
	private List<BaseItem> mInvoices;
	private Map<String, List<BaseItem>> mStatistics;

	/**
	 * Stays null until changeLang switches language; onConfigurationChanged reapplies it when
	 * non-null.
	 */
	private Locale locale = null;

	@Override
	public void onCreate() {
		// Must come first: changeLang on the last line of onCreate reads mInstance.
		mInstance = this;
		// The previous handler is kept so the crash handler can pass every exception on to it.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
		// Has no effect when the saved language is empty or already the current one.
		changeLang(LoginUtils.getAppLocale(this).getLanguage());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change would otherwise bring back the device language, so the chosen
		// locale is set again on a copy of the new configuration.
		if (locale != null) {
			Configuration localeConfig = new Configuration(newConfig);
			localeConfig.setLocale(locale);
			getBaseContext()
					.getResources()
					.updateConfiguration(localeConfig,
							getBaseContext().getResources()
									.getDisplayMetrics());

		}
	}

	private List<AwbItem> awbList;
	private String orderNum;
	private boolean isHandoff;

	public static void setFedexLogin(	List<AwbItem> awbList,	String orderNum,boolean isHandoff) {
		// The list is copied, so later changes to the caller's list do not show here; a null
		// awbList makes the copy throw.
		mInstance.awbList =new ArrayList<AwbItem>(awbList);
		mInstance.orderNum=orderNum;
		mInstance.isHandoff=isHandoff;
	}
	public static List<AwbItem> getAwbList() {
		return mInstance.awbList;
	}
	public static String getOrderNum() {
		return mInstance.orderNum;
	}
	public static boolean isHandoff() {
		return mInstance.isHandoff;
	}
	


	protected void sendBroadCastDataChanged(DATA_TYPE data) {
		Intent i = new Intent(ACTION_BROADCAST_DATA_CHANGED);
		// The ordinal, not the enum, goes into the extra; receivers decode it with
		// DATA_TYPE.fromOrdinal.
		i.putExtra(DATA_TYPE_INDEX, data.ordinal());
		sendBroadcast(i);
	}

	/**
	 * Returns true only when lang is non-empty and differs from the current language, e.g. current
	 * "en" and lang "fr" stores, persists and applies the new locale; lang "en" returns false and
	 * changes nothing.
	 */
	public static boolean changeLang(String lang) {
		boolean changed = false;
		Configuration config = mInstance.getBaseContext().getResources()
				.getConfiguration();

		if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
			changed = true;
			mInstance.locale = new Locale(lang);
			LoginUtils.setAppLocale(mInstance, mInstance.locale);
			// Works on a copy so the configuration held by the resources is not edited in place.
			Configuration conf = new Configuration(config);
			conf.setLocale(mInstance.locale);
			mInstance.getBaseContext()
					.getResources()
					.updateConfiguration(
							conf,
							mInstance.getBaseContext().getResources()
									.getDisplayMetrics());
		}
		return changed;
	}

	/**
	 * Fetches when the cache is null or forceUpdate is set, showing progress if asked; the
	 * callback dismisses it, stores a copy of the response (null becomes an empty list) and then
	 * either gives the listener its own copy or, with no listener, broadcasts DATA_TYPE.clients.
	 */
	public static void getAllClients(final Context context,
			Response.Listener<List<BaseItem>> listener, boolean forceUpdate,
			boolean showProgress) {
		if (mInstance.mClients == null || forceUpdate) {
			if (showProgress) {
				showProgress(context);
			}
			NetworkUtilities.getInstance(context).getClients(
					new Response.Listener<List<BaseItem>>() {

						@Override
						public void onResponse(List<BaseItem> clients) {

							dismissProgress(context);
							if (clients != null) {
								mInstance.mClients = new ArrayList<>(clients);
							} else {
								mInstance.mClients = new ArrayList<>();
							}
							if (listener != null) {
								listener.onResponse(new ArrayList<>(
										mInstance.mClients));
							} else {
								mInstance.sendBroadCastDataChanged(DATA_TYPE.clients);
							}
						}
					});

		} else if (listener != null) {

			listener.onResponse(new ArrayList<>(mInstance.mClients));
		}
	}

	/**
	 * Same flow as getAllClients, on the items cache and DATA_TYPE.items.
	 */
	public static void getAllItems(final Context context,
			Response.Listener<List<BaseItem>> listener, boolean forceUpdate,
			boolean showProgress) {
		if (mInstance.mItems == null || forceUpdate) {
			if (showProgress) {
				showProgress(context);
			}
			NetworkUtilities.getInstance(context).getItems(
					new Response.Listener<List<BaseItem>>() {

						@Override
						public void onResponse(List<BaseItem> items) {

							dismissProgress(context);
							if (items != null) {
								mInstance.mItems = new ArrayList<>(items);
							} else {
								mInstance.mItems = new ArrayList<>();
							}
							if (listener != null) {
								listener.onResponse(new ArrayList<>(
										mInstance.mItems));
							} else {
								mInstance.sendBroadCastDataChanged(DATA_TYPE.items);
							}

						}
					});

		} else if (listener != null) {

			listener.onResponse(new ArrayList<>(mInstance.mItems));
		}
	}

	/**
	 * Same flow as getAllClients, on the transactions cache and DATA_TYPE.transactions.
	 */
	public static void getAllTransactions(final Context context,
			final Response.Listener<List<BaseItem>> listener, boolean forceUpdate,
			boolean showProgress) {
		if (mInstance.mTransactions == null || forceUpdate) {
			if (showProgress) {
				showProgress(context);
			}
			NetworkUtilities.getInstance(context).getTransactions(
					new Response.Listener<List<BaseItem>>() {

						@Override
						public void onResponse(List<BaseItem> transactions) {

							dismissProgress(context);
							if (transactions != null) {
								mInstance.mTransactions = new ArrayList<>(
										transactions);
							} else {
								mInstance.mTransactions = new ArrayList<>();
							}
							if (listener != null) {
								listener.onResponse(new ArrayList<>(
										mInstance.mTransactions));
							} else {
								mInstance
										.sendBroadCastDataChanged(DATA_TYPE.transactions);
							}

						}
					});

		} else if (listener != null) {

			listener.onResponse(new ArrayList<>((mInstance.mTransactions)));
		}
	}

	/**
	 * Same flow as getAllClients, on the invoices cache and DATA_TYPE.invoices.
	 */
	public static void getAllInvoices(final Context context,
			final Response.Listener<List<BaseItem>> listener, boolean forceUpdate,
			boolean showProgress) {
		if (mInstance.mInvoices == null || forceUpdate) {
			if (showProgress) {
				showProgress(context);
			}

			NetworkUtilities.getInstance(context).getInvoices(
					new Response.Listener<List<BaseItem>>() {

						@Override
						public void onResponse(List<BaseItem> response) {
							dismissProgress(context);
							if (response != null) {
								mInstance.mInvoices = new ArrayList<>(response);
							} else {
								mInstance.mInvoices = new ArrayList<>();
							}
							if (listener != null) {
								listener.onResponse(new ArrayList<>(
										mInstance.mInvoices));
							} else {
								mInstance
										.sendBroadCastDataChanged(DATA_TYPE.invoices);
							}

						}
					});
		} else if (listener != null) {

			listener.onResponse(new ArrayList<>(mInstance.mInvoices));
		}

	}

	/**
	 * Same flow for the statistics map; the HashMap copies are shallow, so the lists inside are
	 * shared between the cache and every caller.
	 */
	public static void getAllStatistics(final Context context,
			final Response.Listener<Map<String, List<BaseItem>>> listener,
			boolean forceUpdate, boolean showProgress) {
		if (mInstance.mStatistics == null || forceUpdate) {
			if (showProgress) {
				showProgress(context);
			}
			NetworkUtilities.getInstance(context).getStatistics(
					new Response.Listener<Map<String, List<BaseItem>>>() {

						@Override
						public void onResponse(Map<String, List<BaseItem>> items) {
							dismissProgress(context);
							if (items != null) {
								mInstance.mStatistics = new HashMap<>(
										items);
							} else {
								mInstance.mStatistics = new HashMap<>();
							}
							if (listener != null) {
								listener.onResponse(new HashMap<>(
										mInstance.mStatistics));
							} else {
								mInstance
										.sendBroadCastDataChanged(DATA_TYPE.statistics);
							}

						}
					});
		} else if (listener != null) {

			listener.onResponse(new HashMap<>(
					mInstance.mStatistics));
		}
	}

	public static TransactionItem getLastTransaction() {
		return mInstance.mLastTransaction;
	}

	public static void setLastTransaction(TransactionItem mLastTransaction) {
		mInstance.mLastTransaction = mLastTransaction;
	}

	/**
	 * Inserts only into an already loaded cache, at index 0 when addFirst is true, otherwise at
	 * the end; with no cache the item is silently dropped.
	 */
	public static void addItem(ItemItem toAdd, boolean addFirst) {
		if (mInstance.mItems != null && toAdd != null)
			mInstance.mItems.add(addFirst ? 0 : mInstance.mItems.size(), toAdd);
	}

	public static void addClient(ClientItem toAdd, boolean addFirst) {
		if (mInstance.mClients != null && toAdd != null) {
			mInstance.mClients.add(addFirst ? 0 : mInstance.mClients.size(),
					toAdd);
		}
	}

	/**
	 * Linear search returning the first element whose id equals id; null when the cache is not
	 * loaded, id is null or nothing matches.
	 */
	public static ItemItem getItem(String id) {
		if (mInstance.mItems != null && id != null) {
			for (BaseItem item : mInstance.mItems) {
				if (item.getId().equals(id)) {
					return (ItemItem) item;
				}
			}
		}
		return null;
	}

	public static ClientItem getClient(String id) {
		if (mInstance.mClients != null && id != null) {
			for (BaseItem item : mInstance.mClients) {
				if (item.getId().equals(id)) {
					return (ClientItem) item;
				}
			}
		}
		return null;
	}

	public static InvoiceReportTransactionItem getInvoice(String id) {
		if (mInstance.mInvoices != null && id != null) {
			for (BaseItem item : mInstance.mInvoices) {
				if (item.getId().equals(id)) {
					return (InvoiceReportTransactionItem) item;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the cache list itself, not a copy, whether or not the id was found; it is null if
	 * clients were never fetched.
	 */
	public static List<BaseItem> removeClient(String id) {
		ClientItem client = getClient(id);
		return client != null ? removeClient(client) : mInstance.mClients;
	}

	/**
	 * Needs the clients cache to be loaded; the returned list is the live cache.
	 */
	public static List<BaseItem> removeClient(BaseItem client) {
		mInstance.mClients.remove(client);
		return mInstance.mClients;
	}

	/**
	 * Returns the live items cache whether or not the id was found.
	 */
	public static List<BaseItem> removeItem(String id) {
		ItemItem item = getItem(id);
		return item != null ? removeItem(item) : mInstance.mItems;
	}

	public static List<BaseItem> removeItem(BaseItem item) {
		mInstance.mItems.remove(item);
		return mInstance.mItems;
	}

	/**
	 * Resets all five caches and the last transaction; the fields set by setFedexLogin are left as
	 * they are.
	 */
	public static void clearItemCache() {
		mInstance.mItems = null;
		mInstance.mClients = null;
		mInstance.mInvoices = null;
		mInstance.mStatistics = null;
		mInstance.mTransactions = null;
		mInstance.mLastTransaction = null;
	}

	/**
	 * Returns null when the package lookup fails.
	 */
	public static String getAppVersion() {
		String versionName = null;
		try {
			PackageInfo pInfo = mInstance.getPackageManager().getPackageInfo(
					mInstance.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static Context getAppContext() {
		return mInstance.getApplicationContext();
	}

	/**
	 * Progress is only shown for BaseActivityWithAudioIc or BaseActivity contexts, checked in that
	 * order; other contexts and null are ignored.
	 */
	private static void showProgress(Context context) {

		if (context != null) {
			if (context instanceof BaseActivityWithAudioIc) {

				((BaseActivityWithAudioIc) context).showProgress();
			} else if (context instanceof BaseActivity) {
				((BaseActivity) context).showProgress();
			}
		}

	}

	private static void dismissProgress(Context context) {
		if (context != null) {
			if (context instanceof BaseActivityWithAudioIc) {

				((BaseActivityWithAudioIc) context).dismissProgress();
			} else if (context instanceof BaseActivity) {
				((BaseActivity) context).dismissProgress();
			}
		}
	}

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 * 
	 * A single tracker is usually enough for most purposes. In case you do need
	 * multiple trackers, storing them all in Application object helps ensure
	 * that they are created only once per application instance.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * Trackers are created lazily, at most one per TrackerName.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

	/**
	 * Synchronized on the class so two threads cannot both create a tracker for the same name;
	 * returns null before onCreate. Every name is built from R.xml.global_tracker but gets its own
	 * Tracker instance.
	 */
	synchronized public static Tracker getTracker(TrackerName trackerId) {
		if (mInstance == null) {
			return null;
		}
		if (!mInstance.mTrackers.containsKey(trackerId)) {

			Tracker t = GoogleAnalytics.getInstance(mInstance).newTracker(
					R.xml.global_tracker);
			mInstance.mTrackers.put(trackerId, t);

		}
		return mInstance.mTrackers.get(trackerId);
	}

	private Thread.UncaughtExceptionHandler defaultUEH;

	/**
	 * Exception handler that schedules a restart of the splash screen before
	 * passing the exception on to the default handler.
	 */
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// Messages containing "Resources$NotFoundException" skip the restart; any other
			// exception, including one with a null message, schedules SplashScreen 10000 ms (10 s)
			// later on the elapsed-realtime clock, carrying the message as an extra.
			if (ex.getMessage() == null
					|| !ex.getMessage().contains("Resources$NotFoundException")) {
				Intent myIntent = new Intent(MyApplication.this,
						SplashScreen.class).setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(UNCAUGHT_EXCEPTION,
						ex.getMessage());

				PendingIntent myActivity = PendingIntent.getActivity(
						MyApplication.this, 192837, myIntent,
						PendingIntent.FLAG_ONE_SHOT);

				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				alarmManager.set(AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + 10000L, myActivity);
			}
			// Called on both branches so the previous handler still receives every uncaught
			// exception.
			defaultUEH.uncaughtException(thread, ex);
		}

	};
}
