package com.privilia.android.chinahiking;

/** Posts the server's reply to the live position upload request as message 96, like JsonResponseCallback. */
class LiveBroadcastCallback extends JsonResponseCallback {

    LiveBroadcastCallback(CloudClient uploader) {
        super(uploader, "live position upload", 96);
    }
}
