/*
 * Bottom-anchored dialog listing devices for the user to pick one. setAdapter wraps the ModelBean
 * list in a SelectDeviceListAdapter and stores the caller's item listener. create inflates the
 * list, forwards each tap to that listener, dismisses, and sets the list height from the screen
 * height. show runs create and displays the result, and dismiss needs one of them to have run.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardevo.btt.MyBTTsTAB.Bean.ModelBean;
import com.gardevo.btt.R;

import java.util.List;

public class MyDialogSelectDevice extends Dialog {
    public MyDialogSelectDevice(Context context) {
        super(context, R.style.my_dialog_full_width_style);
    }

    public static class Builder {
        private Context mContext;
        /**
         * Cancelable by default, so Back or an outside touch closes the dialog without any item
         * callback.
         */
        private boolean mCancelable = true;
        private MyDialogSelectDevice myDialogSelectDevice;
        private SelectDeviceListAdapter selectDeviceListAdapter;
        private ListView my_dialog_device_list_lv;
        private View dialogView;
        private AdapterView.OnItemClickListener onItemClickListener;
        public Builder(Context context) {
            mContext = context;
        }



        /**
         * Must run before create; otherwise the list is given a null adapter and shows nothing.
         */
        public Builder setAdapter(List<ModelBean> deviceList,AdapterView.OnItemClickListener onItemClickListener) {
            this.selectDeviceListAdapter = new SelectDeviceListAdapter(mContext, deviceList);
            this.onItemClickListener=onItemClickListener;
            return this;
        }

        public MyDialogSelectDevice create() {
            myDialogSelectDevice = new MyDialogSelectDevice(mContext);
            myDialogSelectDevice.setCancelable(mCancelable);
            dialogView = LayoutInflater.from(mContext).inflate(R.layout.my_dialog_select_device, null);
            my_dialog_device_list_lv = (ListView) dialogView.findViewById(R.id.my_dialog_device_list_lv);
            // Removing the divider leaves row spacing to the adapter's item layout.
            my_dialog_device_list_lv.setDivider(null);
            my_dialog_device_list_lv.setAdapter(selectDeviceListAdapter);
            my_dialog_device_list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The caller's listener is optional. The dialog closes after it runs, or right
                    // away when there is none.
                    if(onItemClickListener!=null){
                        onItemClickListener.onItemClick(parent,view,position,id);
                    }
                    myDialogSelectDevice.dismiss();
                }
            });
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            double windowHeight = dm.heightPixels;
            // Pins the window to the bottom edge of the screen.
            myDialogSelectDevice.getWindow().setGravity(Gravity.BOTTOM);
            // Reuses the list's layout params from the inflated layout, changes only the height,
            // then applies them back.
            ViewGroup.LayoutParams params = my_dialog_device_list_lv.getLayoutParams();
            // List height is half the screen minus 50 dp. On a 1920 px screen with densityDpi 320 that
            // is 960 - 100 = 860 px.
            params.height= (int) (0.5*windowHeight)-dpToPx(50);
            my_dialog_device_list_lv.setLayoutParams(params);

            // The inflated view is set as the dialog content only after the list is fully
            // configured.
            myDialogSelectDevice.setContentView(dialogView);
            return myDialogSelectDevice;
        }

        /**
         * 取消對話框
         */
        public void dismiss() {
            myDialogSelectDevice.dismiss();
        }

        /**
         * 創建並顯示
         *
         * @return
         */
        public MyDialogSelectDevice show() {
            // Each call builds a new dialog through create, replacing the one the Builder tracks.
            myDialogSelectDevice = create();
            myDialogSelectDevice.show();
            return myDialogSelectDevice;
        }

        /**
         * Converts dp to px using the logical display density.
         */
        public int dpToPx(int dp) {
            float density = mContext.getResources().getDisplayMetrics().densityDpi;
            // For example, densityDpi 480 gives a factor of 3.0, so 50 dp becomes 150 px.
            return Math.round((float) dp * (density /DisplayMetrics.DENSITY_DEFAULT));
        }
    }
}
