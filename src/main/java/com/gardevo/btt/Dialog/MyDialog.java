/*
 * Two-button message dialog, configured through its nested Builder. The setters only store values.
 * create inflates the layout, hides an empty title or message, decides which buttons appear and
 * their backgrounds, and wires each button to call the stored listener and then dismiss. show and
 * showAndReturnBuilder run create and show the result, which is kept in mIosDialog. dismiss,
 * isShowing and changeMsgContent act on that kept dialog, so they need create or a show method to
 * have run first.
 */
package com.gardevo.btt.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gardevo.btt.R;

public class MyDialog extends Dialog {

    public MyDialog(Context context) {
        super(context, R.style.my_dialog_style);
    }

    public static class Builder {
        /**
         * Dialog built by the latest create; null before that, which changeMsgContent checks.
         */
        private MyDialog mIosDialog;

        private Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveButtonText;
        private CharSequence mNegativeButtonText;
        /**
         * This view and the widget fields below are filled by create from the inflated layout.
         */
        private View dialogView;
        private TextView tvTitle;
        private TextView tvMessage;
        private Button btnCancel;
        private Button btnConfirm;
        private View btns_panel;
        private View mContentView;
        private OnClickListener mPositiveButtonClickListener;
        private OnClickListener mNegativeButtonClickListener;
        /**
         * Off by default, so Back and outside touches do not close the dialog unless
         * setCancelable(true) is called.
         */
        private boolean mCancelable = false;
        /**
         * When set, the message text is black instead of the dialog_msg_text color.
         */
        private boolean mMessageColorIsDark = false;

        public Builder(Context context) {
            super();
            mContext = context;
        }

        /**
         * Set the Dialog title from resource
         *
         * @param title
         * @return
         */
        public Builder setTitle(int title) {
            mTitle = mContext.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         *
         * @param title
         * @return
         */

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        /**
         * Set the Dialog message from resource
         *
         * @param message
         * @return
         */
        public Builder setMessage(int message) {
            mMessage = mContext.getText(message);
            return this;
        }

        /**
         * Set the Dialog message from String
         *
         * @param message
         * @return
         */
        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         *
         * @param positiveButtonText
         * @return
         */
        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
            mPositiveButtonText = mContext.getText(positiveButtonText);
            mPositiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the positive button text and it's listener
         *
         * @param positiveButtonText
         * @return
         */
        public Builder setPositiveButton(CharSequence positiveButtonText,
                                         OnClickListener listener) {
            mPositiveButtonText = positiveButtonText;
            mPositiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button resource and it's listener
         *
         * @param negativeButtonText
         * @return
         */
        public Builder setNegativeButton(int negativeButtonText, OnClickListener listener) {
            mNegativeButtonText = mContext.getText(negativeButtonText);
            mNegativeButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button text and it's listener
         *
         * @param negativeButtonText
         * @return
         */
        public Builder setNegativeButton(CharSequence negativeButtonText,
                                         OnClickListener listener) {
            mNegativeButtonText = negativeButtonText;
            mNegativeButtonClickListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setContentView(View mContentView) {
            this.mContentView = mContentView;
            return this;
        }

        public Builder setMessageColorDark() {
            mMessageColorIsDark = true;
            return this;
        }

        /**
         * Writes the new text into the title view, not the message view, and does nothing before
         * create. If the title was hidden because it was empty, it stays hidden.
         */
        public void changeMsgContent(String msg) {
            if (mIosDialog == null) {
                return;
            }
            tvTitle.setText(msg);
        }

        /**
         * 创建dialog
         *
         * @return
         */
        public MyDialog create() {
            // A fresh view and dialog are made on every call, so calling create again replaces
            // mIosDialog and all widget fields.
            dialogView = LayoutInflater.from(mContext).inflate(
                    R.layout.my_dialog, null);
            mIosDialog = new MyDialog(mContext);
            mIosDialog.setCancelable(mCancelable);
            // 初始化标题和按钮
            tvTitle = (TextView) dialogView.findViewById(R.id.title);
            tvMessage = (TextView) dialogView.findViewById(R.id.message);
            btnCancel = (Button) dialogView.findViewById(R.id.cancel_btn);
            btnConfirm = (Button) dialogView.findViewById(R.id.confirm_btn);
            btns_panel = dialogView.findViewById(R.id.btns_panel);

            if (mMessageColorIsDark) {
                tvMessage.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            } else {
                tvMessage.setTextColor(ContextCompat.getColor(mContext, R.color.dialog_msg_text));
            }

            // Null is turned into "" so that one equals check decides visibility; an empty title
            // is hidden rather than left as blank space.
            if (mTitle == null) { //沒有標題
                mTitle = "";
            }
            if (mTitle.equals("")) { //空字符串，不顯示
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setText(mTitle);
            }

            // Same rule for the message: null or empty hides the message view.
            if (mMessage == null) {
                mMessage = "";
            }
            if (mMessage.equals("")) {
                tvMessage.setVisibility(View.GONE);
            } else {
                tvMessage.setText(mMessage);
            }
            // 取消按鈕
            if (mPositiveButtonText == null && mNegativeButtonText == null) {
                //都為空
                setPositiveButton(R.string.ok, null);
                // With neither text set, the call above gives confirm the OK string and no
                // listener. The block below then shows it alone with the single-button background.
                btnConfirm.setBackgroundResource(R.drawable.iosdialog_sigle_btn_selector);
                btnCancel.setVisibility(View.GONE);
            } else if (mPositiveButtonText != null && mNegativeButtonText == null) {//如果確認鍵有值，取消鍵為空，則只顯示確認鍵
                btnConfirm.setBackgroundResource(R.drawable.iosdialog_sigle_btn_selector);
                btnCancel.setVisibility(View.GONE);
            } else if (mPositiveButtonText == null && mNegativeButtonText != null) {//如果確認鍵為空，取消鍵有值
                // Only cancel is shown, and it takes the single-button background. When both texts
                // are set, no branch matches and the layout's own backgrounds stay.
                btnConfirm.setVisibility(View.GONE);
                btnCancel.setBackgroundResource(R.drawable.iosdialog_sigle_btn_selector);
            }

            if (mPositiveButtonText != null) { //如果確認按鍵有值
                btnConfirm.setText(mPositiveButtonText);
                // The listener, if any, receives BUTTON_POSITIVE and then the dialog is always
                // dismissed, so a listener cannot keep it open.
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPositiveButtonClickListener != null) {
                            mPositiveButtonClickListener.onClick(mIosDialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        }
                        mIosDialog.dismiss();
                    }
                });

            }
            if (mNegativeButtonText != null) {
                btnCancel .setText(mNegativeButtonText);
                // Mirrors the confirm button with BUTTON_NEGATIVE; again dismissal follows the
                // listener in every case.
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mNegativeButtonClickListener != null) {
                            mNegativeButtonClickListener.onClick(mIosDialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                        mIosDialog.dismiss();
                    }
                });
            }
            dialogView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int measuredHeight = dialogView.getMeasuredHeight();
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            double windowHeight = dm.heightPixels;
            double z = 0.8;
            int maxHeightPx = (int) (z * windowHeight);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if(measuredHeight>=maxHeightPx) {
                params.height = maxHeightPx;
            }else{
                params.height=dpToPx(249);
            }
            params.width= dpToPx(281);
            mIosDialog.setContentView(dialogView);

            return mIosDialog;
        }

        /**
         * 取消對話框
         */
        public void dismiss() {
            mIosDialog.dismiss();
        }

        /**
         * 判斷對話框是否在顯示中
         *
         * @return
         */
        public boolean isShowing() {
            return mIosDialog.isShowing();
        }

        /**
         * 創建並顯示
         *
         * @return
         */
        public MyDialog show() {
            // Rebuilds through create on each call, so the dialog reflects the current setter
            // values. A second call makes a new dialog, and the Builder then tracks only the
            // newest one.
            mIosDialog = create();
            mIosDialog.show();
            return mIosDialog;
        }
        /**
         * Returns this Builder instead of the dialog, so the caller can later dismiss it, query it
         * or change its title through the same object.
         */
        public Builder showAndReturnBuilder(){
            mIosDialog=create();
            mIosDialog.show();
            return Builder.this;
        }
        public int dpToPx(int dp) {
            float density = mContext.getResources().getDisplayMetrics().xdpi;
            // Scales by the horizontal physical dpi over 160. For example, xdpi 320 and 281 dp
            // give round(281 × 2.0) = 562 px.
            return Math.round((float) dp * (density /DisplayMetrics.DENSITY_DEFAULT));
        }
    }
}
