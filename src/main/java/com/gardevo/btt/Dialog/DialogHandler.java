/*
 * Static helpers that build an app dialog through its Builder and show it at once. The three
 * selector helpers pass their arguments straight to the matching Builder. The two title/message
 * helpers first fill in defaults: a fallback error dialog when there is no text, dismiss-only
 * listeners where none is given, and no negative listener when there is no negative text. They
 * differ only in returning the shown dialog or the Builder that holds it.
 */
package com.gardevo.btt.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.widget.AdapterView;

import com.gardevo.btt.MyBTTsTAB.Bean.ModelBean;
import com.gardevo.btt.R;

import java.util.List;

public class DialogHandler {
    /**
     * The callback receives the SelectType of whichever row the user taps, and the dialog then
     * closes itself.
     */
    public static MyDialogSelectPhoto SelectPhoto(@NonNull Context context, MyDialogSelectPhoto.SelectPhotoInterface bortherhoodInterface) {
        MyDialogSelectPhoto.Builder builder = new MyDialogSelectPhoto.Builder(context);
        return builder.setSelectPhotoInterface(bortherhoodInterface)
                .show();
    }

    /**
     * The list is wrapped in the dialog's adapter, and the item listener is forwarded.
     * MyDialogSelectDevice calls it and then dismisses, so the caller need not close the dialog.
     */
    public static MyDialogSelectDevice SelectDevice(@NonNull Context context,
                                                    List<ModelBean> deviceList,
                                                    AdapterView.OnItemClickListener onItemClickListener) {
        MyDialogSelectDevice.Builder builder = new MyDialogSelectDevice.Builder(context);
        return builder.setAdapter(deviceList, onItemClickListener).show();
    }

    /**
     * The initial values go to the Builder's setInitValue before the dialog is shown.
     */
    public static MyDialogSelectTime SelectTime(@NonNull Context context, MyDialogSelectTime.SelectTimeInterface selectTimeInterface, int currentListType, int hour, int minute, boolean isPM) {
        MyDialogSelectTime.Builder builder = new MyDialogSelectTime.Builder(context);
        return builder.setSelectTimeInterface(selectTimeInterface)
                .setInitValue(currentListType, hour, minute, isPM).show();

    }

    public static MyDialog DialogWithTitleMessage(@NonNull Context mContext,//上下文文
                                                  String title,//標題
                                                  String message,//內容
                                                  @NonNull String position,//第一個按鈕文字
                                                  String nagetive,//第二個按鈕文字
                                                  DialogInterface.OnClickListener positiveListener,//第一個動作
                                                  DialogInterface.OnClickListener nagetiveListener//第二個動作
    ) {
        // With both title and message null, every other argument is ignored and a dialog titled
        // "Error Dialog" with a single OK button is shown. That button still closes it, because
        // MyDialog dismisses after any click.
        if (title == null && message == null) {
            return new MyDialog.Builder(mContext)
                    .setTitle("Error Dialog")
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
        // A missing positive action becomes one that only dismisses.
        if (positiveListener == null) {
            positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }

        // No negative text means no second button, so any listener given for it is dropped.
        // Example: position "OK" with nagetive null gives one confirm button drawn with the
        // single-button background. Negative text with a null listener gets a dismiss-only
        // listener instead.
        if (nagetive == null) {
            nagetiveListener=null;
        }else if (nagetiveListener == null) {
            nagetiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }

        return new MyDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(position, positiveListener)
                .setNegativeButton(nagetive, nagetiveListener)
                .show();
    }
    /**
     * Same defaults and rules as DialogWithTitleMessage, but it returns the Builder after showing.
     * The caller can then use dismiss, isShowing or changeMsgContent on the live dialog.
     */
    public static MyDialog.Builder DialogWithTitleMessageBuilder(@NonNull Context mContext,//上下文文
                                                  String title,//標題
                                                  String message,//內容
                                                  @NonNull String position,//第一個按鈕文字
                                                  String nagetive,//第二個按鈕文字
                                                  DialogInterface.OnClickListener positiveListener,//第一個動作
                                                  DialogInterface.OnClickListener nagetiveListener//第二個動作
    ) {
        // The fallback error dialog is also shown here, and its Builder is returned.
        if (title == null && message == null) {
            return new MyDialog.Builder(mContext)
                    .setTitle("Error Dialog")
                    .setPositiveButton(R.string.ok, null)
                    .showAndReturnBuilder();
        }
        if (positiveListener == null) {
            positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }

        // Same rule as above: without negative text the negative listener is cleared, so only the
        // confirm button appears.
        if (nagetive == null) {
            nagetiveListener=null;
        }else if (nagetiveListener == null) {
            nagetiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }

        return new MyDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(position, positiveListener)
                .setNegativeButton(nagetive, nagetiveListener)
                .showAndReturnBuilder();
    }
}
