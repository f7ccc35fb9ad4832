/*
 * Decodes a base64 image data URL and writes it into the public Downloads folder, then shows a
 * toast and a notification that opens the saved file. On Android Q and later it inserts a
 * MediaStore Downloads entry, writes through the content resolver, and finds the stored file's
 * path with getPath. On earlier versions it writes directly into the Downloads directory. If
 * storage permission is not yet granted, the arguments are kept in static fields so
 * reConvertBase64StringToFileAndStore can replay the save after the permission result. Any attempt
 * made while permission is held clears them.
 */
package com.belmevex.vn.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.belmevex.vn.MainActivity;
import com.belmevex.vn.R;
import com.belmevex.vn.data.global.GlobalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Arguments of a save that was deferred because storage permission was missing. They are set
     * together and cleared together, and reConvertBase64StringToFileAndStore only replays when all
     * three are non-null.
     */
    private static String cacheBase64DataIfNotGranted = null, cacheFileNameIfNotGranted = null, cacheImageTypeIfNotGranted = null;
    /**
     * Uses the app's file_download string as the toast and notification title.
     */
    public static void convertBase64StringToFileAndStore(Activity activity, String base64Data, String fileName, String imageType) throws IOException {
        String fileDown = activity.getString(R.string.file_download);
        convertBase64StringToFileAndStore(activity, base64Data, fileName, imageType, fileDown);
    }
    public static void convertBase64StringToFileAndStore(Activity activity, String base64Data, String fileName, String imageType, String fileDown) throws IOException {
        byte[] fileByte;
        OutputStream outputStream;
        File file;
        // requestPermissionStorage returns true when write access is already held. Otherwise it
        // starts the system request and returns false, which sends control to the caching branch
        // below.
        if (PermissionUtils.requestPermissionStorage(activity)) {
            // Strips the data-URL prefix built from imageType before decoding. With imageType
            // "png", only the text after "data:image/png;base64," is decoded. replaceFirst treats
            // the prefix as a regular expression and removes only its first match. A string
            // without that exact prefix is passed to the decoder unchanged.
            fileByte = Base64.decode(base64Data.replaceFirst("data:image/" + imageType + ";base64,", ""), Base64.DEFAULT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                // A relative path of "Download" places the new entry in the shared Downloads
                // collection.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download");

                ContentResolver resolver = activity.getContentResolver();
                // insert returns the content Uri of the new row, and the bytes are written to it
                // through openOutputStream.
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                outputStream = resolver.openOutputStream(uri);
                try {
                    outputStream.write(fileByte);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }

                // Rebuilds a File from the MediaStore DATA column, so the exists check and the
                // FileProvider share below work on a real path, as in the pre-Q branch.
                file = new File(FileUtils.getPath(uri, activity));
            } else {
                // Pre-Q path: builds the target file in the public Downloads directory. The false
                // flag truncates an existing file of the same name instead of appending to it.
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + fileName;
                file = new File(filePath);
                outputStream = new FileOutputStream(file, false);
                try {
                    outputStream.write(fileByte);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            }

            // Success is judged by the file existing on disk. Only then is the notification built,
            // with imageType used as the extension for the MIME lookup.
            if (file.exists()) {
                Toast.makeText(activity, fileDown + " " + fileName + "!", Toast.LENGTH_SHORT).show();

                sendNotification(activity, fileDown, fileName, imageType, file);
            } else {
                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
            }

            // Clearing the cache after an attempt made with permission held stops a later
            // reConvert call from repeating this save.
            cacheBase64DataIfNotGranted = null;
            cacheFileNameIfNotGranted = null;
            cacheImageTypeIfNotGranted = null;
        } else {
            // Nothing is written here. The arguments wait for reConvertBase64StringToFileAndStore.
            // fileDown is not kept, so the replay uses the default file_download title.
            cacheBase64DataIfNotGranted = base64Data;
            cacheFileNameIfNotGranted = fileName;
            cacheImageTypeIfNotGranted = imageType;
        }
    }
    /**
     * Posts a notification about the saved file. The file is exposed through the FileProvider
     * authority of the package name plus ".provider", with a read grant. Its MIME type comes from
     * the extension, so "png" maps to image/png.
     */
    private static void sendNotification(Activity activity,
                                         String title,
                                         String body,
                                         String extension,
                                         File file) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        Uri fileUri = FileProvider.getUriForFile(
                activity,
                activity.getApplicationContext().getPackageName() + ".provider",
                file);
        intent.setDataAndType(fileUri,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1, so a tap
        // opens the most recently saved file.
        PendingIntent pIntent = PendingIntent.getActivity(activity, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Oreo on, a notification needs a channel. The channel is created before notify, and
        // creating it again with the same id on later saves is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ConvertBase64ToFileAndStore", "name", NotificationManager.IMPORTANCE_LOW);
            Notification notification = new Notification.Builder(activity, "ConvertBase64ToFileAndStore")
                    .setContentText(body)
                    .setContentTitle(title)
                    .setContentIntent(pIntent)
                    .setChannelId("ConvertBase64ToFileAndStore")
                    .setSmallIcon(GlobalData.getId(GlobalData.picType.smalldog))
                    .build();
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                // Notification id 1 is fixed, so each save replaces the previous notification.
                notificationManager.notify(1, notification);
            }
        } else {
            // Below Oreo, no content intent is attached, and the notification is cancelled one
            // second after it is shown. new Handler() binds to the calling thread's Looper, so
            // this must run on a thread that has one, such as the main thread.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "ConvertBase64ToFileAndStore")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(GlobalData.getId(GlobalData.picType.smalldog))
                    .setContentTitle(title)
                    .setContentText(body);
            if(notificationManager != null) {
                notificationManager.notify(1, builder.build());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notificationManager.cancel(1);
                    }
                }, 1000);
            }
        }
    }
    /**
     * Replays a save that was deferred for permission; it is meant to be called once the storage
     * grant result arrives. An IOException becomes an error toast instead of being thrown. If
     * permission is still missing, the same arguments are simply cached again.
     */
    public static void reConvertBase64StringToFileAndStore(MainActivity activity) {
        try {
            if (cacheBase64DataIfNotGranted != null && cacheFileNameIfNotGranted != null && cacheImageTypeIfNotGranted != null) {
                convertBase64StringToFileAndStore(activity, cacheBase64DataIfNotGranted, cacheFileNameIfNotGranted, cacheImageTypeIfNotGranted);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error store file!", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Reads a MediaStore Uri's filesystem path from its DATA column. It returns null when the
     * query gives no cursor.
     */
    private static String getPath(Uri uri, Activity activity) {
        String filePath;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor == null) return null;
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        filePath = cursor.getString(columnIndex);
        cursor.close();
        return filePath;
    }
}
