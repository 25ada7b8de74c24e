/*
 * Shows a nine-field daily work-log form and posts it to the service. A click first checks
 * connectivity and that every field holds non-blank text, then asks for confirmation. AsyncWorklog
 * then sends the trimmed values through WebServiceConnector.UpdateWorklog off the UI thread. The
 * reply text decides the outcome: a success marker clears the form and confirms, and an
 * already-submitted marker shows a notice. The host activity must implement
 * OnFragmentInteractionListener, which onAttach enforces.
 */
package com.ixvivan.rki;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for entering and submitting the daily work log sheet.
 */

public class WorklogFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view from onCreateView; the EditText fields below are looked up in it by initializeView
     * and stay null until then.
     */
    View mView = null;
    EditText tv_POLE_ERECTION = null;
    EditText tv_CONDUCTOR = null;
    EditText tv_3ABC = null;
    EditText tv_1ABC = null;
    EditText tv_TF_16KVA = null;
    EditText tv_TF_25KVA = null;
    EditText tv_TF_63KVA = null;
    EditText tv_BPL_CONNECTION = null;
    EditText tv_TOTAL_LABOUR = null;
    Button btn_PostWorkLog = null;
    /**
     * Dims the pressed view from full to 80 percent opacity as click feedback; no duration is set
     * here.
     */
    AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);
    TextWatcher tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Host activity, cast in onAttach and cleared in onDetach so the fragment keeps no reference
     * to a detached activity.
     */
    private OnFragmentInteractionListener mListener;

    public WorklogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment WorklogFragment.
     */
    public static WorklogFragment newInstance(String param1, String param2) {
        WorklogFragment fragment = new WorklogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_worksheet, container, false);
        // The fields can only be looked up once the layout has been inflated into mView.
        initializeView();
        return mView;
    }

    /**
     * Forwards a Uri to the host only while attached; after onDetach the listener is null and the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attaching fail with a RuntimeException
        // naming the host.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Binds the nine inputs and the post button; every input shares the single watcher tw, and
     * this fragment handles the button's clicks.
     */
    private void initializeView() {
        tv_POLE_ERECTION = (EditText) mView.findViewById(R.id.wlog_pole_erection);
        tv_CONDUCTOR = (EditText) mView.findViewById(R.id.wlog_conductor);
        tv_3ABC = (EditText) mView.findViewById(R.id.wlog_3_abc);
        tv_1ABC = (EditText) mView.findViewById(R.id.wlog_1_abc);
        tv_TF_16KVA = (EditText) mView.findViewById(R.id.wlog_16kva);
        tv_TF_25KVA = (EditText) mView.findViewById(R.id.wlog_25kva);
        tv_TF_63KVA = (EditText) mView.findViewById(R.id.wlog_63kva);
        tv_BPL_CONNECTION = (EditText) mView.findViewById(R.id.wlog_bpl_connection);
        tv_TOTAL_LABOUR = (EditText) mView.findViewById(R.id.wlog_total_labour);
        tv_POLE_ERECTION.addTextChangedListener(tw);
        tv_CONDUCTOR.addTextChangedListener(tw);
        tv_3ABC.addTextChangedListener(tw);
        tv_1ABC.addTextChangedListener(tw);
        tv_TF_16KVA.addTextChangedListener(tw);
        tv_TF_25KVA.addTextChangedListener(tw);
        tv_TF_63KVA.addTextChangedListener(tw);
        tv_BPL_CONNECTION.addTextChangedListener(tw);
        tv_TOTAL_LABOUR.addTextChangedListener(tw);
        btn_PostWorkLog = (Button) mView.findViewById(R.id.wlog_post);
        btn_PostWorkLog.setOnClickListener(this);
    }

    private void updateSubmitButtonState() {
        btn_PostWorkLog.setEnabled((!tv_POLE_ERECTION.getText().toString().trim().isEmpty()) || (!tv_CONDUCTOR.getText().toString().trim().isEmpty())
                || (!tv_3ABC.getText().toString().trim().isEmpty()) || (!tv_1ABC.getText().toString().trim().isEmpty()) ||
                (!tv_TF_16KVA.getText().toString().trim().isEmpty()) || (!tv_TF_25KVA.getText().toString().trim().isEmpty()) ||
                (!tv_TF_63KVA.getText().toString().trim().isEmpty()) || (!tv_BPL_CONNECTION.getText().toString().trim().isEmpty()) ||
                (!tv_TOTAL_LABOUR.getText().toString().trim().isEmpty()));
    }

    /**
     * Collects each field's trimmed text under the Config key that UpdateWorklog reads back, so an
     * empty field becomes an empty string, never null.
     */
    private Map<String, String> getData() {
        Map<String, String> params = new HashMap<>();
        params.put(Config.KEY_POLE_ERECTION, tv_POLE_ERECTION.getText().toString().trim());
        params.put(Config.KEY_CONDUCTOR, tv_CONDUCTOR.getText().toString().trim());
        params.put(Config.KEY_3ABC, tv_3ABC.getText().toString().trim());
        params.put(Config.KEY_1ABC, tv_1ABC.getText().toString().trim());
        params.put(Config.KEY_TF_16KVA, tv_TF_16KVA.getText().toString().trim());
        params.put(Config.KEY_TF_25KVA, tv_TF_25KVA.getText().toString().trim());
        params.put(Config.KEY_TF_63KVA, tv_TF_63KVA.getText().toString().trim());
        params.put(Config.KEY_BPL_CONNECTION, tv_BPL_CONNECTION.getText().toString().trim());
        params.put(Config.KEY_TOTAL_LABOUR, tv_TOTAL_LABOUR.getText().toString().trim());
        return params;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onClick(View view) {
        // The click animation runs before any check, so it plays even when submission is refused.
        view.startAnimation(buttonClick);
        // Network is checked first; without it the field check is skipped and only the
        // connectivity message appears.
        if (Utils.isNetworkAvailable(getActivity())) {
            // All nine fields must be non-blank after trimming; the message asks for NA where no
            // work was done, so this path never sends a blank value.
            if (!tv_POLE_ERECTION.getText().toString().trim().isEmpty() && !tv_CONDUCTOR.getText().toString().trim().isEmpty() && !tv_3ABC.getText().toString().trim().isEmpty() &&
                    !tv_1ABC.getText().toString().trim().isEmpty() && !tv_TF_16KVA.getText().toString().trim().isEmpty()
                    && !tv_TF_25KVA.getText().toString().trim().isEmpty()
                    && !tv_TF_63KVA.getText().toString().trim().isEmpty() && !tv_BPL_CONNECTION.getText().toString().trim().isEmpty() &&
                    !tv_TOTAL_LABOUR.getText().toString().trim().isEmpty()) {
                submitDialog(getString(R.string.worklog_submit));
            } else {
                Utils.displayDialog(getActivity(), "Please insure all fields should have fill correctly.\n Fill NA if no task performed for specific section");
            }
        } else {
            Utils.displayDialog(getActivity(), getResources().getString(R.string.internet_notavailable));
        }
    }

    /**
     * The dialog cannot be dismissed by back press or an outside touch; only Yes starts the
     * upload, and No just closes it.
     */
    void submitDialog(String displayMsg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());
        alertDialogBuilder.setTitle("WorkLog Sheet");
        alertDialogBuilder
                .setMessage(displayMsg)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each Yes creates a new task, since an AsyncTask instance can be executed
                        // only once.
                        new AsyncWorklog().execute();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Called after a successful post so the form starts empty for the next entry.
     */
    private void setEmptyInfoPostUpload() {
        tv_POLE_ERECTION.setText("");
        tv_CONDUCTOR.setText("");
        tv_3ABC.setText("");
        tv_1ABC.setText("");
        tv_TF_16KVA.setText("");
        tv_TF_25KVA.setText("");
        tv_TF_63KVA.setText("");
        tv_BPL_CONNECTION.setText("");
        tv_TOTAL_LABOUR.setText("");
    }
    /**
     * Inner task that reads the form through the enclosing fragment and reports back on the UI
     * thread.
     */
    class AsyncWorklog extends AsyncTask<String, String, String> {
        /**
         * Built when the task is constructed, which happens on the UI thread inside the Yes
         * handler while the fragment is attached.
         */
        ProgressDialog pdLoading = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //this method will be running on UI thread
            pdLoading.setMessage("\tWorklog submitting...");
            pdLoading.setCancelable(false);
            pdLoading.show();

        }

        @Override
        protected String doInBackground(String... params) {
            //this method will be running on background thread so don't update UI from here
            String response = WebServiceConnector.getInstance().UpdateWorklog(getActivity(), getData());
            return response;

        }

        @Override
        protected void onPostExecute(String response) {
            // If the fragment was removed while the request ran, this returns before touching
            // getActivity, the views or the dialog.
            if (!isAdded()) {
                return;
            }
            pdLoading.dismiss();
            // The outcome is decided by substring match. The success marker clears the form, and
            // the retry marker means today's log already exists. Any other text, including
            // exception text from a failed call, shows nothing once the progress dialog closes.
            if (response.contains(Config.SUCCEED_CALL)) {
                setEmptyInfoPostUpload();
                Utils.displayDialog(getActivity(), getString(R.string.worklog_success));
            } else if (response.contains(Config.RETRY_WS_CALL)) {
                Utils.displayDialog(getActivity(), "You have already submitted worklogs sheet for Today's work.");
            }
        }
    }


}
