/*
 * Shows and edits the settings of one zone of the current BLE device. The list is built by
 * BTT2StationSettingsModel, shown through BTT2StationSettingsAdapter, and refilled by reloadPage
 * from the device's cached settings strings and the zone nickname. Row clicks and the back icon
 * post messages to the static UIHandler, which opens the station-name screen, the manual-run-time
 * screen or the photo dialog, or pops the back stack. Turning the zone on or off sets up a write
 * and a mode-state read on the device's command handler and starts them on uiHandler, whose 8987
 * case steps through the commands. Photos come from the album or the camera behind runtime
 * permission checks; they are rotated, scaled and stored as PNG bytes for the zone in the
 * database.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Common;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.Dialog.MyDialogSelectPhoto;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2StationSettingsAdapter;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Bean.BTT2StationSettingsBean;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Interface.BTT2ControllerSettingsInterface;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Model.BTT2StationSettingsModel;
import com.gardevo.btt.SystemStatusBarController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;

public class BTT2StationSettingsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, BTT2ControllerSettingsInterface  {
    private static final String TAG = BTT2StationSettingsFragment.class.getSimpleName();

    private static final String PARAM_ONOFF = "PARAM_ONOFF";

    /**
     * Created at field initialisation, so it exists before any view does. It holds the fragment
     * only through a WeakReference, so once the fragment is collected, its pending messages are
     * dropped.
     */
    private UIHandler uiHandler = new UIHandler(this);
    /**
     * Message codes handled by UIHandler; onItemClick posts them instead of calling the goto
     * methods directly, so those methods run when the handler processes the message.
     */
    private static final int MANUAL_RUN_TIME_CLICKED = 51;
    private static final int PHOTO_CLICKED = 52;
    private static final int STATION_NAME_CLICKED = 53;

    //Runnable
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted to uiHandler after the commands are set up, so startActions runs from the
            // handler's queue after the current call has returned.
            SendCommand();
        }
    };

    private Context context;
    private DeviceHandler mDeviceHandler;
    private Handler backHandler;
    private BLEDevice CurrentDevice = null;

    private String current_address;
    /**
     * Every branch tests only for 0, so any non-zero value is handled as zone 2.
     */
    private int zones_num;      //zone1: 0, zone2: 1
    /**
     * Starts from the argument but is overwritten by reloadPage from the device's settings before
     * the list is built.
     */
    private boolean  zone_on;
    private SystemStatusBarController systemStatusBarController;
    private ListView station_settings_list_lv;
    private BTT2StationSettingsAdapter stationSettingsAdapter;
    private BTT2StationSettingsModel stationSettingsModel;

    //相簿或相機
    private static final int CAMERA_REQUEST = 1888;
    private static final int ALBUM_REQUEST = 1889;
    /**
     * Set when the user chooses to take a photo, so that the storage permission result (code 3213)
     * continues to the camera check instead of opening the album.
     */
    boolean checkCamera = false;
    /**
     * Keeps the name of the file the camera was told to write, so onActivityResult can open that
     * same file.
     */
    String fileName;

    /**
     * Any onoff value other than 1 is stored as off; for example, newInstance(addr, 1, 0) opens
     * zone 2 switched off until reloadPage reads the device state.
     */
    public static BTT2StationSettingsFragment newInstance(String address, int zones_num, int onoff) {
        BTT2StationSettingsFragment fragment = new BTT2StationSettingsFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_ADDRESS", address);
        args.putInt("PARAM_ZONES_NUM", zones_num);
        args.putBoolean(PARAM_ONOFF, onoff == 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            current_address = getArguments().getString("PARAM_ADDRESS");
            zones_num = getArguments().getInt("PARAM_ZONES_NUM");
            zone_on = getArguments().getBoolean(PARAM_ONOFF);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_btt2_station_settings, container, false);
        context = getContext();

        // Without an address, the bare layout is returned and initView and reloadPage are skipped,
        // so no list, listeners or device are set up.
        if (current_address == null)
            return view;

        mDeviceHandler = DeviceHandler.instance();
        // The device is DeviceHandler's current device and is not looked up by current_address;
        // the address only gates setup here and is passed on to child screens.
        CurrentDevice = mDeviceHandler.CurrentDevice;

        initView(view);
        reloadPage();
        return view;
    }

    private void initView(View view) {
        systemStatusBarController = new SystemStatusBarController(view);
        systemStatusBarController.setBackMode();
        Glide.with(view).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        //系統列名稱顯示-----------------------------------------------------------//
        String device_name = zones_num==0? String.format(getString(R.string.Zone), "1"):String.format(getString(R.string.Zone), "2");
        systemStatusBarController.system_status_device_name_TV.setText(device_name);
        systemStatusBarController.setOnClickListener(this);
        //-------------------------------------------------------------------------//

        stationSettingsModel = new BTT2StationSettingsModel(context);
        stationSettingsAdapter = new BTT2StationSettingsAdapter(this, stationSettingsModel.getStationSettingsBeanList());
        station_settings_list_lv = (ListView)view.findViewById(R.id.station_settings_list_lv);
        station_settings_list_lv.setDivider(null);
        station_settings_list_lv.setAdapter(stationSettingsAdapter);
        station_settings_list_lv.setOnItemClickListener(this);
    }


    /**------------------------------------------OnClick-----------------------------------------------*/
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.system_status_title_icon_IV: //Back
                uiHandler.obtainMessage(0).sendToTarget();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bean at the clicked position chooses the action by its cellType; a PHOTO_TYPE row
        // opens the photo dialog at any position.
        BTT2StationSettingsBean stationSettingsBean = stationSettingsModel.getStationSettingsBeanList().get(position);

        switch (stationSettingsBean.cellType){
            case NORMAL_TYPE:
                // Only NORMAL_TYPE rows at positions 1 and 5 react, and other normal rows are
                // ignored; these fixed indices must match the order in which initList builds the
                // list.
                if(position == 1) {
                    uiHandler.obtainMessage(STATION_NAME_CLICKED).sendToTarget();
                } else if(position == 5) {
                    uiHandler.obtainMessage(MANUAL_RUN_TIME_CLICKED).sendToTarget();
                }
                break;
            case PHOTO_TYPE:
                uiHandler.obtainMessage(PHOTO_CLICKED).sendToTarget();
                break;
        }

    }

    //開啟或關閉區域
    @Override
    public void OnCheckedChange(boolean isChecked) {
        // endActions is called first; then the on/off write and a getModeStateInfo read are set
        // up, and posting sendRunnable starts them on uiHandler, where each 8987 report triggers
        // doNextCommand.
        CurrentDevice.getCommandHandlerBTT2().endActions();
        CurrentDevice.getCommandHandlerBTT2().setModeState_ZoneOnOff(context, zones_num, isChecked);
        CurrentDevice.getCommandHandlerBTT2().getModeStateInfo();
        uiHandler.post(sendRunnable);
    }

    private void gotoStationName() {
        BTT2StationNameFragment fragment = BTT2StationNameFragment.newInstance(current_address, zones_num);
        // The child gets uiHandler as its back handler, so a 888 message from it reaches
        // UIHandler's case 888 and reloads this page with the changed values.
        fragment.setBackHandler(uiHandler);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, BTT2StationNameFragment.class.getSimpleName());
    }

    private void gotoManualRunTime() {
        String manual_runtime_string = "";
        if(zones_num == 0)
            manual_runtime_string = "KEY_ZONE1_EXT_MANUAL";
        else
            manual_runtime_string = "KEY_ZONE2_EXT_MANUAL";

        // The stored manual run time for the zone is converted with Common.getTotalSec, so the
        // child screen starts from the current value in seconds.
        int manual_runtime_sec = Common.getTotalSec(CurrentDevice.getBtt2Settings().all_settings.getString(manual_runtime_string));
        BTT2StationManualRunTimeFragment fragment = BTT2StationManualRunTimeFragment.newInstance(current_address, zones_num, manual_runtime_sec);
        fragment.setBackHandler(uiHandler);
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, BTT2StationManualRunTimeFragment.class.getSimpleName());
    }

    private void gotoSelectPhoto() {
        // Registers the permission listener on DeviceHandler before any request is made, so
        // results for codes 3213 and 3214 reach onRequestPermissions. It is cleared again once the
        // album or camera is launched, or when a request is refused.
        mDeviceHandler.setOnRequestPermissions(onRequestPermissions);
        DialogHandler.SelectPhoto(context, new MyDialogSelectPhoto.SelectPhotoInterface() {
            @Override
            public void OnTypeSelected(MyDialogSelectPhoto.SelectType type) {
                Log.e(TAG, type.toString());
                switch (type){
                    case TAKE_PHOTO: //拍照
                        // Taking a photo needs storage permission first and camera permission
                        // second. If either has to be requested, this call stops there, and the
                        // permission result picks up the flow.
                        checkCamera = true;
                        if(albumRequestPermission()) {
                            if(cameraRequestPermission()){
                                getImageFromCamera();
                            }
                        }
                        break;
                    case CHOOSE_PHOTO: //相簿
                        if(albumRequestPermission()) {
                            getImageFromAlbum();
                        }
                        break;
                }
            }
        });
    }


    //寫入藍芽代碼
    private void SendCommand() {
        // UIHandler then receives the 8987 action reports and sends each next command.
        CurrentDevice.getCommandHandlerBTT2().startActions(uiHandler);
    }

    //---------------------------------------------------------------------------//
    public void setBackHandler(Handler backHandler) {
        this.backHandler = backHandler;
    }

    //刷新頁面
    private void reloadPage() {
        //region 準備參數
        String nickname = "";
        String extTime_string = "";
        if(zones_num == 0) {
            nickname = CurrentDevice.getZone1Nickname(context);
            extTime_string = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE1_EXT_MANUAL");
        } else {
            nickname = CurrentDevice.getZone2Nickname(context);
            extTime_string = CurrentDevice.getBtt2Settings().all_settings.getString("KEY_ZONE2_EXT_MANUAL");
        }
        // Converted to seconds with Common.getTotalSec, so initList receives the run time as an
        // int.
        int extTime_sec = Common.getTotalSec(extTime_string);
        // The zone counts as on only when its R1 settings string is exactly "01"; any other value,
        // such as "00", shows it as off.
        zone_on = CurrentDevice.getBtt2Settings().all_settings.getString(zones_num == 0 ? "KEY_ZONE1_R1" : "KEY_ZONE2_R1").equals("01");
        //endregion

        stationSettingsModel.initList(CurrentDevice.getAddress(), zones_num, zone_on, extTime_sec, nickname);
        stationSettingsAdapter.notifyDataSetChanged();
    }



    /**-----------------------------------相簿或相機功能--------------------------------*/
    private boolean cameraRequestPermission(){
        // Below Lollipop, camera permission is not checked and the method returns true. From
        // Lollipop up, it returns true only when the permission is already granted; otherwise it
        // requests CAMERA with code 3214 and returns false, leaving the rest to the permission
        // result.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        android.Manifest.permission.CAMERA))
                    ActivityCompat.requestPermissions(getActivity(),new String[] {
                            android.Manifest.permission.CAMERA
                    },3214);
                else
                    ActivityCompat.requestPermissions(getActivity(),new String[] {
                            android.Manifest.permission.CAMERA
                    },3214);
                return false;
            }
        }
        return true;
    }

    private boolean albumRequestPermission(){
        // Only write-storage permission is checked. When it is denied, both read and write storage
        // are requested with code 3213 and false is returned; onRequestPermissions continues after
        // the user answers.
        if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(getActivity(),new String[] {
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                },3213);
            else
                ActivityCompat.requestPermissions(getActivity(),new String[] {
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                },3213);
            return false;
        }
        return true;
    }

    private void getImageFromAlbum(){
        // Clears the permission listener because no further permission result is expected, and
        // sets isChoseImage until onActivityResult resets it.
        mDeviceHandler.setOnRequestPermissions(null);
        mDeviceHandler.isChoseImage = true;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Code 3213 is reused as the activity request code, so onActivityResult handles the result
        // as an album pick.
        startActivityForResult(intent, 3213);
    }

    private void getImageFromCamera(){
        mDeviceHandler.setOnRequestPermissions(null);
        mDeviceHandler.isChoseImage = true;
        Intent intent;
        // Makes sure the image directory exists before the camera is told to write into it.
        Common.ImageFile.mkdir();
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Using the current Unix time as the name gives each capture its own file, and the name is
        // kept in fileName for reading back.
        fileName = Common.getNowUnix()+".png";
        File file = new File(Common.ImagePath, fileName);
        Uri outputFileUri;
        // From Android N, file URIs cannot be handed to other apps, so a FileProvider URI with the
        // package name as authority is used there; older versions pass the file URI directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            outputFileUri = FileProvider.getUriForFile(context, getActivity().getPackageName() , file);
        } else {
            outputFileUri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // The result returns with code 3214, and the photo is read from fileName rather than from
        // the returned intent.
        startActivityForResult(intent, 3214);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap = null;
        Uri uri;
        // For an album pick, the bitmap is loaded from the returned URI, and its rotation in
        // degrees is read from the media store ORIENTATION column. It stays -1 when the cursor has
        // no row.
        if (requestCode == 3213) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    uri = data.getData();
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                    int orientation = -1;
                    Cursor cur = getActivity().getContentResolver().query(uri, orientationColumn, null, null, null);
                    try {
                        if (cur != null && cur.moveToFirst()) {
                            orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                        }
                    } finally {
                        // Closes the cursor even if reading the column throws.
                        if (cur != null) cur.close();
                    }
                    // 角度轉為 EXIF 方向值
                    if(orientation != 90){
                        if (orientation != 180){
                            if (orientation != 270){
                                orientation = 0;
                            }else{
                                orientation = 8;
                            }
                        }else{
                            orientation = 3;
                        }
                    }else{
                        orientation = 6;
                    }
                    bitmap = Common.ScaledImage(bitmap, orientation);
                    saveImage(bitmap);
                }
            } catch (Exception e) {
            }
        }else if (requestCode == 3214) {
            try {
                // For a camera result, the photo is read back from the file named by fileName. Its
                // orientation comes from the file's EXIF tag, defaulting to 0 when the tag is
                // missing.
                File imgFile = new  File(Common.ImagePath, fileName);

                ExifInterface mExifInterface = new ExifInterface(imgFile.getAbsolutePath());
                int orientation = mExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
                bitmap = Common.ScaledImage(bitmap, orientation);
                saveImage(bitmap);
            } catch (Exception e) {

            }
        }
        // Runs after either branch, including when an exception was caught above, ending the flag
        // set in getImageFromAlbum and getImageFromCamera.
        mDeviceHandler.isChoseImage = false;
    }

    private void saveImage(Bitmap bitmap){
        // 創建輸出流
        ByteArrayOutputStream baos;
        baos = new ByteArrayOutputStream();
        // 壓縮位圖
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] image_bytes = baos.toByteArray();
        bitmap.recycle();

        // The bytes are stored under the device address through updateZone1Image or
        // updateZone2Image, chosen by zones_num in the same way as elsewhere.
        if(zones_num == 0) {
            DBHandler.Instance().updateZone1Image(context, CurrentDevice.getAddress(), image_bytes);
        }else {
            DBHandler.Instance().updateZone2Image(context, CurrentDevice.getAddress(), image_bytes);
        }
        stationSettingsAdapter.notifyDataSetChanged();
    }


    /**
     * Receives permission results forwarded through DeviceHandler while it is registered. Code
     * 3214 launches the camera on grant; code 3213 goes on to the camera check when checkCamera is
     * set, and otherwise opens the album. A refusal or an empty result only unregisters the
     * listener.
     */
    private FragmentInterface.onRequestPermissions onRequestPermissions = new FragmentInterface.onRequestPermissions() {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case 3214: {// If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mDeviceHandler.setOnRequestPermissions(null);
                        getImageFromCamera();
                    } else {
                        mDeviceHandler.setOnRequestPermissions(null);
                    }
                    return;
                }case 3213: {// If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The listener stays registered on this path, so if camera permission
                        // still has to be requested, its 3214 result also comes back here.
                        if(checkCamera) {
                            checkCamera = false;
                            if (cameraRequestPermission()) getImageFromCamera();
                        }else {
                            mDeviceHandler.setOnRequestPermissions(null);
                            getImageFromAlbum();
                        }
                    } else {
                        mDeviceHandler.setOnRequestPermissions(null);
                    }
                }
            }
        }
    };



    /**-----------------------------UI Handler------------------------------*/
    private static class UIHandler extends Handler {
        /**
         * Weak, so a message queued on this handler cannot keep a destroyed fragment alive;
         * handleMessage drops messages once the fragment is gone.
         */
        private WeakReference<BTT2StationSettingsFragment> mFragment;

        UIHandler(BTT2StationSettingsFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BTT2StationSettingsFragment fragment = mFragment.get();
            if (fragment == null)
                return;

            switch (msg.what) {
                case MANUAL_RUN_TIME_CLICKED:
                    fragment.gotoManualRunTime();
                    break;
                case STATION_NAME_CLICKED:
                    fragment.gotoStationName();
                    break;
                case PHOTO_CLICKED:
                    fragment.gotoSelectPhoto();
                    break;
                case 0: //Back
                    // isAdded guards the getActivity call below. The parent's back handler is sent
                    // 888 before this fragment is popped.
                    if (!fragment.isAdded()) break;
                    if (fragment.backHandler != null) {
                        fragment.backHandler.obtainMessage(888).sendToTarget();
                    }
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                // 888 arrives from a child screen going back, because gotoStationName and
                // gotoManualRunTime pass uiHandler as the child's back handler.
                case 888:
                    fragment.reloadPage();
                    break;
                // After a non-read action or a failed read the next queued command is sent.
                case 8987:
                    if (!((CommandAction) msg.obj).action.equals(CommandAction.actionType.READ) || !((CommandAction) msg.obj).isSuccess)
                        fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.uiHandler);
                    break;
            }
        }
    }
}
