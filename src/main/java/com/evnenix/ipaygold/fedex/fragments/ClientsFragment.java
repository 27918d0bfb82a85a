/*
 * Shows the client list inside the shared search-list screen. Clients are loaded through
 * MyApplication.getAllClients, and OnClientsReceivedListener hands each non-null result to
 * populateList. The ID and name column headers toggle sorting. Tapping a row or the add action
 * opens AddClientActivity with request code 0, and a successful return from it reloads the list.
 * Deletion asks for confirmation, calls NetworkUtilities.deleteClient, and on a true response
 * removes the client from the list and calls MyApplication.removeClient.
 */
package com.evnenix.ipaygold.fedex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.AddClientActivity;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.views.MyDialog;

import java.util.ArrayList;
import java.util.List;

public class ClientsFragment extends SearchListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_clients, container, false);

        // Each header's selected state doubles as its sort direction. The first click selects it
        // and calls sortById(true), the next deselects it and calls sortById(false), and clicks
        // keep alternating like this.
        mLayout.findViewById(R.id.header_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    v.setSelected(false);
                    sortById(false);
                } else {
                    v.setSelected(true);
                    sortById(true);
                }
            }
        });

        // Same toggle as the ID header, but driving sortByName. The two headers keep separate
        // selected flags, so each one remembers its own direction independently.
        mLayout.findViewById(R.id.header_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    v.setSelected(false);
                    sortByName(false);
                } else {
                    v.setSelected(true);
                    sortByName(true);
                }
            }
        });

        return mLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks the list as refreshing before the first load starts. The listener calls
        // dismissProgress once the response arrives.
        setRefreshing(true);
        MyApplication.getAllClients(context, new OnClientsReceivedListener(), false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both adding and editing start AddClientActivity with request code 0, so a RESULT_OK from
        // either one reloads the whole client list. Cancelled results and any other request code
        // leave the list as it is.
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        MyApplication.getAllClients(context, new OnClientsReceivedListener(), false,
                                false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Same load as the initial one, except the third argument is true for this pull-to-refresh
        // path.
        MyApplication.getAllClients(context, new OnClientsReceivedListener(), true, false);
    }

    @Override
    protected void openAddItemScreen() {
        Intent addClientActivity = new Intent(context, AddClientActivity.class);
        startActivityForResult(addClientActivity, 0);
    }

    @Override
    protected int getSearchHint() {
        return R.string.client_search_hint;
    }

    @Override
    protected List<MyVolleyRequests.TAGS> getTags() {
        List<MyVolleyRequests.TAGS> tags = new ArrayList<MyVolleyRequests.TAGS>();
        tags.add(MyVolleyRequests.TAGS.GET_CLIENTS);
        return tags;
    }

    @Override
    protected int getMenuId() {
        return R.menu.clients;
    }

    @Override
    public void onDeleteClicked(final BaseItem toRemove) {
        // Nothing is sent to the server until the user confirms in this dialog, whose header ends
        // with the client's name followed by a question mark.
        MyDialog.create(context, 0, 0)
                .setHeader(R.string.dialog_title_delete_client_approve, toRemove.getName() + "?")
                .setOkCallback(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        showProgress();
                        NetworkUtilities.getInstance(context).deleteClient(
                                toRemove.getId(), new Response.Listener<Boolean>() {
                                    @Override
                                    public void onResponse(Boolean response) {
                                        dismissProgress();
                                        // A null response is treated as a failure, just like
                                        // false. Only a Boolean true removes the row and updates
                                        // MyApplication.
                                        if (response != null && response) {
                                            Logger.toast(context,
                                                    "client deleted successfully");
                                            removeItem(toRemove);
                                            MyApplication.removeClient(toRemove);
                                        } else {
                                            Logger.toast(context,
                                                    "client deletion failed");
                                        }
                                    }
                                }
                                );
                        return true;
                    }
                }).show();
    }

    @Override
    protected void onItemClicked(BaseItem item) {
        Intent addClientActivity = new Intent(context, AddClientActivity.class);
        // The client id stored under "update_client" is the only difference from the add launch.
        // The result comes back on request code 0, the same as an add.
        addClientActivity.putExtra("update_client", item.getId());
        startActivityForResult(addClientActivity, 0);
    }

    /**
     * Shared callback for every client load in this fragment: the initial load, refresh, and
     * reload after AddClientActivity.
     */
    private class OnClientsReceivedListener implements Response.Listener<List<BaseItem>> {

        @Override
        public void onResponse(List<BaseItem> clients) {
            dismissProgress();
            // Progress is dismissed even when the list is null, and in that case the rows already
            // shown stay untouched.
            if (clients != null) {
                populateList(clients);
            }
        }
    }
}
