package com.dormetro.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileOpen {

    /**
     * Opens the file in another app through the app's FileProvider, with the MIME type from its
     * extension (any type when unknown).
     */
    public static void openFile(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        String szMIME = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Comm.getFileExtension(file.getName()));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, szMIME == null ? "*/*" : szMIME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
