/*
 * Binds a list of ReviewBean items to review_list_row views, showing nickname, a relative creation
 * time and the review text. Rows are recycled through a ViewHolder stored as the view's tag. Each
 * row is therefore inflated once, and on reuse only its texts and the nickname visibility are
 * reset.
 */
package com.privilia.android.chinahiking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privilia.android.chinahiking.bean.ReviewBean;

import java.util.List;

public class ReviewListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ReviewBean> reviews;
    /**
     * Loaded once in the constructor and passed to the relative time formatter for every row.
     */
    private String yesterdayText;

    public ReviewListAdapter(Context context, List<ReviewBean> reviews) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.reviews = reviews;
        this.yesterdayText = this.context.getString(R.string.yesterday);
    }

    @Override
    public int getCount() {
        return this.reviews.size();
    }

    @Override
    public Object getItem(int i) {
        return this.reviews.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids stay stable only while the list is unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.review_list_row, null);
            holder.nickname = (TextView)view.findViewById(R.id.tvNickname);
            holder.makeTime = (TextView)view.findViewById(R.id.tvMaketime);
            holder.review = (TextView)view.findViewById(R.id.tvReview);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        ReviewBean item = reviews.get(i);
        holder.nickname.setText(item.getMyName());
        String dateText = HikingUtils.formatTimestampRelative(item.getMakeTime(), 16, true, this.yesterdayText);
        holder.makeTime.setText(dateText);
        holder.review.setText(item.getReview());

        // Null or empty names hide the nickname view. Visibility is set both ways because a
        // recycled row may have been hidden for an earlier item.
        if (item.getMyName() == null || "".equals(item.getMyName())) {
            holder.nickname.setVisibility(View.GONE);
        } else {
            holder.nickname.setVisibility(View.VISIBLE);
            holder.nickname.setText(item.getMyName());
        }

        return view;
    }

    class ViewHolder {
        public TextView nickname;
        public TextView makeTime;
        public TextView review;
    }

}
