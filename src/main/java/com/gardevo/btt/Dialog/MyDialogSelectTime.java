/*
 * A bottom-anchored time picker dialog with three LoopView wheels (hours, minutes, seconds) and
 * one button. Builder collects an optional callback and the starting wheel positions. create()
 * inflates the layout, fills each wheel from its list, labels the button stop or start from the
 * running flag, and sizes the picker area to half the screen height. A click on the button hands
 * the three selected strings to the callback, then closes the dialog. Setters must be called
 * before create() or show(), since create() reads the fields once.
 */
package com.gardevo.btt.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.gardevo.btt.R;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.loopview.LoopView;

import java.util.List;

public class MyDialogSelectTime extends Dialog {

    /**
     * Applies the full-width dialog style; create() then anchors the window to the bottom edge.
     */
    public MyDialogSelectTime(Context context) {
        super(context, R.style.my_dialog_full_width_style);

    }

    public static class Builder {
        private Context mContext;
        private LoopView vHourLV, vMinuteLV, vSecLV,vMaskLV;
        private Button startBtn;
        private MyDialogSelectTime myDialogSelectTime;
        private boolean mCancelable = true;
        private RelativeLayout picker_time_rl;
        /**
         * Positions are indexes into the wheel lists, not time values. Zero shows the first entry
         * of each list.
         */
        private int hourPosition = 0, minPosition = 0, secPosition = 0;
        private boolean isRunning = false;
        private SelectTimeInterface selectTimeInterface;
        private View dialogView;
        /**
         * Each list is built once per Builder and used both by its wheel and by the click handler,
         * so a selected index maps back to the same text the wheel shows.
         */
        private final List<String> HourList = PickViewList.SetTimeWithTwoValue(true, 99);
        private final List<String> MinuteList = PickViewList.SetTimeWithTwoValue(true, 59);
        private final List<String> SecList = PickViewList.SetTimeWithTwoValue(true, 59);


        public Builder(Context mContext) {
            this.mContext = mContext;

        }

        public Builder setSelectTimeInterface(SelectTimeInterface selectTimeInterface) {
            this.selectTimeInterface = selectTimeInterface;
            return this;
        }

        /**
         * The values go straight to setCurrentPosition with no range check, so each must be a
         * valid index into its list.
         */
        public Builder setInitValue(int hour,int min,int sec,boolean isRunning){
            this.hourPosition = hour;
            this.minPosition = min;
            this.secPosition = sec;
            this.isRunning = isRunning;
            return this;
        }

        public MyDialogSelectTime create() {
            myDialogSelectTime = new MyDialogSelectTime(mContext);
            myDialogSelectTime.setCancelable(mCancelable);

            dialogView = LayoutInflater.from(mContext).inflate(R.layout.my_dialog_select_time, null);
            picker_time_rl = dialogView.findViewById(R.id.picker_time_rl);
            vHourLV = dialogView.findViewById(R.id.picker_hours_LV);
            vHourLV.setItems(HourList);
            vHourLV.setCenterTextColor(mContext.getResources().getColor(R.color.btn_blue_background));
            vHourLV.setLineDisplayed(false);
            vHourLV.setTextSize(20);
            vHourLV.setCurrentPosition(hourPosition);


            vMinuteLV = dialogView.findViewById(R.id.picker_minutes_LV);
            vMinuteLV.setItems(MinuteList);
            vMinuteLV.setCenterTextColor(mContext.getResources().getColor(R.color.btn_blue_background));
            vMinuteLV.setLineDisplayed(false);
            vMinuteLV.setTextSize(20);
            vMinuteLV.setCurrentPosition(minPosition);

            vSecLV = dialogView.findViewById(R.id.picker_seconds_LV);
            vSecLV.setItems(SecList);
            vSecLV.setCenterTextColor(mContext.getResources().getColor(R.color.btn_blue_background));
            vSecLV.setLineDisplayed(false);
            vSecLV.setTextSize(20);
            vSecLV.setCurrentPosition(secPosition);

            startBtn = dialogView.findViewById(R.id.picker_start_btn);
            // Only the label depends on isRunning; the click handler does the same thing in both
            // states.
            if (isRunning) {
                startBtn.setText(R.string.stop);
            } else {
                startBtn.setText(R.string.start);
            }
            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectTimeInterface != null) {
                        // getSelectedItem gives an index into the list passed to setItems, so the
                        // callback receives the displayed strings, not numbers.
                        selectTimeInterface.OnStartClicked(HourList.get(vHourLV.getSelectedItem()),
                                MinuteList.get(vMinuteLV.getSelectedItem()),
                                SecList.get(vSecLV.getSelectedItem()));
                    }
                    // Dismisses whether or not a callback was set.
                    myDialogSelectTime.dismiss();
                }
            });

            WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

            /*获取宽高*/
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);

            int height = outMetrics.heightPixels;
            ViewGroup.LayoutParams params = picker_time_rl.getLayoutParams();

            // Half the display height in pixels, truncated, e.g. 1920 px gives 960 px for the
            // picker area.
            params.height = (int)(height*0.5);

            picker_time_rl.setLayoutParams(params);
            myDialogSelectTime.getWindow().setGravity(Gravity.BOTTOM);
            myDialogSelectTime.setContentView(dialogView);
            return myDialogSelectTime;

        }

        /**
         * Works only after create() or show() has stored a dialog.
         */
        public void dismiss() {
            myDialogSelectTime.dismiss();
        }

        public MyDialogSelectTime show() {
            // Each call builds a fresh dialog and views through create(), replacing the one held
            // before.
            myDialogSelectTime = create();
            myDialogSelectTime.show();
            return myDialogSelectTime;
        }
    }

    public interface SelectTimeInterface {
        void OnStartClicked(String hour, String minute, String second);
    }

}
