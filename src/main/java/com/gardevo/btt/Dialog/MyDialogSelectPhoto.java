/*
 * Bottom sheet with three rows: take a photo, choose a photo, or cancel. The Builder stores a
 * SelectPhotoInterface, and create inflates the layout and wires each row to report its SelectType
 * and then dismiss. The dialog is not cancelable, so Back does not close it. Leaving therefore
 * goes through the Cancel row, which still sends a CANCEL callback.
 */
package com.gardevo.btt.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardevo.btt.R;

public class MyDialogSelectPhoto extends Dialog {
    public MyDialogSelectPhoto(Context context) {
        super(context,R.style.my_dialog_transparent_style);
    }
/**
 * One value per row; each tap reports exactly one of these.
 */
public enum SelectType{
TAKE_PHOTO,
    CHOOSE_PHOTO,
    CANCEL
}
/**
 * Called once per tap, before the dialog is dismissed.
 */
public interface SelectPhotoInterface{
    void OnTypeSelected(SelectType selectType);
}
    public static class Builder {

        private Context mContext;
        private boolean mCancelable = false;
        private MyDialogSelectPhoto myDialogSelectPhoto;
        private View dialogView;
        /**
         * Must be non-null by the time a row is tapped, since each row handler calls it directly.
         */
        private SelectPhotoInterface selectPhotoInterface;
        private RelativeLayout take_photo_rl;
        private RelativeLayout choose_photo_rl;
        private RelativeLayout cancel_photo_rl;


        public Builder(Context context) {
            mContext = context;

        }

        public Builder setSelectPhotoInterface(SelectPhotoInterface selectPhotoInterface) {
            this.selectPhotoInterface = selectPhotoInterface;
            return this;
        }

        public MyDialogSelectPhoto create() {
            myDialogSelectPhoto = new MyDialogSelectPhoto(mContext);
            myDialogSelectPhoto.setCancelable(mCancelable);
            dialogView = LayoutInflater.from(mContext).inflate(R.layout.my_dialog_select_photo, null);
            take_photo_rl = (RelativeLayout) dialogView.findViewById(R.id.take_photo_rl);
            choose_photo_rl = (RelativeLayout) dialogView.findViewById(R.id.choose_photo_rl);
            cancel_photo_rl = (RelativeLayout) dialogView.findViewById(R.id.cancel_photo_rl);
            take_photo_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs while the dialog is still showing; dismissal follows it.
                    selectPhotoInterface.OnTypeSelected(SelectType.TAKE_PHOTO);
                    myDialogSelectPhoto.dismiss();
                }
            });
            choose_photo_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPhotoInterface.OnTypeSelected(SelectType.CHOOSE_PHOTO);
                    myDialogSelectPhoto.dismiss();
                }
            });
            cancel_photo_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPhotoInterface.OnTypeSelected(SelectType.CANCEL);
                    myDialogSelectPhoto.dismiss();
                }
            });

            // Anchors the window to the bottom so the rows appear as a sheet above the screen's
            // lower edge.
            myDialogSelectPhoto.getWindow().setGravity(Gravity.BOTTOM);
            myDialogSelectPhoto.setContentView(dialogView);

            return myDialogSelectPhoto;
        }

        /**
         * 取消對話框
         */
        public void dismiss() {
            myDialogSelectPhoto.dismiss();
        }

        /**
         * 創建並顯示
         *
         * @return
         */
        public MyDialogSelectPhoto show() {
            // Builds a new dialog through create on every call, so the tracked dialog is always
            // the newest one.
            myDialogSelectPhoto = create();
            myDialogSelectPhoto.show();
            return myDialogSelectPhoto;
        }
    }
}
