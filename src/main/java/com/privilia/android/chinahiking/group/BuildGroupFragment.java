/*
 * Lets the user create a hiking group. Tapping the confirm button checks the name, password and
 * nickname fields, builds a GroupBean and hands it to the activity's shared CloudClient with this
 * fragment's handler attached. The reply comes back as a message to BuildGroupHandler, which calls
 * handleResponse. On success the group is saved in the activity's TrackDatabase, and both this
 * list and the join tab's list are rebuilt. Each database access first checks that the activity's
 * store is open, since the activity opens it on resume and closes it on pause.
 */
package com.privilia.android.chinahiking.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.TravelMode;
import com.privilia.android.chinahiking.bean.GroupBean;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.google.android.material.textfield.TextInputEditText;
import com.obvarex.android.libcommonsv7.TextFilter;

import java.util.ArrayList;

public class BuildGroupFragment extends Fragment implements View.OnClickListener {

    /**
     * The nickname field is not cleared by clearFields, so the saved default nickname stays
     * visible after a successful build.
     */
    private TextInputEditText etGroupName,etGroupNo, etGroupPassword,etMyName;
    private ListView listView;

    /**
     * Last group sent for building; handleResponse adds the server's make time and id to this same
     * object before saving it, so a new confirm tap before the reply arrives changes which group
     * gets saved.
     */
    private GroupBean group;
    /**
     * Set in onCreateView from HikingUtils.getDeviceId; used as the owner of new groups, to pick
     * the listed groups and to derive the default password.
     */
    private String deviceId;
    private Intent shareIntent;
    private Context context;

    /**
     * Set in onCreate from getActivity(); every snackbar, the request sender, the connectivity
     * manager and the database are reached through it.
     */
    GroupActivity groupActivity;
    /**
     * This handler is set on the shared CloudClient before each upload, so that client delivers
     * build replies here.
     */
    private final Handler handler = new BuildGroupHandler(this);

    /**
     * Called by BuildGroupHandler for message 74; msg.obj must be a ResponseBean. errorCode 0 with
     * 1 record saves the group, errorCode 0 with 0 records or errorCode 10 with 0 or 1 reports an
     * existing group, and 10 with -1 reports failure. Any other error code reports an error, and
     * other record counts do nothing.
     */
    void handleResponse(Message msg) {
        ResponseBean responseBean = (ResponseBean) msg.obj;
        if (responseBean.getErrorCode() == 0) {
            // Allow for group tracks checking if group created succeed
            HikingUtils.setDefaultPrefBoolean(context,"pref_group_tracks_allowed",true);

            // The group-tracks flag above is set for every errorCode 0 reply, before recordsNumber
            // is checked, so a reply with 0 records also turns it on.
            switch (responseBean.getRecordsNumber()){
                case 0:
                    // Group already exists
                    groupActivity.showSnackbarResource(R.string.build_group_existed);
                    return;
                case 1:
                    // One group saved on the server: store it locally
                    TrackDatabase store = groupActivity.groupStore;
                    // If the store is closed, nothing is saved and no success message is shown,
                    // yet the form is still cleared and groupsChanged is still raised below.
                    if(store != null && store.isDatabaseOpen()){
                        group.setMakeTime(responseBean.getLatestTime());

                        try{
                            // The server returns the new group id as the message text, e.g. "42"
                            // gives sgid 42; any parse or save exception is only logged, and the
                            // snackbar and event after the try still run.
                            long sgid = Long.valueOf(responseBean.getMessage());
                            group.setSgid(sgid);
                            store.saveGroup(group);
                        }catch (Exception e){
                            Log.e("ChinaHiking","responseBean.getMessage() should be a LONG",e);
                        }

                        groupActivity.showSnackbarResource(R.string.build_group_success);
                        groupActivity.trackEvent("Group_create");
                    }
                    clearFields();
                    refreshGroupList();
                    // The join tab reference can be unset, e.g. after the activity is recreated.
                    if (groupActivity.joinFragment != null) {
                        groupActivity.joinFragment.refreshGroupList();
                    }
                    MyApplication.groupsChanged = true;
                    break;
                default:
                    return;
            }
        } else {
            if (responseBean.getErrorCode() == 10) {
                switch (responseBean.getRecordsNumber()){
                    case -1:
                        groupActivity.showSnackbarResource(R.string.build_group_fail);
                        break;
                    case 0:
                    case 1:
                        groupActivity.showSnackbarResource(R.string.build_group_existed);
                        break;
                    default:
                        return;
                }
            } else {
                // Any error code other than 0 and 10 lands here, with the server message only in
                // the log.
                Log.e("ChinaHiking", "Upload Error:" + responseBean.getMessage());
                groupActivity.showSnackbarResource(R.string.build_group_error);
            }
        }
    }

    /**
     * Turns each hex letter into a digit so the device ID slice becomes a numeric default
     * password. A-F and a-f map to 0-5 by subtracting the letter's code and adding the code of
     * '0', e.g. "9A3f" becomes "9035". Other characters are kept as they are.
     */
    private String mapHexToDigits(String str) {
        char c;
        int strLength = str.length();
        for(int i=0;i<strLength;i++){
            c = str.charAt(i);
            if( c >= 'A' && c <= 'F'){
                c = (char)((int)c - 65 + 48);
                //number from 0-5 need to be added 48
                str = str.replace(str.charAt(i),c);
            } else if( c >= 'a' && c <= 'f'){
                c = (char)((int)c - 97 + 48);
                str = str.replace(str.charAt(i),c);
            } else {
                continue;
            }

        }
        return str;
    }

    private void clearFields() {
        etGroupName.setText("");
        etGroupNo.setText("");
        etGroupPassword.setText("");
    }

    public static BuildGroupFragment newInstance() {
        BuildGroupFragment fragment = new BuildGroupFragment();
        return fragment;
    }

    /**
     * Builds a new adapter from the database each time, passing true to getGroups where the join
     * tab passes false; the null listener hides the leave icon on these rows. Needs onCreateView
     * to have run, since listView and context are set there. Called on resume, after a successful
     * build and by the join tab after a leave; with the store closed the list keeps its old
     * contents.
     */
    public void refreshGroupList(){
        TrackDatabase store = groupActivity.groupStore;
        if(store != null && store.isDatabaseOpen()){
            ArrayList<GroupBean> groups = groupActivity.groupStore.getGroups(deviceId,true);
            GroupListAdapter adapter = new GroupListAdapter(context, groups,null);
            listView.setAdapter(adapter);
        }
    }

    public BuildGroupFragment() {
        // Required empty public constructor
    }


    @Override
    public void onClick(View v) {
        // Only the confirm button is handled; the checks run in order and stop at the first
        // failure, so only one message shows.
        switch (v.getId()) {
            case R.id.btnConfirm:
                // The name and nickname are trimmed and passed through TextFilter; the group
                // number and password are only trimmed.
                String groupName = TextFilter.filter(etGroupName.getText().toString().trim());
                String groupNo = etGroupNo.getText().toString().trim();
                String password = etGroupPassword.getText().toString().trim();
                String myName = TextFilter.filter(etMyName.getText().toString().trim());
                if ("".equals(groupName)) {
                    groupActivity.showSnackbarResource(R.string.cannot_be_empty);
                    etGroupName.setFocusable(true);
                    return;
                } else if (password.length() < 4) {
                    groupActivity.showSnackbarResource(R.string.atleast_4_numbers);
                    etGroupPassword.setFocusable(true);
                    return;
                } else if ("".equals(myName)) {
                    groupActivity.showSnackbarResource(R.string.cannot_be_empty);
                    etMyName.setFocusable(true);
                } else {
                    // Record default nickname of my aid
                    HikingUtils.setDefaultPrefString(context,"pref_nickname_by_aid",myName);
                    // The nickname is saved as the default before the network check, so it is kept
                    // even when offline.
                    if(HikingUtils.isNetworkConnected(groupActivity.connectivityManager)){
                        group = new GroupBean(groupName, groupNo, password, myName,
                                deviceId, 0, 0,TravelMode.ALL.getValue());
                        // setHandler must come before the upload because the activity's single
                        // CloudClient is shared with the join tab, which sets its own handler.
                        groupActivity.groupRequestSender.setHandler(handler);
                        groupActivity.groupRequestSender.uploadGroupBuilding(group);
                    } else {
                        groupActivity.showSnackbarResource(R.string.connect_to_interent);
                    }
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment relies on being hosted by GroupActivity; the cast fails otherwise.
        groupActivity = (GroupActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_build_group,container, false);
        context = getActivity();
        // Get device ID
        this.deviceId = HikingUtils.getDeviceId(context);

        // Keeps the soft keyboard hidden; this changes the whole activity window, not only this
        // tab.
        groupActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        v.findViewById(R.id.btnConfirm).setOnClickListener(this);
        etGroupName = (TextInputEditText) v.findViewById(R.id.etGroupName);
        etGroupNo = (TextInputEditText) v.findViewById(R.id.etGroupNo);
        etGroupPassword = (TextInputEditText) v.findViewById(R.id.etGroupPassword);
        etMyName = (TextInputEditText) v.findViewById(R.id.etMyName);
        // The nickname is prefilled from the saved default, and the password from characters 9 to
        // 14 of the device ID passed through mapHexToDigits, so the ID needs at least 15
        // characters or substring throws.
        etMyName.setText(HikingUtils.getDefaultPrefString(context,"pref_nickname_by_aid",""));
        // Default password made of 6 characters of the device ID
        etGroupPassword.setText(mapHexToDigits(deviceId.substring(
                9,15)));

        listView = (ListView) v.findViewById(R.id.lvGroup);

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        String jsonStr = "{\"aid\":\"0123456789ABCDEF\",\"gnm\":\"test group\",\"gno\":\"10000000000\",\"mkt\":0,\"mnm\":\"Alex\",\"pwd\":\"000000\",\"sgid\":0}";
        GroupBean tempGroup = JSON.parseObject(jsonStr, GroupBean.class);
        Log.d("ChinaHiking","===GroupName:"+tempGroup.getGroupName());
        //和json对应好就行 bean里面有没有多的变量无所谓 json string里边有没有多的变量无所谓
        refreshGroupList();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Queued network-error and build-reply messages are dropped once the fragment stops, so
        // handleResponse does not run for them while it is stopped.
        handler.removeMessages(199);
        handler.removeMessages(74);
    }

}
