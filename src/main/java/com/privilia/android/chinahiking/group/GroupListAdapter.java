/*
 * Turns a list of GroupBean into group_list_row rows showing name, number, password and creation
 * time, reusing inflated rows through a ViewHolder kept in the row's tag. The optional overflow
 * listener decides whether each row's icon is hidden or wired to the leave flow, with the row
 * position as the icon's tag.
 */
package com.privilia.android.chinahiking.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.bean.GroupBean;

import java.sql.Timestamp;
import java.util.ArrayList;

public class GroupListAdapter extends BaseAdapter{
    private Context context;
    private ArrayList<GroupBean> groups;
    private LayoutInflater inflater;

    /**
     * Only a scratch slot for the row being bound; it holds the last bound group, not a selection.
     */
    private GroupBean currentGroup;

    private View.OnClickListener overflowListener;

    class ViewHolder {
        public TextView groupName,makeTime, groupNo,password;
        public ImageView overflow;
    }

    public GroupListAdapter(Context context, ArrayList<GroupBean> groups, View.OnClickListener overflowListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.overflowListener = overflowListener;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        if (convertView == null) {
            // Holder pattern for speed of inflating view into list
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.group_list_row,null);
            holder.groupName = (TextView) convertView.findViewById(R.id.tvGroupName);
            holder.makeTime = (TextView) convertView.findViewById(R.id.tvMakeTime);
            holder.groupNo = (TextView) convertView.findViewById(R.id.tvGroupNo);
            holder.password = (TextView) convertView.findViewById(R.id.tvPwd);
            holder.overflow = (ImageView)convertView.findViewById(R.id.ivOverflow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Setting all values in listview
        currentGroup = groups.get(position);
        holder.groupName.setText(currentGroup.getGroupName());
        holder.groupNo.setText(currentGroup.getGroupNo());
        holder.password.setText(currentGroup.getPassword());
        // makeTime is treated as epoch milliseconds by java.sql.Timestamp, whose text has the form
        // "yyyy-mm-dd hh:mm:ss.f"; keeping the first 19 characters drops the fractional seconds.
        holder.makeTime.setText(new Timestamp(currentGroup.getMakeTime()).toString().substring(0,19));

        // With no listener the icon is hidden, as on the build tab; otherwise the position tag
        // lets LeaveClickListener find the group in the same list.
        if(overflowListener == null){
            holder.overflow.setVisibility(View.GONE);
        } else {
            holder.overflow.setOnClickListener(overflowListener);
            holder.overflow.setTag(position);
        }

        return convertView;
    }
}
