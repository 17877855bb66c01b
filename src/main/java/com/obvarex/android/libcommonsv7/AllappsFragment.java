/*
 * Shows a list of app entries. Each entry is an included layout with an icon, a name, four intro
 * lines, a collapsible llMain description and a download link. onCreateView looks up the entries
 * and their descriptions and registers this fragment to toggle a description when its entry is
 * tapped. It then fills the entries through bindAppItems and hides some of them by locale. The
 * simplifiedChinese flag and the shared ACTION_VIEW intent are package-visible: each per-app
 * download listener reads the flag, writes a link into the intent and starts it through this
 * fragment.
 */
package com.obvarex.android.libcommonsv7;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privilia.android.chinahiking.R;

import java.util.Locale;

public class AllappsFragment extends Fragment implements View.OnClickListener {
    /**
     * Keys read from the optional arguments bundle in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set from the arguments bundle when one is present, otherwise left null.
     */
    private String argument1;
    private String argument2;

    /**
     * Root of the inflated fragment_allapps layout; every entry is looked up inside it.
     */
    private View mView;

    /**
     * Set in onCreateView from the current locale. This method uses it to hide entries, and each
     * download listener reads it when tapped to choose between a direct APK link and a store page.
     */
    boolean simplifiedChinese;
    /**
     * Entry containers; onClick compares their ids to find which description to toggle.
     */
    private View chinaHikingView;
    private View familyTrackerView;
    private View passwordSaferView;
    private View drivingRecorderView;
    private View gpsTrackerView;
    private View myTrackView;
    private View wqbView;

    /**
     * Description panels. Every entry uses the same child id llMain, so each panel is found
     * through its own entry view rather than through mView.
     */
    private View chinaHikingContent;
    private View familyTrackerContent;
    private View passwordSaferContent;
    private View drivingRecorderContent;
    private View gpsTrackerContent;
    private View myTrackContent;
    private View wqbContent;

    /**
     * One intent shared by all download listeners. Each listener overwrites its data just before
     * starting it, so no link carries over from an earlier tap.
     */
    Intent intent;

    public AllappsFragment() {
        // Required empty public constructor
    }

    /**
     * Runs before onCreateView, so the shared intent exists before any download listener is
     * attached or tapped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both argument fields stay null and nothing else changes.
        if (getArguments() != null) {
            argument1 = getArguments().getString(ARG_PARAM1);
            argument2 = getArguments().getString(ARG_PARAM2);
        }
        intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
    }

    /**
     * Order matters here. Entries must be found before their llMain panels and before bindAppItems
     * reads them. The locale flag must be set before the hide-by-locale block at the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView=inflater.inflate(R.layout.fragment_allapps, container, false);

        // findViewById returns null for an id it cannot find, and the lookups below dereference
        // these results, so each include id must exist in fragment_allapps.
        chinaHikingView=mView.findViewById(R.id.incChinaHiking);
        familyTrackerView=mView.findViewById(R.id.incFamilyTracker);
        passwordSaferView=mView.findViewById(R.id.incPasswordSafer);
        drivingRecorderView=mView.findViewById(R.id.incDrivingRecorder);
        gpsTrackerView=mView.findViewById(R.id.incGpsTracker);
        myTrackView=mView.findViewById(R.id.incMyTrack);
        wqbView=mView.findViewById(R.id.incWqb);

        //每个应用条目中可展开的描述内容
        chinaHikingContent = chinaHikingView.findViewById(R.id.llMain);
        familyTrackerContent = familyTrackerView.findViewById(R.id.llMain);
        passwordSaferContent = passwordSaferView.findViewById(R.id.llMain);
        drivingRecorderContent = drivingRecorderView.findViewById(R.id.llMain);
        gpsTrackerContent = gpsTrackerView.findViewById(R.id.llMain);
        myTrackContent = myTrackView.findViewById(R.id.llMain);
        wqbContent = wqbView.findViewById(R.id.llMain);

        //给每个应用条目绑定点击事件，用于展开或收起描述内容
        chinaHikingView.setOnClickListener(this);
        familyTrackerView.setOnClickListener(this);
        passwordSaferView.setOnClickListener(this);
        drivingRecorderView.setOnClickListener(this);
        gpsTrackerView.setOnClickListener(this);
        myTrackView.setOnClickListener(this);
        wqbView.setOnClickListener(this);

        //是否简体中文设置：localeStr的值为zh_CN时为简体中文
        String localeStr=getResources().getConfiguration().locale.toString();
        // Locale.SIMPLIFIED_CHINESE prints as zh_CN. contains rather than equals also accepts a
        // locale string with a suffix, such as a script tag after zh_CN. For example, zh_CN gives
        // true, while zh_TW and en_US give false.
        simplifiedChinese=localeStr.contains(Locale.SIMPLIFIED_CHINESE.toString());
        Log.d("PasswordSafer","isSimplifiedChinese="+simplifiedChinese+",locale:"+getResources().getConfiguration().locale);
        // Fills every entry, including the ones hidden just below, so the locale block changes
        // only visibility, not content or listeners.
        bindAppItems();

        // Simplified Chinese hides only the MyTrack entry; any other locale hides ChinaHiking and
        // DrivingRecorder instead.
        if(simplifiedChinese) {
            myTrackView.setVisibility(View.GONE);
        } else {
            chinaHikingView.setVisibility(View.GONE);
            drivingRecorderView.setVisibility(View.GONE);
        }
        // The wqb entry is hidden in both branches, even though bindAppItems has already filled it
        // and given it a download listener.
        wqbView.setVisibility(View.GONE);
        return mView;
    }

    /**
     * Fills each entry with its icon, name and four intro strings, then attaches a per-app
     * download listener to its tvDownload child. All entries share the same child ids, so every
     * lookup goes through that entry's own view. The local variables are reused from one entry to
     * the next.
     */
    private void bindAppItems() {
        ImageView ivApp = (ImageView) chinaHikingView.findViewById(R.id.ivApp);
        // The icon is set as the ImageView's background, not its image source.
        ivApp.setBackgroundResource(R.drawable.china_hiking);
        TextView tvAppname=(TextView)chinaHikingView.findViewById(R.id.tvAppName);
        tvAppname.setText(R.string.chinaHiking);
        TextView tvIntro0 = (TextView)chinaHikingView.findViewById(R.id.tvIntro0);
        tvIntro0.setText(R.string.chinaHiking_intro0);
        TextView tvIntro1 = (TextView)chinaHikingView.findViewById(R.id.tvIntro1);
        tvIntro1.setText(R.string.chinaHiking_intro1);
        TextView tvIntro2 = (TextView)chinaHikingView.findViewById(R.id.tvIntro2);
        tvIntro2.setText(R.string.chinaHiking_intro2);
        TextView tvIntro3 = (TextView)chinaHikingView.findViewById(R.id.tvIntro3);
        tvIntro3.setText(R.string.chinaHiking_intro3);

        ivApp = (ImageView) familyTrackerView.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.family_tracker);
        tvAppname=(TextView)familyTrackerView.findViewById(R.id.tvAppName);
        tvAppname.setText(R.string.familyTracker);
        tvIntro0 = (TextView)familyTrackerView.findViewById(R.id.tvIntro0);
        tvIntro0.setText(R.string.familyTracker_intro0);
        tvIntro1 = (TextView)familyTrackerView.findViewById(R.id.tvIntro1);
        tvIntro1.setText(R.string.familyTracker_intro1);
        tvIntro2 = (TextView)familyTrackerView.findViewById(R.id.tvIntro2);
        tvIntro2.setText(R.string.familyTracker_intro2);
        tvIntro3 = (TextView)familyTrackerView.findViewById(R.id.tvIntro3);
        tvIntro3.setText(R.string.familyTracker_intro3);

        ivApp = (ImageView) drivingRecorderView.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.driving_recorder);
        tvAppname=(TextView)drivingRecorderView.findViewById(R.id.tvAppName);
        tvAppname.setText(R.string.drivingRecorder);
        tvIntro0 = (TextView)drivingRecorderView.findViewById(R.id.tvIntro0);
        tvIntro0.setText(R.string.drivingRecorder_intro0);
        tvIntro1 = (TextView)drivingRecorderView.findViewById(R.id.tvIntro1);
        tvIntro1.setText(R.string.drivingRecorder_intro1);
        tvIntro2 = (TextView)drivingRecorderView.findViewById(R.id.tvIntro2);
        tvIntro2.setText(R.string.drivingRecorder_intro2);
        tvIntro3 = (TextView)drivingRecorderView.findViewById(R.id.tvIntro3);
        tvIntro3.setText(R.string.drivingRecorder_intro3);

        ivApp = (ImageView) passwordSaferView.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.password_safer);
        tvAppname=(TextView)passwordSaferView.findViewById(R.id.tvAppName);
        tvAppname.setText(R.string.passwordSafer);
        tvIntro0 = (TextView)passwordSaferView.findViewById(R.id.tvIntro0);
        tvIntro0.setText(R.string.passwordSafer_intro0);
        tvIntro1 = (TextView)passwordSaferView.findViewById(R.id.tvIntro1);
        tvIntro1.setText(R.string.passwordSafer_intro1);
        tvIntro2 = (TextView)passwordSaferView.findViewById(R.id.tvIntro2);
        tvIntro2.setText(R.string.passwordSafer_intro2);
        tvIntro3 = (TextView)passwordSaferView.findViewById(R.id.tvIntro3);
        tvIntro3.setText(R.string.passwordSafer_intro3);

        ivApp = (ImageView) gpsTrackerView.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.gps_tracker);
        tvAppname=(TextView)gpsTrackerView.findViewById(R.id.tvAppName);
        tvAppname.setText(R.string.gpsTracker);
        tvIntro0 = (TextView)gpsTrackerView.findViewById(R.id.tvIntro0);
        tvIntro0.setText(R.string.gpsTracker_intro0);
        tvIntro1 = (TextView)gpsTrackerView.findViewById(R.id.tvIntro1);
        tvIntro1.setText(R.string.gpsTracker_intro1);
        tvIntro2 = (TextView)gpsTrackerView.findViewById(R.id.tvIntro2);
        tvIntro2.setText(R.string.gpsTracker_intro2);
        tvIntro3 = (TextView)gpsTrackerView.findViewById(R.id.tvIntro3);
        tvIntro3.setText(R.string.gpsTracker_intro3);

        ivApp = (ImageView) myTrackView.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.my_tracks);
        tvAppname=(TextView)myTrackView.findViewById(R.id.tvAppName);
        tvAppname.setText(R.string.myTrack);
        tvIntro0 = (TextView)myTrackView.findViewById(R.id.tvIntro0);
        tvIntro0.setText(R.string.myTrack_intro0);
        tvIntro1 = (TextView)myTrackView.findViewById(R.id.tvIntro1);
        tvIntro1.setText(R.string.myTrack_intro1);
        tvIntro2 = (TextView)myTrackView.findViewById(R.id.tvIntro2);
        tvIntro2.setText(R.string.myTrack_intro2);
        tvIntro3 = (TextView)myTrackView.findViewById(R.id.tvIntro3);
        tvIntro3.setText(R.string.myTrack_intro3);

        ivApp = (ImageView) wqbView.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.wqb);
        tvAppname=(TextView)wqbView.findViewById(R.id.tvAppName);
        tvAppname.setText(R.string.wqb);
        tvIntro0 = (TextView)wqbView.findViewById(R.id.tvIntro0);
        tvIntro0.setText(R.string.wqb_intro0);
        tvIntro1 = (TextView)wqbView.findViewById(R.id.tvIntro1);
        tvIntro1.setText(R.string.wqb_intro1);
        tvIntro2 = (TextView)wqbView.findViewById(R.id.tvIntro2);
        tvIntro2.setText(R.string.wqb_intro2);
        tvIntro3 = (TextView)wqbView.findViewById(R.id.tvIntro3);
        tvIntro3.setText(R.string.wqb_intro3);

        // Each listener keeps this fragment and reads simplifiedChinese and intent when tapped,
        // not when attached. The flag's value at tap time therefore decides the link.
        View tvDownload = chinaHikingView.findViewById(R.id.tvDownload);
        tvDownload.setOnClickListener(new ChinaHikingClickListener(this));

        tvDownload = familyTrackerView.findViewById(R.id.tvDownload);
        tvDownload.setOnClickListener(new FamilyTrackerClickListener(this));

        tvDownload = passwordSaferView.findViewById(R.id.tvDownload);
        tvDownload.setOnClickListener(new PasswordSaferClickListener(this));

        tvDownload = drivingRecorderView.findViewById(R.id.tvDownload);
        tvDownload.setOnClickListener(new DrivingRecorderClickListener(this));

        tvDownload = gpsTrackerView.findViewById(R.id.tvDownload);
        tvDownload.setOnClickListener(new GpsTrackerClickListener(this));

        tvDownload = wqbView.findViewById(R.id.tvDownload);
        tvDownload.setOnClickListener(new WqbClickListener(this));

        tvDownload = myTrackView.findViewById(R.id.tvDownload);
        tvDownload.setOnClickListener(new MyTrackClickListener(this));
    }

    /**
     * Handles taps on whole entries. The entry's id selects its description panel, which flips
     * between VISIBLE and GONE. An id that matches no entry changes nothing. Download links have
     * their own listeners and do not reach this method.
     */
    @Override
    public void onClick(View v) {
        //根据不同的应用对描述内容进行显示
        if(v.getId()==R.id.incChinaHiking){
            // For example, a panel that is GONE, or INVISIBLE, becomes VISIBLE, and a VISIBLE
            // panel becomes GONE.
            chinaHikingContent.setVisibility(chinaHikingContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }else if(v.getId()==R.id.incFamilyTracker){
            familyTrackerContent.setVisibility(familyTrackerContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }else if(v.getId()==R.id.incDrivingRecorder){
            drivingRecorderContent.setVisibility(drivingRecorderContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }else if(v.getId()==R.id.incPasswordSafer){
            passwordSaferContent.setVisibility(passwordSaferContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }else if(v.getId()==R.id.incGpsTracker){
            gpsTrackerContent.setVisibility(gpsTrackerContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }else if(v.getId()==R.id.incMyTrack){
            myTrackContent.setVisibility(myTrackContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }else if(v.getId()==R.id.incWqb){
            wqbContent.setVisibility(wqbContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }
}
