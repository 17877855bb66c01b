package com.privilia.android.chinahiking;

/** Posts the server's reply to the start/stop live broadcast request as message 98, like JsonResponseCallback. */
class BroadcastCallback extends JsonResponseCallback {

    BroadcastCallback(CloudClient uploader) {
        super(uploader, "start/stop live broadcast", 98);
    }
}
