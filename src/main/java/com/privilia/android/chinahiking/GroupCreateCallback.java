package com.privilia.android.chinahiking;

/** Posts the server's reply to the building a group request as message 74, like JsonResponseCallback. */
class GroupCreateCallback extends JsonResponseCallback {

    GroupCreateCallback(CloudClient uploader) {
        super(uploader, "building a group", 74);
    }
}
