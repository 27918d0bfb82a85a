/*
 * Exposes each backend operation as a method on one shared instance; most methods first check the
 * login status, then build a request with the user stored in LoginUtils and a new
 * ServerErrorListener, register it for lifetime logging and add it to the request queue. Results
 * reach the caller through a Volley Listener, and a failed login check hands that listener null
 * and shows a dialog that leads to the login screen. Some methods wrap the caller's listener to
 * store login values or to save downloaded bytes to a cache file. The context is replaced on every
 * getInstance call and is used later by callbacks.
 */
package com.evnenix.ipaygold.fedex.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response.Listener;
import com.telvinex.android.myvolley.helper.EmptyRegException;
import com.telvinex.android.myvolley.responses.ProgressListener;
import com.evnenix.ipaygold.fedex.activities.MainActivity;
import com.evnenix.ipaygold.fedex.fragments.ReportViewPagerFragment.PAGE;
import com.evnenix.ipaygold.fedex.listitems.AwbItem;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionInfoItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionItem;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.AddNewClientRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.AddNewItemRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.DeleteClientRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.DeleteItemRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.DownloadInvoicePdfRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.DownloadReportExcelRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.FedexLoginRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.FedexSendSumToPay;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.GetClientInfoRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.GetClientsRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.GetInvoicesRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.GetItemsRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.GetSignPictureRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.GetStatisticsRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.GetTransactionInfoRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.GetTransactionsRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.NewTransactionRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.RegisterNewDeviceRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.SendInvoiceToEmailRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.SendSignatureRequest;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests.UserParamObject;
import com.evnenix.ipaygold.fedex.utils.FileUtils;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.views.MyDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NetworkUtilities extends BaseNetworkUtilities {
	private static final String TAG = "NetworkUtilities";
	/**
	 * Kept between calls so that several failed login checks share one dialog; a new one is built
	 * only when none exists or the last one is no longer showing.
	 */
	private MyDialog notLoggedInDialog;
	
	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private NetworkUtilities(Context context) {
		super(context);	
	}
	/**
	 * Synchronized so that two threads cannot both see a null mInstance and each build one. Every
	 * call replaces the stored context, so callbacks that run later use the context from the
	 * latest getInstance call, not the one current when their request was queued. The cast expects
	 * mInstance to hold a NetworkUtilities.
	 */
	public static synchronized NetworkUtilities getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NetworkUtilities(context);
		}
		mInstance.setContext(context);
		return (NetworkUtilities) mInstance;
	}
	
    /**
     * 
     * @param empId employee id at FedEx
     * @param user user to log in with
     * @param listener is given true if the request succeeded.
     */
    public void fedexLogin(String empId, UserParamObject user, final Listener<Boolean> listener) {
        // When the check fails, the listener has already received null, not false.
        if(isLoggedIn(listener)) {
            
            Listener<String> mListener = new Listener<String>() {
                @Override
                public void onResponse(String terminalName) {//terminalName == null if request failed
                    if(terminalName != null) {
                        LoginUtils.setTerminalName(context, terminalName);
                    }
                    if(listener != null) {
                        listener.onResponse(terminalName != null);
                    }
                }
            };
            FedexLoginRequest req = new FedexLoginRequest(empId, user, mListener, new ServerErrorListener());
            // Each queued request is registered for lifetime logging before it is added to the
            // queue; every queued method here keeps this order.
            insertRequestForLifetimeLogging(req);
            getRequestQueue().add(req);
        }
    }
    
    public void fedexGetSumToPay(boolean isHandoff, String orderNum, List<AwbItem> awbList, Listener<Map<String, Object>> listener) {
        if(isLoggedIn(listener)) {
            // The user comes from LoginUtils, not from a parameter as in fedexLogin.
            FedexSendSumToPay req = new FedexSendSumToPay(isHandoff, orderNum, awbList, LoginUtils.getUser(context), listener, new ServerErrorListener());
            insertRequestForLifetimeLogging(req);
            getRequestQueue().add(req);
        }
    }

	/**
	 * The only method here that skips the login check, so it runs even when checkLoginStatus would
	 * throw. It takes the user as a parameter and stores the credentials that the server returns.
	 */
	public void registerNewDevice(UserParamObject user, final Listener<Boolean> listener) {
		Listener<Map<String, String>> mListener = new Listener<Map<String,String>>() {
			@Override
			public void onResponse(Map<String, String> loginValues) {
				boolean result = false;
				// A null map means the request failed. If a key is absent, Map.get returns null
				// and that null is passed to LoginUtils as it is.
				if(loginValues != null) {
					result = true;
					String passHash = loginValues.get("SecurePass");
					String terminalName = loginValues.get("MasofName");
					
					LoginUtils.setUserHashPassword(context, passHash);	
					LoginUtils.setTerminalName(context, terminalName);
					Logger.log(TAG, "registering new device succeeded for " + terminalName);
				}
				if(listener != null) {
					listener.onResponse(result);
				}
			}
		};
		RegisterNewDeviceRequest r = new RegisterNewDeviceRequest(user, mListener, new ServerErrorListener());
		insertRequestForLifetimeLogging(r);
		getRequestQueue().add(r);
	}

	/**
	 * The list getters below follow one pattern: the listener gets the parsed list on success and
	 * null when the login check fails.
	 */
	public void getClients(Listener<List<BaseItem>> listener) {
		if(isLoggedIn(listener)) {
			GetClientsRequest r = new GetClientsRequest(LoginUtils.getUser(context), listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	public void getItems(Listener<List<BaseItem>> listener) {
		if(isLoggedIn(listener)) {
			GetItemsRequest r = new GetItemsRequest(LoginUtils.getUser(context), listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	public void getTransactions(Listener<List<BaseItem>> listener) {
		if(isLoggedIn(listener)) {
			GetTransactionsRequest r = new GetTransactionsRequest(LoginUtils.getUser(context), listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	public void getInvoices(Listener<List<BaseItem>> listener) {
		if(isLoggedIn(listener)) {
			GetInvoicesRequest r = new GetInvoicesRequest(LoginUtils.getUser(context), listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	public void getStatistics(Listener<Map<String, List<BaseItem>>> listener) {
		if(isLoggedIn(listener)) {
			GetStatisticsRequest r = new GetStatisticsRequest(LoginUtils.getUser(context), listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	/**
	 * The client id is sent with the stored user; the listener receives one ClientItem.
	 */
	public void getClientInfo(String clientId, Listener<ClientItem> listener) {
		if(isLoggedIn(listener)) {
			GetClientInfoRequest r = new GetClientInfoRequest(LoginUtils.getUser(context), clientId, listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	public void getTransactionInfo(String transId, Listener<TransactionInfoItem> listener) {
		if(isLoggedIn(listener)) {
			GetTransactionInfoRequest r = new GetTransactionInfoRequest(LoginUtils.getUser(context), transId, listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	/**
	 * The listener receives the signature image as a Bitmap for the given transaction.
	 */
	public void getSignPic(String transId, Listener<Bitmap> listener) {
		if(isLoggedIn(listener)) {
			GetSignPictureRequest r = new GetSignPictureRequest(LoginUtils.getUser(context), transId, listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	public void addItem(ItemItem item, Listener<Boolean> listener) {
		if(isLoggedIn(listener)) {
			AddNewItemRequest r = new AddNewItemRequest(LoginUtils.getUser(context), item, listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	public void addClient(ClientItem client, Listener<Boolean> listener) {
		if(isLoggedIn(listener)) {
		    AddNewClientRequest r = new AddNewClientRequest(LoginUtils.getUser(context), client, listener, new ServerErrorListener());
            insertRequestForLifetimeLogging(r);
		    getRequestQueue().add(r);
		}
	}

	public void deleteClient(String clientId, Listener<Boolean> listener) {
		if(isLoggedIn(listener)) {
			DeleteClientRequest r = new DeleteClientRequest(LoginUtils.getUser(context), clientId, listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	public void deleteItem(String itemId, Listener<Boolean> listener) {
		if(isLoggedIn(listener)) {
			DeleteItemRequest r = new DeleteItemRequest(LoginUtils.getUser(context), itemId, listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	/**
	 * invoiceAsm is final because the inner listener reads it. For invoiceAsm 42, the bytes are
	 * saved under the name "invoice_42" with the extension "pdf".
	 */
	public void downloadInvoicePdf(final int invoiceAsm, String remoteFileName, final Listener<Uri> listener) {
		if(isLoggedIn(listener)) {
			Listener<byte[]> mListener = new Listener<byte[]>() {
				@Override
				public void onResponse(byte[] response) {
					// Null bytes mean failure, and the caller gets a null Uri. When the caller's
					// listener is null, nothing is saved at all.
					if(response != null) {
						if(listener != null) {
							listener.onResponse(FileUtils.saveFileToCache(context, "invoice_" + invoiceAsm, "pdf", response));
						}
					}
					else if(listener != null) {
						listener.onResponse(null);
					}
				}
			};
			DownloadInvoicePdfRequest r = new DownloadInvoicePdfRequest(LoginUtils.getUser(context), remoteFileName, mListener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	/**
	 * The report is saved with a csv extension, and its file name depends only on the calendar's
	 * year and month. Two pages fetched for the same month therefore get the same name.
	 */
	public void downloadDealExcel(final Calendar c, PAGE page, final Listener<Uri> listener) {
		if(isLoggedIn(listener)) {
			final String EXTENSION = "csv";
			Listener<byte[]> mListener = new Listener<byte[]>() {
				@Override
				public void onResponse(byte[] response) {
					if(response != null) {
						if(listener != null) {
							// MONTH is zero-based, so a January calendar in year Y gives "Y-1".
							listener.onResponse(FileUtils.saveFileToCache(context, c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1), EXTENSION, response));
						}
					}
					else if(listener != null) {
						listener.onResponse(null);
					}
				}
			};
			DownloadReportExcelRequest r = new DownloadReportExcelRequest(LoginUtils.getUser(context), c, page, mListener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	/**
	 * The listener receives the server's reply as a map, or null when the login check fails.
	 */
	public void pay(TransactionItem transaction, Listener<Map<String, Object>> listener) {
		if(isLoggedIn(listener)) {
			NewTransactionRequest r = new NewTransactionRequest(LoginUtils.getUser(context), transaction, listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

	public void sendSignature(Bitmap signature, String transactionId, String phone, ProgressListener pl, Listener<Boolean> listener) {
		if(isLoggedIn(listener)) {
			// Not queued and not registered for lifetime logging. The request's own run() sends
			// it, and it also takes the ProgressListener passed in here.
			new SendSignatureRequest(context, LoginUtils.getUser(context), signature, transactionId, phone, listener, pl, new ServerErrorListener()).run();
		}
	}

	public void sendInvoiceToMail(String transId, String clientId, String mail, Listener<Boolean> listener) {
		if(isLoggedIn(listener)) {
			SendInvoiceToEmailRequest r = new SendInvoiceToEmailRequest(LoginUtils.getUser(context), transId, clientId, mail, listener, new ServerErrorListener());
			insertRequestForLifetimeLogging(r);
			getRequestQueue().add(r);
		}
	}

    /**
     * Generic so that a listener of any result type can receive null on failure. Returns true only
     * when checkLoginStatus does not throw EmptyRegException.
     */
    private <T> boolean isLoggedIn(Listener<T> listener) {
        try {
            checkLoginStatus();
            return true;
        }
        catch(EmptyRegException e) {
            // Prevents stacked dialogs when several calls fail while one is still on screen.
            if(notLoggedInDialog == null || !notLoggedInDialog.isShowing()) {
                // The exception's message becomes the dialog text. Pressing OK starts MainActivity
                // with the extra "open_login" set to true.
                notLoggedInDialog = MyDialog.create(context, 0, 0).setMessage(0, e.getMessage()).setOkCallback(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Intent openLogin = new Intent(context, MainActivity.class);
                        openLogin.putExtra("open_login", true);
                        context.startActivity(openLogin);
                        return true;
                    }
                });
                notLoggedInDialog.show();
            }
            if(listener != null) {//notify request failed
                // Runs on the caller's thread before this method returns false, so the caller's
                // failure handling runs before the request method returns.
                listener.onResponse(null);
            }
            return false;
        }
    }
}
