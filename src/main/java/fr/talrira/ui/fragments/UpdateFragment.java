/*
 * Offers an update in a dialog that states the total size of the data and map files. The arguments
 * carry the sizes in SIZES and MAP_SIZES and the addresses in URLS and MAP_URLS. Downloading runs
 * both lists on a background pool, offline files first, writing each one to a .part file and then
 * renaming it. Subclasses can change the message through getMessage and react to cancel through
 * refused.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Formatter;

import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.ui.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Offers newer offline data: the size to download; downloading fetches each source's offline
 * package and the maps into the app's files.
 */
public class UpdateFragment extends DialogFragment {
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      final Bundle args = getArguments();
      // Sums the sizes over both arrays. For example, {1000, 2000} and {500} give 3500 bytes,
      // shown in short form.
      long size = 0;
      for (long s : args.getLongArray("SIZES")) {
         size += s;
      }
      for (long s : args.getLongArray("MAP_SIZES")) {
         size += s;
      }
      // The application context outlives the dialog, which is gone by the time the background
      // download runs.
      final Context context = getActivity().getApplicationContext();
      return new AlertDialog.Builder(getActivity())
            .setMessage(getString(getMessage(), Formatter.formatShortFileSize(context, size)))
            .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // Network and disk work stay off the main thread, and nothing reports back when
                  // they finish.
                  AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                     public void run() {
                        // The offline files are fetched before the maps, one after the other on
                        // the same thread.
                        download(context, args.getStringArray("URLS"), "offline");
                        download(context, args.getStringArray("MAP_URLS"), "maps");
                     }
                  });
               }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  refused();
               }
            })
            .create();
   }

   /**
    * The message resource takes one format argument, the formatted size.
    */
   protected int getMessage() {
      return R.string.update_offer;
   }

   /**
    * Called when the user cancels; it does nothing here.
    */
   protected void refused() {
   }

   /** Saves each address's file under its name in a folder of the app's files. */
   private static void download(Context context, String[] urls, String folder) {
      for (String url : urls) {
         try {
            // Reads the whole file into memory before anything is written.
            byte[] data = NetworkRequests.read(NetworkRequests.open(url, null, null));
            File file = new File(context.getFilesDir(), folder + "/" + Uri.parse(url).getLastPathSegment());
            // Writing to a side .part file keeps a failed write from replacing the existing file;
            // the rename runs only after the stream has closed.
            File part = new File(file.getPath() + ".part");
            // Creates the folder under the app's files on first use.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(part)) {
               out.write(data);
            }
            part.renameTo(file);
         } catch (Exception e) {
            // that file stays as it was
         }
      }
   }
}
