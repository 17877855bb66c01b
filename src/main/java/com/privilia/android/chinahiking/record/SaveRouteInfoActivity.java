package com.privilia.android.chinahiking.record;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RouteTypeAdapter;

/**
 * Activity that collects information about a route that we're about to save.
 */
public class SaveRouteInfoActivity extends Activity {  
  
  /** Route name editor.  */
  EditText routeNameEdit;
    
  /** Route description editor.  */
  EditText routeDescEdit;
    
  /** Caption or label for route type icon.  */
  TextView typeLabel;
  
  /** Remember this route's name, and use it as the default for next time?  */
  CheckBox autoSaveCheckBox;
  
  /** Spinner widget showing an icon representing routeIndex.   */
  private Spinner typeSpinner;

  /** Activity context. */
  Context context;  
  
  /** Route type index.  */
  int typeIndex;
    
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_save_route_name);
    Log.d("ChinaHiking", "SaveRouteName:onCreate---" );
    context = this;
    routeNameEdit = (EditText)findViewById(R.id.etRouteName);
    routeDescEdit = (EditText)findViewById(R.id.etRouteDesc);
    typeLabel = (TextView) findViewById(R.id.tvRouteType);
    String[] typeArray = getResources().getStringArray(R.array.route_type_arrays);
    
    //自定义列表视图选择框
    typeSpinner = (Spinner) findViewById(R.id.spRouteType);
    typeSpinner.setAdapter(new RouteTypeAdapter(this));
    typeSpinner.setOnItemSelectedListener(new RouteTypeSelectListener(this, typeArray));

    // See if we can guess at a likely route type,
    float averageSpeed = getIntent().getFloatExtra("com.privilia.android.chinahiking.intentExtraName_routeSpeed", 0.0f);
    Log.d("ChinaHiking", "averageSpeed=" + averageSpeed );
    // The guessed index is clamped to the type list, with 0 as the fallback.
    int routeIndex = HikingUtils.getRouteIndex(averageSpeed);
    if (routeIndex < 0 || routeIndex >= typeArray.length) {
      routeIndex = 0;
    }
    // The label is set from the same index so it matches the spinner's starting entry.
    typeSpinner.setSelection(routeIndex);
    typeLabel.setText(typeArray[routeIndex]);
    
    //取得录制的开始时间信息，作为路线名称提示
    long routeBeginTime = getIntent().getLongExtra("com.privilia.android.chinahiking.intentExtraName_routeBegin", 0);
    // A missing begin-time extra reads as 0, so no hint is set. The hint is not entered text, so
    // an untouched name field stays empty.
    if(routeBeginTime > 0L) {
      String yesterday = getString(R.string.yesterday);
      String defaultRouteName = getString(R.string.routeNameBeginFrom) + " " +
          HikingUtils.formatTimestampRelative(routeBeginTime,
              19, false, yesterday);
      routeNameEdit.setHint(defaultRouteName);
    }
    
    autoSaveCheckBox = (CheckBox)findViewById(R.id.cbxAutoSaveNextTime);
    findViewById(R.id.btnDiscard).setOnClickListener(new CancelClickListener(this));

    findViewById(R.id.btnBack).setOnClickListener(new ConfirmClickListener(this));

    findViewById(R.id.btnSave).setOnClickListener(new SaveRouteClickListener(this));
  }

  @Override
  public void onResume() {
    super.onResume();
    // The name field gets focus every time the activity comes back, not only on first start.
    routeNameEdit.requestFocus();
  }
}
