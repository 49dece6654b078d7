/*
 * Fetches a URL's body as text with OkHttp and shows it in a scrolling TextView. When the view is
 * created, it reads the URL, callback and delay arguments. An AsyncTask then only enqueues a
 * request with caching disabled, and the response callback posts the text to the UI thread. After
 * a successful response, a requested callback with a positive delay schedules the activity to
 * finish. onDestroyView cancels that timer.
 */
package com.veltabex.framework.arise.webbrowser;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SAFragmentTextViewer extends Fragment {

    public static final String TAG = "SA-sdk.WebBrowser";

    /**
     * Kept from onAttach and used only for looking up layout and view resources by name.
     */
    private Context mContext;

    // Url
    private String mUrl;

    /**
     * Without arguments these keep their field defaults of false and 0, so no finish is scheduled.
     * An mDelay of -1 from the arguments also disables it.
     */
    private boolean mCallback;
    private int mDelay;
    private Timer mTimer;

    // Text data
    private TextView mTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(mContext.getResources().getIdentifier("sa_fragment_text_viewer", "layout", mContext.getPackageName()), container, false);

        Bundle args = getArguments();

        // Check arguments
        if (args != null) {

            mUrl = args.getString("KEY_URL", "");

            mCallback = args.getBoolean("KEY_CALLBACK", false);

            mDelay = args.getInt("KEY_DELAY", -1);
        }

        mTextView = (TextView) view.findViewById(mContext.getResources().getIdentifier("sa_fragment_text_viewer_tv", "id", mContext.getPackageName()));
        // ScrollingMovementMethod lets the TextView scroll its own text, without an enclosing
        // ScrollView.
        mTextView.setMovementMethod(new ScrollingMovementMethod());

        // doInBackground returns as soon as the call is enqueued. The network work and both
        // callbacks run on OkHttp's threads, not the UI thread.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {

                OkHttpClient okHttpClient = new OkHttpClient();

                final Request request = new Request.Builder()
                        .cacheControl(new CacheControl.Builder().noCache().build()) //to not use local cache
                        .url(params[0]).build();

                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {

                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        // Non-2xx responses, failures and a screen already left leave the text
                        // view unchanged; their body is closed.
                        final Activity activity = getActivity();
                        if (response.isSuccessful() && activity != null)
                        {
                            // string() reads the whole body into memory and closes it.
                            final String text = response.body().string();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (mTextView != null)
                                    {
                                        mTextView.setText(text);
                                    }
                                }
                            });

                            // Check the callback; the timer is cancelled with the view.
                            if (mCallback && mDelay > 0)
                            {
                                // The activity is captured when the response arrives: with an
                                // mDelay of 3, that activity finishes after 3000 ms unless
                                // onDestroyView cancels the timer first.
                                mTimer = new Timer();
                                mTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {

                                        activity.finish();

                                    }
                                }, mDelay * 1000);
                            }
                        }
                        else
                        {
                            response.body().close();
                        }
                    }
                });

                return null;
            }
        }.execute(mUrl);



        return view;
    }

    /**
     * Cancelling here drops a pending finish once the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTimer != null)
        {
            mTimer.cancel();
        }
    }

    /**
     * Adds nothing beyond the base onResume.
     */
    @Override
    public void onResume() {
        super.onResume();


    }
}
