package com.midefen.apps.xvf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import java.io.File;

public final class Share {
    private Share() {
    }

    /**
     * Offers the file to the apps that take a send intent, through a content URI they can read.
     */
    public static void sharefile(Activity activity, String pkg, String path) {
        File file = new File(path);
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(type != null ? type : "*/*");
        send.putExtra(Intent.EXTRA_STREAM, new SearchOut().getUriFromFile(activity, pkg, file));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(send);
    }
}
