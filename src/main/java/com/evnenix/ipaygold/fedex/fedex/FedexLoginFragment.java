/*
 * Shows an employee-id form and, when the next button is pressed with a non-blank id, tells the
 * listener given to the constructor that this step is finished. The id is only checked for
 * blankness here; it is neither stored nor sent. The fragment lists no network tags, so nothing is
 * cancelled when it is destroyed.
 */
package com.evnenix.ipaygold.fedex.fedex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.fragments.BaseFragment;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.views.DrawableEditText;

import java.util.ArrayList;
import java.util.List;

public class FedexLoginFragment extends BaseFragment {

    private DrawableEditText empId;
    private Button nextBtn;
    /**
     * Called once per successful next press. It may be null, in which case a valid press does
     * nothing beyond validation.
     */
    private OnFragmentFinishListener listener;

    public FedexLoginFragment(OnFragmentFinishListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.activity_fedex_login, container, false);

        //Initialize views
        nextBtn = (Button) mLayout.findViewById(R.id.next);
        empId = (DrawableEditText) mLayout.findViewById(R.id.employee_id);

        empId.addClearListenerDrawable(DrawableEditText.OnDrawableClickListener.DrawablePosition.LEFT);

        nextBtn.setOnClickListener(new OnNextButtonClicked());

        return mLayout;
    }

    @Override
    protected List<MyVolleyRequests.TAGS> getTags() {
        // An empty list makes BaseFragment.cancelThreads succeed without cancelling anything on
        // destroy.
        List<MyVolleyRequests.TAGS> tags = new ArrayList<>();
        return tags;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    private boolean checkAndApplyInput() {
        boolean ans = true;

        // Trimming means an id of only spaces, such as "   ", becomes "" and is rejected the same
        // as an empty field.
        String s_empId = empId.getText().toString().trim();

        if(s_empId.isEmpty()) {
            // The error is shown on the field itself, and false stops the listener from being
            // called.
            empId.setError(getString(R.string.err_empty_username));
            ans = false;
        }
        return ans;
    }


    public interface OnFragmentFinishListener {
        void onFragmentFinished();
    }

    /**
     * Handles the click on the next button
     */
    private class OnNextButtonClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Validation runs first, so a blank id still shows its error even when no listener was
            // given.
            if(checkAndApplyInput() && listener != null) {
                listener.onFragmentFinished();
            }
        }
    }

}
