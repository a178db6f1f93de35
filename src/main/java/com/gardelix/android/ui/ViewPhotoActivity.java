/*
 * Downloads one image from the URL in the INTENT_EXTRA_PHOTO_URL extra and shows it. onResume
 * cancels any earlier task and, if no bitmap is held yet, starts a FetchPhotoAsyncTask. The task
 * shows a cancelable progress dialog, performs an HTTP GET on its background thread and decodes
 * the body into a bitmap. On success the bitmap is kept and displayed; on failure a toast appears
 * and the activity finishes. Cancelling the dialog also finishes the activity.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.utils.UiUtils;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * UI to display a photo from the network. 
 *
 */
public class ViewPhotoActivity extends Activity {
    /**
     * Intent extra naming the URL string that is passed to HttpGet.
     */
    public static final String INTENT_EXTRA_PHOTO_URL = "INTENT_EXTRA_PHOTO_URL";

    private static final String TAG = ViewPhotoActivity.class.getSimpleName();
    
    private ImageView mPhotoView;
    private ProgressDialog mDialog = null;
    private FetchPhotoAsyncTask mTask = null;
    /**
     * Once set, later onResume calls skip the download.
     */
    private Bitmap mBitmap = null;

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.view_photo_activity);
        mPhotoView = (ImageView)findViewById(R.id.photo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // cancel(true) may interrupt the worker thread; onCancelled runs later on the UI thread,
        // by which time mTask already names the replacement.
        if (mTask != null) {
            mTask.cancel(true);
        }

        if (mBitmap == null) {
            final Intent intent = getIntent();
        
            mTask = new FetchPhotoAsyncTask(this);
            mTask.execute(intent.getStringExtra(INTENT_EXTRA_PHOTO_URL));
        }
    }

    /// Show the loading dialog
    private void showLoadingDialog(boolean show_dialog) {
        // The dialog is created once and reused; hiding it only dismisses it and keeps the field,
        // so the next show reuses the same dialog and cancel listener.
        if (show_dialog) {
            if (mDialog == null) {
                mDialog = ProgressDialog.show(this, "Loading", "Downloading photo...");
                mDialog.setCancelable(true);
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        ViewPhotoActivity.this.finish();
                    }
                });
            }
            mDialog.show();
        } else {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }
        
    /// Display the downloaded photo (called from AsyncTask)
    private void setPhotoBitmap(final Bitmap bitmap) {
        // onPostExecute already runs on the UI thread, so runOnUiThread applies the image at once.
        // A null bitmap leaves the view as it is, but it also clears mBitmap, so the next onResume
        // fetches again.
        mBitmap = bitmap;

        if (bitmap != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPhotoView.setImageBitmap(bitmap);
                }
            });
        }
    }
    
    /**
     * Static nested class holding an explicit activity reference; it calls the activity's private
     * helpers through that reference.
     */
    private static class FetchPhotoAsyncTask extends AsyncTask<String, Void, Bitmap> {
        private ViewPhotoActivity mActivity;

        public FetchPhotoAsyncTask(ViewPhotoActivity activity) {
            mActivity = activity;
        }

        /** {@inheritDoc} */
        @Override
        protected void onPreExecute() {
            mActivity.showLoadingDialog(true);
        }

        /** {@inheritDoc} */
        @Override
        protected Bitmap doInBackground(String... params) {
            // A missing entity or undecodable data leaves result null, just as a caught exception
            // does; onPostExecute then shows the toast and finishes.
            Bitmap result = null;
            final HttpClient client = new DefaultHttpClient();
            try {
                final HttpGet get = new HttpGet(params[0]);
                final HttpResponse response = client.execute(get);
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = BitmapFactory.decodeStream(entity.getContent());
                }
                if (result == null) {
                    Log.e(TAG, "Unable to make request");
                }
            }
            catch (MalformedURLException e) {
                Log.e(TAG, "Unable to get photo.", e);
                result = null;
            }
            catch (IOException e) {
                Log.e(TAG, "Unable to get photo.", e);
                result = null;
            }
            finally {
                // Closes the connection and with it the response's content stream.
                client.getConnectionManager().shutdown();
            }
            return result;
        }

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (mActivity != null) {
                mActivity.showLoadingDialog(false);

                // Success shows the bitmap; a null result toasts and closes the activity.
                if (result != null) {
                    mActivity.setPhotoBitmap(result);
                } else {
                    UiUtils.showToast(mActivity, "Unable to fetch photo.", Toast.LENGTH_SHORT);
                    mActivity.finish();
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        protected void onCancelled() {
            // A task that onResume cancelled and replaced leaves the dialog and the activity to
            // the new one; any other cancellation closes them.
            if (mActivity != null && mActivity.mTask == this) {
                mActivity.showLoadingDialog(false);
                mActivity.finish();
            }
        }
    }
}
