/*
 * Shows a progress dialog whose layout and views are looked up by resource name in the host app's
 * package, so it needs no compile-time resource ids. Builder collects a title and a message and
 * hands them to a new dialog. show() then lets the base class create the views and applies the
 * stored text. The title row is hidden, and the message drawn in black, when the title is null or
 * empty; otherwise the title shows and the message turns gray.
 */
package com.veltabex.framework.arise.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProgressDialog extends Dialog {

    private Context mContext;
    private RelativeLayout mTitleRl;
    private TextView mTitleTv;
    private TextView mMessageTv;

    private CharSequence mTitle;
    private CharSequence mMessage;


    private ProgressDialog(Context context) {
        super(context);
        mContext = context;
    }

    private ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected ProgressDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Resolves the layout by name at run time, so the host app must ship a layout called
        // sa_dialog_progress that holds the three view ids looked up below.
        setContentView(mContext.getResources().getIdentifier("sa_dialog_progress", "layout", mContext.getPackageName()));
        mTitleRl = (RelativeLayout) findViewById(mContext
                .getResources()
                .getIdentifier("sa_dialog_progress_title_rl", "id", mContext.getPackageName()));
        mTitleTv = (TextView) findViewById(mContext
                .getResources()
                .getIdentifier("sa_dialog_progress_title_tv", "id", mContext.getPackageName()));
        mMessageTv = (TextView) findViewById(mContext
                .getResources()
                .getIdentifier("sa_dialog_progress_message_tv", "id", mContext.getPackageName()));

    }

    @Override
    public void show() {
        // The base show() runs onCreate on first display, so the view fields used below are
        // assigned before this method touches them.
        super.show();
        if (mTitle == null || mTitle.length() == 0) {
            mTitleRl.setVisibility(View.GONE);
            mMessageTv.setTextColor(Color.BLACK);
        } else {
            mTitleRl.setVisibility(View.VISIBLE);
            mTitleTv.setText(mTitle);
            mMessageTv.setTextColor(Color.GRAY);
        }
        mMessageTv.setText(mMessage);
    }

    public static class Builder {

        protected Context mBuilderContext;
        protected CharSequence mBuilderTitle;
        protected CharSequence mBuilderMessage;

        public Builder(Context context) {
            mBuilderContext = context;
            mBuilderTitle = null;
            mBuilderMessage = null;
        }

        public Builder setTitle(CharSequence title) {
            mBuilderTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mBuilderMessage = message;
            return this;
        }

        public ProgressDialog build() {
            if (mBuilderContext == null) {
                throw new IllegalArgumentException("Context is null");
            }
            ProgressDialog dialog = new ProgressDialog(mBuilderContext);
            dialog.mTitle = mBuilderTitle;
            // A null title is kept so that show() can hide the title row, but a null message
            // becomes an empty string.
            dialog.mMessage = mBuilderMessage == null ? "" : mBuilderMessage;
            return dialog;
        }
    }
}
