/*
 * Shows invoice, deal and statistics reports as view-pager pages under a tab host, loading each
 * page through MyApplication getters whose listeners push the results into the page screens.
 * Pull-to-refresh reloads only the visible page and is enabled only while that page's list is
 * scrolled to its top. Tapping a deal opens an overlay details screen that fetches the transaction
 * info and then, if asked for, a signature picture; closing it cancels both requests. Tapping an
 * invoice starts WebInvoiceActivity, and the share action asks for a date, downloads an Excel
 * report for the visible page and offers it by email.
 */
package com.evnenix.ipaygold.fedex.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.activities.WebInvoiceActivity;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.DealReportTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.InvoiceReportTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionInfoItem;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.screens.DealDetailsScreen;
import com.evnenix.ipaygold.fedex.screens.DealsScreen;
import com.evnenix.ipaygold.fedex.screens.InvoicesScreen;
import com.evnenix.ipaygold.fedex.screens.StatisticsScreen;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.MyTabHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Besides the two listed interfaces, the fragment is registered by initPage as the invoice and
 * deal click listener, which is why onDealClicked and onInvoiceClicked are overrides.
 */
public class ReportsFragment extends ReportViewPagerFragment implements
															SwipeRefreshLayout.OnRefreshListener,
															MyTabHost.OnTabSelectListener
{

	/**
	 * Overlay opened and closed through openScreen and closeScreen; it also remembers which deal
	 * it shows, so setDeal can report a repeat.
	 */
	DealDetailsScreen dealDetailsScreen;
	/**
	 * May be absent from the layout, so every use checks it for null.
	 */
	SwipeRefreshLayout swipeLayout;

	TextView dealTitle;
	TextView dealDate;

	// True from a details request until its response, so a close that cancels the request also
	// takes its progress away and the next open fetches the details again.
	boolean isDealInfoPending;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{

		mLayout = inflater.inflate( R.layout.fragment_reports, container, false );
		setupViewPager();

		dealDetailsScreen = (DealDetailsScreen) mLayout.findViewById( R.id.deal_details_screen );

		swipeLayout = (SwipeRefreshLayout) mLayout.findViewById( R.id.swipe_refresh_layout );
		if ( swipeLayout != null )
			initializeSwipeToRefreshLayout();

		MyTabHost tabHost = (MyTabHost) mLayout.findViewById( R.id.tabs );
		tabHost.setViewPager( mViewPager );
		// Statistics is the starting tab.
		tabHost.selectTab( PAGE.STATISTICS.ordinal() );
		tabHost.setOnTabSelectListener( this );

		return mLayout;
	}

	@Override
	public void onPageOut()
	{
		super.onPageOut();

		// Leaving the page closes the deal details without animation, which also cancels their
		// requests.
		closeDealInfoScreen( false );
	}

	@Override
	public boolean onBackPressed()
	{
		// Back first closes an open deal details screen; only when nothing was closed does the
		// press go to the base class.
		return ( !closeDealInfoScreen( true ) ) ? super.onBackPressed() : true;
	}

	@Override
	protected void onActionBarItemSelected( ActionBarFragment.BUTTON button )
	{
		// Only the share button is handled; any other button is ignored here.
		switch ( button )
		{
			case share:
				shareReportExcel();
				break;
		}
	}

	private void initializeSwipeToRefreshLayout()
	{
		// Set up the refresh listener (OnRefreshListener. onRefresh() )
		swipeLayout.setOnRefreshListener( this );

		// Color scheme
		swipeLayout.setColorSchemeResources( R.color.global_text_color, R.color.theme_grey, R.color.theme_alternative_blue, android.R.color.white );
	}

	private void openDealInfoScreen( DealReportTransactionItem deal )
	{

		// The share menu is hidden while details are shown; closeDealInfoScreen makes it visible
		// again.
		menu.setGroupVisible( R.id.share_menu, false );

		openScreen( dealDetailsScreen, R.anim.deal_details_in );

		// setDeal reports whether the deal is already shown. Details are fetched only for a
		// different deal or when their request was cancelled, so reopening the same deal keeps
		// what is on screen.
		boolean isSameDeal = dealDetailsScreen.setDeal( deal );
		if ( !isSameDeal || isDealInfoPending )
		{
			isDealInfoPending = true;
			showProgress();

			// The signature is requested only after the info arrives and only when that info asks
			// for it, so the two requests never run in the opposite order.
			NetworkUtilities.getInstance( context ).getTransactionInfo( deal.getId(),
																		new Response.Listener<TransactionInfoItem>()
																		{
																			@Override
																			public void onResponse( TransactionInfoItem response )
																			{
																				// Cleared on any response, a null one included,
																				// before the result is checked.
																				isDealInfoPending = false;
																				dismissProgress();
																				if ( response != null )
																				{
																					dealDetailsScreen.setDealDetails( response );

																					if ( response.isShowSign() )
																						getDealSignPicture( response );
																				}
																				else
																				{
																					Logger.logE( "ReportsFragment", "error retrieving trans info" );
																				}
																			}
																		} );
		}

	}

	/**
	 * Fetches the signature bitmap by the transaction id; a null bitmap is logged and the screen
	 * keeps what it had.
	 */
	private void getDealSignPicture( TransactionInfoItem deal )
	{
		NetworkUtilities.getInstance( context ).getSignPic( deal.getId(),
															new Response.Listener<Bitmap>()
															{
																@Override
																public void onResponse( Bitmap response )
																{
																	if ( response != null )
																		dealDetailsScreen.setSignature( response );
																	else
																	{
																		Logger.logE( "ReportsFragment", "error retrieving sign picture" );
																	}
																}
															} );
	}

	/**
	 * Returns true only when closeScreen reports that the details screen was closed, which is what
	 * onBackPressed uses to decide whether the press was consumed.
	 */
	private boolean closeDealInfoScreen( boolean withAnimation )
	{
		menu.setGroupVisible( R.id.share_menu, true );

		// Both request tags are cancelled even when the screen is already closed, since onPageOut
		// calls this every time the page leaves.
		NetworkUtilities.getInstance( context ).cancelThreads( MyVolleyRequests.TAGS.GET_TRANS_INFO );
		NetworkUtilities.getInstance( context ).cancelThreads( MyVolleyRequests.TAGS.GET_SIGN_PIC );
		// Progress is shown only for a pending info request, so it is dismissed only in that case.
		if ( isDealInfoPending )
			dismissProgress();

		// Passing 0 instead of an animation resource closes the screen without animation.
		return closeScreen( dealDetailsScreen, ( withAnimation ) ? R.anim.deal_details_out : 0 );
	}

	private void shareReportExcel()
	{

		// Starts at today's date; the listener writes the picked date into this same Calendar and
		// passes it to the download.
		final Calendar c = Calendar.getInstance();
		int mYear = c.get( Calendar.YEAR );
		int mMonth = c.get( Calendar.MONTH );
		int mDay = c.get( Calendar.DAY_OF_MONTH );

		DatePickerDialog dialog = new DatePickerDialog( context, 
														new DatePickerDialog.OnDateSetListener()
														{
															// Lets one dialog start at most one download even if
															// onDateSet is delivered more than once.
															boolean isOkClicked = false;

															@Override
															public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth )
															{
																if ( !isOkClicked )
																{
																	isOkClicked = true;
																	c.set( year, monthOfYear, dayOfMonth );
																	showProgress();
																	
																	// get the shown page
																	PAGE requestedPage = whichPageVisible();
																	
																	// The page is captured when the date is picked and
																	// handed to the listener, so the email subject
																	// matches the requested report even if the user
																	// swipes away during the download.
																	NetworkUtilities.getInstance( context ).downloadDealExcel( c, 
																																requestedPage,
																																new OnReportExcelReceivedListener( requestedPage ) );
																}
															}
														}, 
														mYear, mMonth, mDay );
		
		// From here on the dialog returned by the helper is the one titled and shown.
		dialog = Utilities.removeDatePickerDialogDayField( dialog );

		dialog.setTitle( R.string.dialog_title_deal_details_pick_date );
		// The button labels are set after show(), because an AlertDialog creates its buttons only
		// when it is shown.
		dialog.show();
		
		// set buttons text
		dialog.getButton( DatePickerDialog.BUTTON_POSITIVE ).setText( R.string.deal_screen_share_dialog_ok_btn );
		dialog.getButton( DatePickerDialog.BUTTON_NEGATIVE ).setText( R.string.cancel );
	}

	/* =========== Retrieve / Refresh =========== */
	@Override
	protected List<MyVolleyRequests.TAGS> getTags()
	{
		// Request tags given to the base class, covering list loads, deal details and the Excel
		// download.
		List<MyVolleyRequests.TAGS> tags = new ArrayList<MyVolleyRequests.TAGS>();

		tags.add( MyVolleyRequests.TAGS.GET_INVOICE_PDF );
		tags.add( MyVolleyRequests.TAGS.GET_INVOICES );
		tags.add( MyVolleyRequests.TAGS.GET_TRANSACTIONS );
		tags.add( MyVolleyRequests.TAGS.GET_STATISTICS );
		tags.add( MyVolleyRequests.TAGS.GET_SIGN_PIC );
		tags.add( MyVolleyRequests.TAGS.GET_TRANS_INFO );
		tags.add( MyVolleyRequests.TAGS.GET_DEAL_DETAILS_EXCEL );

		return tags;
	}

	@Override
	public void onRefresh()
	{
		// A swipe forces a reload, but only of the page currently visible.
		refresh( whichPageVisible(), true );
	}

	private void refresh( PAGE page, boolean forceUpdate )
	{
		// forceUpdate is true only from a swipe; data-change notifications and first page setup
		// pass false.
		switch ( page )
		{
			case INVOICES:
				MyApplication.getAllInvoices( context, new OnReceivedInvoicesListener(), forceUpdate, false );
				break;
			case DEALS:
				MyApplication.getAllTransactions( context, new OnReceivedTransactionsListener(), forceUpdate, false );
				break;
			case STATISTICS:
				MyApplication.getAllStatistics( context, new OnStatisticsReceivedListener(), forceUpdate, false );
				break;
		}
	}

	/* =========== lists Data Changed =========== */
	@Override
	protected void onDataChanged( MyApplication.DATA_TYPE type )
	{
		// Each changed data type reloads just its own page, without forcing an update.
		super.onDataChanged( type );

		// pull new data
		switch ( type )
		{
			case transactions:
				refresh( PAGE.DEALS, false );
				break;
			case invoices:
				refresh( PAGE.INVOICES, false );
				break;
			case statistics:
				refresh( PAGE.STATISTICS, false );
				break;
		}
	}

	@Override
	protected int getMenuId()
	{
		return R.menu.reports;
	}

	/* =========== View Pager =========== */
	@Override
	protected void onPageIn( PAGE page )
	{
		switch ( page )
		{
			case INVOICES:
				break;
			case DEALS:
				break;
			case STATISTICS:
				break;
		}
	}

	@Override
	protected void initPage( View pageView, PAGE page, int position )
	{
		// The spinner is started only when the page being set up is the visible one; the receive
		// listeners stop it.
		if ( swipeLayout != null && whichPageVisible() == page )
			swipeLayout.setRefreshing( true );

		switch ( page )
		{
			case INVOICES:
				// Each page gets its click listener (statistics has none), a scroll listener that
				// gates pull-to-refresh, and its first non-forced load.
				InvoicesScreen inv = (InvoicesScreen) pageView;
				inv.setOnInvoiceClickListener( this );
				inv.setOnListScrollListener( new SyncSwipeToRefreshAndListView() );
				MyApplication.getAllInvoices( context, new OnReceivedInvoicesListener(), false, false );
				break;

			case DEALS:
				DealsScreen dls = (DealsScreen) pageView;
				dls.setOnDealClickListener( this );
				dls.setOnListScrollListener( new SyncSwipeToRefreshAndListView() );
				MyApplication.getAllTransactions( context, new OnReceivedTransactionsListener(), false, false );
				break;

			case STATISTICS:
				StatisticsScreen sts = (StatisticsScreen) pageView;
				sts.setOnListScrollListener( new SyncSwipeToRefreshAndListView() );
				MyApplication.getAllStatistics( context, new OnStatisticsReceivedListener(), false, false );
				break;
		}
	}

	/* =========== Listeners =========== */
	private class OnReceivedInvoicesListener implements Response.Listener<List<BaseItem>>
	{
		@Override
		public void onResponse( List<BaseItem> response )
		{
			// Refreshing stops before the page is updated, so the spinner ends even if the page
			// cannot take the data.
			if ( swipeLayout != null )
				swipeLayout.setRefreshing( false );
			// If getPage gives null the call throws, the exception is swallowed and the response
			// is dropped without updating the page.
			try
			{
				( (InvoicesScreen) getPage( PAGE.INVOICES ) ).setInvoices( response );
			}
			catch ( NullPointerException e )
			{
			}
		}
	}

	private class OnReceivedTransactionsListener implements Response.Listener<List<BaseItem>>
	{
		@Override
		public void onResponse( List<BaseItem> response )
		{
			if ( swipeLayout != null )
				swipeLayout.setRefreshing( false );
			try
			{
				( (DealsScreen) getPage( PAGE.DEALS ) ).setDeals( response );
			}
			catch ( NullPointerException e )
			{
			}
		}
	}

	private class OnReportExcelReceivedListener implements Response.Listener<Uri>
	{
		/**
		 * Page that was visible when the date was picked; it selects the email subject.
		 */
		private PAGE page;
		
		public OnReportExcelReceivedListener( PAGE requestedPage )
		{
			page = requestedPage;
		}
		
		@Override
		public void onResponse( Uri response )
		{
			// Progress is dismissed for a failed download too, before the null check.
			dismissProgress();

			if ( response != null )
				share( response );
			else
				Logger.logE( "ReportsFragment", "error downloading report excel" );
		}
		
		private void share( final Uri xlsPath )
		{
			// share exports to email
			Intent email = new Intent( Intent.ACTION_SEND );
			
			// prepare subject
			String subject = "";
			// The page-specific phrase is inserted into the shared subject format string.
			switch ( page )
			{
				case INVOICES:
					subject = getString( R.string.reports_share_subject_invoices );
					break;
				case DEALS:
					subject = getString( R.string.reports_share_subject_deals );
					break;
				case STATISTICS:
					subject = getString( R.string.reports_share_subject_statistics );
					break;
			}
			subject = String.format( getString( R.string.reports_share_email_subject ), subject );
			email.putExtra( Intent.EXTRA_SUBJECT, subject );

			// prepare email message
			String string = getString( R.string.reports_share_email_message );
			email.putExtra( Intent.EXTRA_TEXT, string );

			// attach file
			email.putExtra( Intent.EXTRA_STREAM, xlsPath );

			// The message/rfc822 type makes the chooser offer email clients.
			email.setType( "message/rfc822" );

			// start chooser
			startActivityForResult( Intent.createChooser( email, getString( R.string.webinvoice_email_choose_client ) ), 0 );
		}
	}

	private class OnStatisticsReceivedListener implements Response.Listener<Map<String, List<BaseItem>>>
	{
		@Override
		public void onResponse( Map<String, List<BaseItem>> response )
		{
			if ( swipeLayout != null )
				swipeLayout.setRefreshing( false );
			// A null or empty map leaves the page untouched; otherwise the two lists are read by
			// key, and a missing key passes null to setStatistics.
			if ( response != null && !response.isEmpty() )
			{
				try
				{
					( (StatisticsScreen) getPage( PAGE.STATISTICS ) ).setStatistics( response.get( "stat_list" ), response.get( "summary_list" ) );
				}
				catch ( NullPointerException e )
				{
				}
			}
		}
	}

	@Override
	public void onDealClicked( DealReportTransactionItem deal )
	{
		openDealInfoScreen( deal );
	}

	@Override
	public void onInvoiceClicked( InvoiceReportTransactionItem invoice )
	{
		Intent webInvoiceActivity = new Intent( context, WebInvoiceActivity.class );
		// Only the invoice id is passed; WebInvoiceActivity reads it under
		// REQUEST_OPEN_INVOICE_ID.
		webInvoiceActivity.putExtra( WebInvoiceActivity.REQUEST_OPEN_INVOICE_ID, invoice.getId() );

		startActivity( webInvoiceActivity );
	}

	private class SyncSwipeToRefreshAndListView implements AbsListView.OnScrollListener
	{

		@Override
		public void onScrollStateChanged( AbsListView view, int scrollState )
		{
		}

		@Override
		public void onScroll( AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount )
		{
			// Refresh is allowed only when the first visible position is 0 and that row's top is
			// exactly 0; an empty list has no children and disables it. For example, a list nudged
			// 5 pixels down has a top of -5 and blocks the swipe.
			boolean enable = false;
			if ( listView != null && listView.getChildCount() > 0 )
			{
				// check if the first item of the list is visible
				boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
				// check if the top of the first item is visible
				boolean topOfFirstItemVisible = listView.getChildAt( 0 ).getTop() == 0;
				// enabling or disabling the refresh layout
				enable = firstItemVisible && topOfFirstItemVisible;
			}

			if ( swipeLayout != null )
				swipeLayout.setEnabled( enable );
		}
	}

	@Override
	public void onTabSelected( int position )
	{
		// The tab position is mapped to a PAGE by ordinal and forwarded to onPageIn.
		onPageIn( PAGE.ordinalToPage( position ) );
	}
}
