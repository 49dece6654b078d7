/*
 * Plays one video from a URL in a VideoView with a MediaController, and closes the host activity
 * when playback ends, fails or a timer runs out. Arguments are read once in onCreateView. Once the
 * video is prepared, the controller is attached and playback starts if autoplay is on; if a
 * callback with a positive delay is requested, a Timer is scheduled to finish the activity.
 * Completion finishes the activity only when the callback flag is set, and a playback error shows
 * a localized dialog whose dismissal finishes it. onPause and onResume share a flag to pause and
 * continue playback, and onDestroy cancels the timer and stops playback.
 */
package com.veltabex.framework.arise.webbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.veltabex.framework.arise.configs.language.LangPrefs;

import java.util.Timer;
import java.util.TimerTask;

public class SAFragmentMediaPlayer extends Fragment {
    //##########################################################################################
    // Constants
    //##########################################################################################

    public static final String TAG = "SA-sdk.WebBrowser";

    //##########################################################################################
    // Private Members
    //##########################################################################################

    private Context mContext;

    /**
     * Used as the controller's anchor, so the control bar is placed relative to this container
     * rather than to the video view itself.
     */
    private RelativeLayout mVideoViewContainer;
    private VideoView mVideoView;
    /**
     * Kept so that a second error arriving while the dialog is showing does not open another one.
     */
    private AlertDialog mErrorDialog;
    private MediaController mMediaController;

    /**
     * An empty value leaves the video view without a source, so nothing is prepared or played.
     */
    private String mMediaUrl = "";
    /**
     * Defaults to true, so playback begins on prepare unless KEY_AUTOPLAY is false.
     */
    private boolean mAutoplay = true;
    private boolean mCallback = false;
    private int mDelay = -1;
    private Timer mTimer;
    /**
     * True only between an onPause that stopped running playback and the next onResume, which
     * reads it to decide whether to start playback again.
     */
    private boolean mPausedOnPause = false;

    //##########################################################################################
    // Lifecycle Management
    //##########################################################################################

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the resource-name lookups in onCreateView, so attach must come first.
        mContext = context;
    }

    //##########################################################################################
    // Fragment Overrides
    //##########################################################################################

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // getIdentifier resolves the layout by name in the host app's package at run time and
        // returns 0 when no such resource exists.
        int layoutID = mContext.getResources().getIdentifier("sa_fragment_media_player",
                "layout", mContext.getPackageName());

        View view = inflater.inflate(layoutID, container, false);

        // get arguments for the fragment
        Bundle bundle = getArguments();
        // Without arguments the defaults stay: an empty URL, autoplay on, no callback and a delay
        // of -1.
        if (bundle != null) {
            mMediaUrl = bundle.getString("KEY_URL", "");
            mAutoplay = bundle.getBoolean("KEY_AUTOPLAY", true);
            mCallback = bundle.getBoolean("KEY_CALLBACK", false);
            mDelay = bundle.getInt("KEY_DELAY", -1);
        }

        int containerID = mContext.getResources().getIdentifier(
                "sa_fragment_media_player_video_view_container", "id", mContext.getPackageName());

        mVideoViewContainer = (RelativeLayout)view.findViewById(containerID);

        // setup media player
        int videoViewID = mContext.getResources().getIdentifier("sa_fragment_media_player_video_view",
                "id", mContext.getPackageName());

        mVideoView = (VideoView)view.findViewById(videoViewID);

        // A back press that reaches the controller goes to the activity first, once, at its first
        // key-down (the controller hides then), so back still leaves the screen. super then runs,
        // letting the controller handle the key for itself.
        mMediaController = new MediaController(getActivity()) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    // forward the back key to the activity
                    getActivity().onBackPressed();
                }

                // call super afterward, pass event to subviews
                return super.dispatchKeyEvent(event);
            }
        };

        // Uri.parse does no validation, so a bad URL shows up later through the error listener
        // rather than here.
        if (!mMediaUrl.isEmpty()) {
            mVideoView.setVideoURI(Uri.parse(mMediaUrl));
        }

        // Attaching the controller only after prepare keeps it off screen until there is media to
        // control. The mTimer check below means that a repeated prepare does not schedule a second
        // timer.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mVideoView != null) {
                    mVideoView.setMediaController(mMediaController);

                    if (mAutoplay) {
                        mVideoView.start();
                    }
                }

                if (mMediaController != null) {
                    mMediaController.setAnchorView(mVideoViewContainer);

                    // Update the buttons info when media player setup complete
                    mMediaController.show();
                }

                // finish the activity after the delay when a callback is requested
                if (mCallback && mDelay > 0 && mTimer == null) {

                     // The timer counts from the first prepare, not from view creation. For
                     // example, KEY_DELAY 3 finishes the activity 3000 ms after the media is
                     // ready. It is cancelled when the fragment is destroyed.
                     mTimer = new Timer();
                     mTimer.schedule(new TimerTask() {

                         @Override
                         public void run() {
                             getActivity().finish();
                         }
                     }, mDelay * 1000);
                }
            }
        });

        // With the callback flag off, reaching the end leaves the activity open.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // complete the activity when callback triggered
                if (mCallback) {
                    getActivity().finish();
                }
            }
        });

        // Errors go to ErrorListener, whose return value decides whether the completion listener
        // also runs.
        mVideoView.setOnErrorListener(new ErrorListener());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only playback that onPause paused goes on, from where it stopped; pause() runs only when
        // playing, so repeated lifecycle calls do not toggle playback twice.
        if(mVideoView != null && mPausedOnPause) {
            mPausedOnPause = false;
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback the user has already paused is not playing here, so the flag stays false and
        // onResume will not restart it.
        if(mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
            mPausedOnPause = true;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling before super.onDestroy drops any pending finish, and stopPlayback releases
        // the player. The image viewer cancels its timer in onDestroyView instead.
        if(mTimer != null) {
            mTimer.cancel();
        }
        if(mVideoView != null) {
            mVideoView.stopPlayback();
        }
        super.onDestroy();
    }

    //##########################################################################################
    // Inner Classes
    //##########################################################################################

    /**
     * Inner class that implements the MediaPlayer.OnErrorListener
     * @see MediaPlayer.OnErrorListener.
     */
    public class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            // Returning true tells MediaPlayer the error has been dealt with. Returning false,
            // which happens when the fragment has no activity, makes MediaPlayer call the
            // completion listener as well.
            boolean errorHandled = true;

            final Activity activity = getActivity();
            if(activity == null) {
                // don't handle error if no activity to dismiss
                errorHandled = false;

            } else {
                String errorMsg = null;
                String secondaryErrorMsg = null;

                // what picks the main message, and extra picks a second line only for
                // MEDIA_ERROR_SERVER_DIED. For example, SERVER_DIED with MEDIA_ERROR_IO gives the
                // server-died text, a newline, then the I/O text. Any other what, or an unmatched
                // extra, gives no second line.
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        errorMsg = LangPrefs.sharedPrefs().errMsgMediaPlayerServerDied;
                        switch (extra) {
                            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                secondaryErrorMsg = LangPrefs.sharedPrefs().errMsgMediaPlayerUnsupported;
                                break;
                            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                secondaryErrorMsg = LangPrefs.sharedPrefs().errMsgMediaPlayerMalformed;
                                break;
                            case MediaPlayer.MEDIA_ERROR_IO:
                                secondaryErrorMsg = LangPrefs.sharedPrefs().errMsgMediaPlayerIo;
                                break;
                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                secondaryErrorMsg = LangPrefs.sharedPrefs().errMsgMediaPlayerTimeout;
                                break;
                            default:
                                break;
                        }
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        errorMsg = LangPrefs.sharedPrefs().errMsgMediaPlayerUnknown;
                        break;
                    default:
                        errorMsg = LangPrefs.sharedPrefs().errMsgMediaPlayerUnknown;
                        break;
                }

                // A dialog already on screen is left alone, so a burst of errors produces one
                // dialog while each error still counts as handled.
                if (mErrorDialog == null || !mErrorDialog.isShowing()) {
                    String message = errorMsg;
                    if (secondaryErrorMsg != null && !secondaryErrorMsg.isEmpty()) {
                        message += "\n" + secondaryErrorMsg;
                    }

                    String pkgName = activity.getPackageName();

                    // An id of 0, returned when the style is missing, lets the builder fall back
                    // to the activity's default alert dialog theme.
                    int styleID = activity.getResources().getIdentifier("SnapARiseSdkTheme_AlertDialog",
                            "style", pkgName);

                    mErrorDialog = new AlertDialog.Builder(activity, styleID)
                            .setTitle("Media Player Error")
                            .setMessage(message)
                            .setPositiveButton(LangPrefs.sharedPrefs().txtBack, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();

                    // The button only dismisses the dialog and this listener does the finishing,
                    // so closing the dialog in any other way also finishes the activity.
                    mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    });

                    mErrorDialog.show();
                }
            }

            return errorHandled;
        }
    }
}
