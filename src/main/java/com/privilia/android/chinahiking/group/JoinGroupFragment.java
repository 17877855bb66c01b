/*
 * Lets the user join an existing group by number and password, and leave joined groups. Confirming
 * sends a GroupBean through the activity's shared CloudClient with this fragment's JoinHandler
 * attached; the handler passes replies to handleResponse, which picks join or leave handling by
 * message code. A successful join fills in the group's id and name from the reply and saves it
 * locally. Leaving starts from a row's overflow icon through LeaveClickListener and a confirm
 * dialog, then posts to the leave URL and on success deletes the group locally. After a leave both
 * this list and the build tab's list are rebuilt.
 */
package com.privilia.android.chinahiking.group;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.privilia.android.chinahiking.CloudClient;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.TravelMode;
import com.privilia.android.chinahiking.bean.GroupBean;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.google.android.material.textfield.TextInputEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class JoinGroupFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView; LeaveClickListener also reads it to build its dialog.
     */
    Context context;
    /**
     * The same list given to the adapter in refreshGroupList, so LeaveClickListener can index it
     * with a row's position; null until the first refresh with an open store.
     */
    ArrayList<GroupBean> groups;
    private GroupActivity groupActivity;
    /**
     * Group from the last confirm tap; handleJoinResponse fills in its id and name before saving.
     */
    private GroupBean group;
    private TextInputEditText etGroupNo, etGroupPassword,etMyName;
    private ListView listView;

    private String deviceId;
    private Handler handler = new JoinHandler(this);
    /**
     * Holds the fragment weakly, so a reply that arrives after the fragment is collected is only
     * logged.
     */
    private static class JoinHandler extends Handler {
        private final WeakReference fragmentRef;

        public JoinHandler(JoinGroupFragment tabLibFragment) {
            this.fragmentRef = new WeakReference(tabLibFragment);
        }
        @Override
        public void handleMessage(Message msg) {
            JoinGroupFragment fragment = (JoinGroupFragment) fragmentRef.get();
            if (fragment != null) {
                fragment.handleResponse(msg);
            } else {
                Log.e("ChinaHiking", "JoinGroupFragment: WeakReference is GCed====");
            }
        }
    }

    /**
     * One listener for all rows; it reads the row position from the tapped icon's tag.
     */
    private View.OnClickListener overflowListener = new LeaveClickListener(this);

    /**
     * Join and leave replies arrive on the same handler, so only the message code tells them
     * apart; msg.obj must be a ResponseBean for 75 and 95.
     */
    private void handleResponse(Message msg) {
        switch (msg.what) {
            case 75: // response to joining a group
                handleJoinResponse(msg);
                break;
            case 95: // response to leaving a group
                handleLeaveResponse(msg);
                break;
            case 199: // network error
                GroupActivity activity = groupActivity;
                activity.showSnackbarResource(R.string.network_error);
                break;
            case 198: // response could not be parsed
                activity = groupActivity;
                activity.showSnackbarResource(R.string.error_parsing_response);
                break;
            default:
                Log.v("ChinaHiking","Unhandled message: " + msg.what);
                break;
        }
    }

    /**
     * Called from ConfirmLeaveListener with the group chosen in the dialog. The whole GroupBean is
     * posted as JSON with reply code 95, and the handler is set first because the client is shared
     * with the build tab.
     */
    void leaveGroup(GroupBean group) {
        if (HikingUtils.isNetworkConnected(groupActivity.connectivityManager)) {
            groupActivity.trackEvent("Action_leave_group");
            groupActivity.groupRequestSender.setHandler(handler);
            groupActivity.groupRequestSender.postJson(CloudClient.getLeaveGroupUrl(), group, 95);
        } else {
            groupActivity.showSnackbarResource(R.string.connect_to_interent);
        }
    }

    /**
     * msg must be the server's JSON for the group; only its sgid is used to delete the local data.
     * Nothing happens while the store is closed, a delete count of 0 or less is only logged, and a
     * JSON parse error shows a plain "JSONException" snackbar.
     */
    private void removeLocalGroup(String msg, int snackbarStrId){
        //删除该group在Local中的所有data
        TrackDatabase store = groupActivity.groupStore;
        if(store != null && store.isDatabaseOpen()){
            try{
                GroupBean tempGroup = JSON.parseObject(msg, GroupBean.class);
                // deleteGroup returns a count; e.g. 1 means the group was removed, and then both
                // lists are rebuilt and groupsChanged is raised.
                if (groupActivity.groupStore.deleteGroup(tempGroup.getSgid())>0){
                    Log.d("ChinaHiking","Succeed to delete local group.");
                    groupActivity.showSnackbarResource(snackbarStrId);
                    refreshGroupList();
                    // The build tab reference can be unset, e.g. after the activity is recreated.
                    if (groupActivity.buildFragment != null) {
                        groupActivity.buildFragment.refreshGroupList();
                    }
                    MyApplication.groupsChanged = true;
                } else {
                    Log.e("ChinaHiking","Error when delete local group.");
                }
            } catch (JSONException e){
                groupActivity.showSnackbarMessage("JSONException");
                Log.e("ChinaHiking","JSONException:"+msg,e);
            }
        }
    }

    /**
     * Only errorCode 0 is split by recordsNumber: 0 already joined, 1 joined, 10 no such group,
     * others ignored; any other error code shows the server message in a snackbar.
     */
    private void handleJoinResponse(Message msg) {
        ResponseBean responseBean = (ResponseBean) msg.obj;
        if (responseBean.getErrorCode() == 0) {
            // Allow for group tracks checking if group joined succeed
            HikingUtils.setDefaultPrefBoolean(context,"pref_group_tracks_allowed",true);
            // The group-tracks flag above is set for every errorCode 0 reply, including the
            // no-such-group case.
            switch (responseBean.getRecordsNumber()){
                // Case 0 has no break, so after the already-joined message it also runs the save
                // path of case 1, and the success message may follow.
                case 0:
                    groupActivity.showSnackbarResource(R.string.join_group_joined);
                    //加入过了
                case 1:
                    //加入成功
                    //本地存储
                    TrackDatabase store = groupActivity.groupStore;
                    if(store != null && store.isDatabaseOpen()){
                        try{
                            // The reply message is JSON for the joined group; its sgid and
                            // groupName are copied into the group built on confirm, which was sent
                            // with an empty name.
                            GroupBean tempGroup = JSON.parseObject(responseBean.getMessage(), GroupBean.class);
                            group.setSgid(tempGroup.getSgid());
                            group.setGroupName(tempGroup.getGroupName());
                            // A result above 0 counts as saved; otherwise it is only logged, yet
                            // the fields are still cleared and the list refreshed.
                            long result = groupActivity.groupStore.saveGroupJoining(group);
                            if(result > 0){
                                groupActivity.showSnackbarResource(R.string.join_group_success);
                                groupActivity.trackEvent("Group_join");
                                MyApplication.groupsChanged = true;
                            } else {
                                Log.d("ChinaHiking","=====result:" + result);
                            }
                            clearFields();
                            refreshGroupList();
                        } catch (JSONException e){
                            groupActivity.showSnackbarMessage("JSONException");
                            Log.e("ChinaHiking","JSONException:"+responseBean.getMessage(),e);
                        }
                    }
                    break;
                case 10:
                    //群号不存在
                    groupActivity.showSnackbarResource(R.string.join_no_group);
                    break;
                default:
                    break;
            }
        } else {
            Log.e("ChinaHiking","Joining Group Error:" + responseBean.getMessage());
            groupActivity.showSnackbarMessage("Joining Group Error:" + responseBean.getMessage());
        }
    }

    /**
     * For errorCode 0: -5 means the leave failed; -10 and 1 remove the group locally with the
     * member-left message; 2 also removes it through removeLocalGroup but with the group-removed
     * message. Other counts are ignored.
     */
    private void handleLeaveResponse(Message msg) {
        ResponseBean responseBean = (ResponseBean) msg.obj;
        if (responseBean.getErrorCode() == 0) {
            switch (responseBean.getRecordsNumber()){
                case -5:
                    groupActivity.showSnackbarResource(R.string.leaveResult_FAILED_LEAVE_MEMBER);
                    return;
                case -10:
                case 1:
                    //Leaving group successfully
                    removeLocalGroup(responseBean.getMessage(),
                            R.string.leaveResult_SUCCESS_LEAVE_MEMBER);
                    return;
                case 2:
                    //Leaving group successfully
                    //删除该group在Local中的所有data
                    removeLocalGroup(responseBean.getMessage(),
                            R.string.leaveResult_SUCCESS_LEAVE_MEMBER_REMOVE_GROUP);
                    return;
                default:
                    return;
            }
        } else {
            Log.e("ChinaHiking","Leave Group Error:" + responseBean.getMessage());
            groupActivity.showSnackbarMessage("Leave Group Error:" + responseBean.getMessage());
        }
    }

    /**
     * Clears number and password but keeps the nickname.
     */
    private void clearFields() {
        etGroupNo.setText("");
        etGroupPassword.setText("");
    }

    public static JoinGroupFragment newInstance() {
        JoinGroupFragment fragment = new JoinGroupFragment();
        return fragment;
    }

    /**
     * Reads this device's groups with getGroups(deviceId, false) and gives the adapter the
     * overflow listener, so each row can start a leave. Needs onCreateView to have run, since
     * listView and context come from there; does nothing while the store is closed.
     */
    protected void refreshGroupList(){
        TrackDatabase store = groupActivity.groupStore;
        if(store != null && store.isDatabaseOpen()){
            groups = groupActivity.groupStore.getGroups(deviceId, false);
            listView.setAdapter(new GroupListAdapter(context,groups,overflowListener));
        }
    }

    public JoinGroupFragment() {
        // Required empty public constructor
    }


    @Override
    public void onClick(View v) {
        // Checks run in order and stop at the first empty field; unlike the build tab, the
        // password has no minimum length and the nickname is not passed through TextFilter.
        switch (v.getId()) {
            case R.id.btnConfirm:
                String groupNo = etGroupNo.getText().toString().trim();
                String password = etGroupPassword.getText().toString().trim();
                String myName = etMyName.getText().toString().trim();
                if ("".equals(groupNo)) {
                    groupActivity.showSnackbarResource(R.string.cannot_be_empty);
                    etGroupNo.setFocusable(true);
                    return;
                } else if ("".equals(password)) {
                    groupActivity.showSnackbarResource(R.string.cannot_be_empty);
                    etGroupPassword.setFocusable(true);
                    return;
                } else if ("".equals(myName)) {
                    groupActivity.showSnackbarResource(R.string.cannot_be_empty);
                    etMyName.setFocusable(true);
                } else {
                    // Record default nickname of my aid
                    HikingUtils.setDefaultPrefString(context,"pref_nickname_by_aid",myName);
                    if(HikingUtils.isNetworkConnected(groupActivity.connectivityManager)){
                        // The group name is sent empty; the server's reply supplies it in
                        // handleJoinResponse.
                        group = new GroupBean("", groupNo, password, myName,
                                deviceId, 0, 0, TravelMode.ALL.getValue());
                        // The handler must be set before the upload because the CloudClient is
                        // shared with the build tab.
                        groupActivity.groupRequestSender.setHandler(handler);
                        groupActivity.groupRequestSender.uploadGroupJoining(group);
                    } else {
                        groupActivity.showSnackbarResource(R.string.connect_to_interent);
                    }
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupActivity = (GroupActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_join_group,container, false);
        context = getActivity();
        // Get device ID
        this.deviceId = HikingUtils.getDeviceId(context);

        v.findViewById(R.id.btnConfirm).setOnClickListener(this);
        etGroupNo = (TextInputEditText) v.findViewById(R.id.etGroupNo);
        etGroupPassword = (TextInputEditText) v.findViewById(R.id.etGroupPassword);
        etMyName = (TextInputEditText) v.findViewById(R.id.etMyName);
        // Prefilled from the same preference the build tab writes, so both tabs share one
        // nickname.
        etMyName.setText(HikingUtils.getDefaultPrefString(context,"pref_nickname_by_aid",""));

        listView = (ListView) v.findViewById(R.id.lvGroup);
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
        Log.d("ChinaHiking","JoinGroupFragment-----");
        // Rebuilt on every resume so changes made while the tab was away show up.
        refreshGroupList();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Queued network-error and join-reply messages are dropped once the fragment stops.
        handler.removeMessages(199);
        handler.removeMessages(75);
    }

}
