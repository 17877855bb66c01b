package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

class QuerySuccessListener implements c.c.b.a.f.d_2<com.google.android.gms.drive.l> {
    final SyncAndRestoreActivity activity;

    QuerySuccessListener(SyncAndRestoreActivity activity) {
        this.activity = activity;
    }

        @Override
        public void a(com.google.android.gms.drive.l data) {
        activity.driveFileList = data;
        int c = data.getCount();
            int i = 0;
            for (com.google.android.gms.drive.k m : data) {
                i++;
                Log.d("ChinaHiking", i+"/"+c+"  "+m.f()+"; "+m.a() + ", "+ m.e());
            }
            activity.startRestore();
        }

};
