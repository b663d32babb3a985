/*
 * Shows the app settings list and turns taps into navigation or outside actions. DeclareUI fills a
 * ListView from AppSettingsModel through AppSettingsAdapter. onItemClickListener maps a tapped row
 * position to a message code with the same number, and UIHandler performs that action on the main
 * thread. Language and About open child fragments that are added over R.id.content on the back
 * stack. Support, visit, feedback mail, rating and sharing leave the app and set
 * isPauseByEmailOrBrowser on DeviceHandler. Rows 0, 2, 5 and anything past 9 have no constant, so
 * tapping them does nothing.
 */
package com.gardevo.btt.SettingsTAB;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.Adapter.AppSettingsAdapter;
import com.gardevo.btt.SettingsTAB.Bean.AppSettingsBean;
import com.gardevo.btt.SettingsTAB.Model.AppSettingsModel;
import com.gardevo.btt.TranslateUtil;

import java.lang.ref.WeakReference;

public class AppSettingsFragment extends Fragment implements View.OnClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static boolean DEBUG = true;
    public static final String TAG = AppSettingsFragment.class.getSimpleName();
    /**
     * These tags name the back stack entries created by TurnFragment.
     */
    public static final String LANGUAGE_FRAGMENT_TAG = "language_fragment";
    public static final String ABOUT_FRAGMENT_TAG = "about_fragment";
    public static final int BACK_CLICKED = 111;
    /**
     * Each of these constants is both the row position checked in onItemClickListener and the
     * message code handled in UIHandler. If the row order coming from AppSettingsModel changes,
     * these numbers must change too. BACK_CLICKED is 111, which keeps it clear of every row
     * position.
     */
    public static final int LANGUAGE_POSITION_CLICKED = 1;
    public static final int SUPPORT_POSITION_CLICKED = 3;
    public static final int ABOUT_POSITION_CLICKED = 4;
    public static final int VISIT_POSITION_CLICKED = 6;
    public static final int SUBMIT_POSITION_CLICKED = 7;
    public static final int RATE_POSITION_CLICKED = 8;
    public static final int SHARE_POSITION_CLICKED = 9;

    private DeviceHandler mDeviceHandler;

    /**
     * A static handler that holds this fragment weakly. Every click is routed through it, so the
     * resulting action runs in a later message rather than inside the click callback.
     */
    private UIHandler mUIHandler = new UIHandler(this);
    private ListView AppSettingsLV;
    private AppSettingsAdapter mAdapter;
    private ImageView vBackIV;
    private AppSettingsModel mModel;

    public AppSettingsFragment() {
        // Required empty public constructor
    }

    public static AppSettingsFragment newInstance(String param1, String param2) {
        AppSettingsFragment fragment = new AppSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_settings, container, false);

        // The model must exist before initUI, because DeclareUI builds the adapter from
        // mModel.getAppSettingsData().
        mModel = AppSettingsModel.Instance(this);
        mDeviceHandler = DeviceHandler.instance();

        initUI(v);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_settings_go_back_IV:
               if (DEBUG) Log.e(TAG, "Back Clicked");
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
            default:
                break;
        }
    }

    private void DeclareUI(View v){
        vBackIV = (ImageView)v.findViewById(R.id.app_settings_go_back_IV);
        vBackIV.setOnClickListener(this);
        AppSettingsLV = (ListView)v.findViewById(R.id.settings_app_settings_LV);
        // The adapter keeps the row data that SubmitEvent later reads back through
        // mAdapter.getAppSettingsData().
        mAdapter = new AppSettingsAdapter( mModel.getAppSettingsData() , this );
        AppSettingsLV.setAdapter(mAdapter);
        // Rows are handled only through this listener; the back arrow is the only view that uses
        // onClick.
        AppSettingsLV.setOnItemClickListener(onItemClickListener);
    }

    private void initUI(View v){
        DeclareUI(v);
    }

    /**
     * Builds a feedback e-mail. The body has blank space for the user's text, then the device
     * maker and model, OS release, screen size, app version and the currently shown language, and
     * the result is offered through a chooser.
     */
    private void SubmitEvent(){

        String versionName;
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version keeps the mail usable when the package lookup fails.
            versionName = "";
            e.printStackTrace();
        }
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the Point in pixels; x becomes the width and y the height, for example
        // 1080 and 1920 on a portrait 1080x1920 screen.
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // ACTION_SENDTO with a mailto URI restricts the candidates to apps that handle e-mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO , Uri.fromParts("mailto", "feedback@support.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "BTT App Feedback");
        // The Language line reads the SubText of row 1, which is the same row as
        // LANGUAGE_POSITION_CLICKED. It therefore assumes the adapter data holds at least two
        // entries and that row 1 is an AppSettingsBean.
        intent.putExtra(Intent.EXTRA_TEXT,
                "FeedBack \n \n \n \n" +
                "--------------------------- \n" +
                "Device Platform = Android \n" +
                "Device Model = " + Build.MANUFACTURER + " "+Build.MODEL + "\n" +
                "OS Version = " + Build.VERSION.RELEASE + "\n" +
                "Device Screen Height = " + height + "\n" +
                "Device Screen Width = " + width + "\n" +
                "App Version = " + versionName + "\n" +
                "Language = " + ((AppSettingsBean) mAdapter.getAppSettingsData().get(1)).SubText + "\n"
        );
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    private void RateEvent(){
        // The market scheme asks an installed store app to open this package's details page.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "RateEvent: unable to find market ap");
        }
    }

    private void ShareEvent(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is a web store link built from the package name, for example ending in
        // "?id=" followed by getPackageName().
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        startActivity(Intent.createChooser(intent, getString(R.string.Share_App)));
    }

    /**
     * The new fragment is added rather than replaced, so this fragment stays underneath.
     * addToBackStack lets the child's BackToLastFragment pop back to this screen. commit is
     * asynchronous, so the child appears after the current message finishes.
     */
    private void TurnFragment(Fragment goFragment,String goTAG){
        getFragmentManager().beginTransaction().add(R.id.content ,goFragment).addToBackStack(goTAG).commit();
    }

    private void TurnToLanguageFragment(){
        // The current language index comes from the model, so LanguageFragment can mark that row
        // as selected when it builds its list.
        TurnFragment( LanguageFragment.newInstance(mModel.getLanguageIndex(this)) , LANGUAGE_FRAGMENT_TAG);
    }

    private void TurnToAboutFragment(){
        // Created without arguments; AboutFragment.onCreate checks for null arguments before
        // reading them.
        TurnFragment( new AboutFragment() , ABOUT_FRAGMENT_TAG);
    }

    private void BackToLastFragment(){
        // Skips the pop once the fragment is detached, since getFragmentManager() would then have
        // no host.
        if (!isAdded()) return;
        // Pops the top back stack entry synchronously; popBackStackImmediate does nothing when the
        // stack is empty.
        getFragmentManager().popBackStackImmediate();
    }

    private static class UIHandler extends Handler {
        private WeakReference<AppSettingsFragment> mFragment;

        UIHandler(AppSettingsFragment fragment) {
            mFragment = new WeakReference<AppSettingsFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AppSettingsFragment  fragment = mFragment.get();
            // The fragment has already been collected, so the queued action is dropped.
            if (fragment == null) return;

            Log.e(TAG, "STATE:" + msg.what);
            switch (msg.what) {
                case ABOUT_POSITION_CLICKED:
                    fragment.TurnToAboutFragment();
                    break;
                case LANGUAGE_POSITION_CLICKED:
                    fragment.TurnToLanguageFragment();
                    break;
                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                case SUPPORT_POSITION_CLICKED:
                    // The support link is a string resource resolved through the fragment, so the
                    // fragment must still be attached when this message runs.
                    TranslateUtil.goToUrl(fragment.getString(R.string.support_link),fragment.getContext());
                    fragment.mDeviceHandler.isPauseByEmailOrBrowser = true;
                    break;
                case SUBMIT_POSITION_CLICKED:
                    fragment.SubmitEvent();
                    // Each outside action sets the flag right after starting its activity, on the
                    // shared DeviceHandler instance.
                    fragment.mDeviceHandler.isPauseByEmailOrBrowser = true;
                    break;
                case RATE_POSITION_CLICKED:
                    fragment.RateEvent();
                    fragment.mDeviceHandler.isPauseByEmailOrBrowser = true;
                    break;
                case SHARE_POSITION_CLICKED:
                    fragment.ShareEvent();
                    fragment.mDeviceHandler.isPauseByEmailOrBrowser = true;
                    break;
                case VISIT_POSITION_CLICKED:
                    TranslateUtil.goToUrl(fragment.getString(R.string.visit_hunter_website_link),fragment.getContext());
                    fragment.mDeviceHandler.isPauseByEmailOrBrowser = true;
                    break;
            }
        }
    }

    /**
     * Held in a field so the same listener instance is attached in DeclareUI; it translates
     * positions into the same-numbered message codes.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case LANGUAGE_POSITION_CLICKED:
                    if (DEBUG) Log.e(TAG, "language Click");
                    mUIHandler.obtainMessage(LANGUAGE_POSITION_CLICKED).sendToTarget();
                    break;
                case SUPPORT_POSITION_CLICKED:
                    if (DEBUG) Log.e(TAG, "support Click");
                    mUIHandler.obtainMessage(SUPPORT_POSITION_CLICKED).sendToTarget();
                    break;
                case ABOUT_POSITION_CLICKED:
                    if (DEBUG) Log.e(TAG, "about Click");
                    mUIHandler.obtainMessage(ABOUT_POSITION_CLICKED).sendToTarget();
                    break;
                case VISIT_POSITION_CLICKED:
                    if (DEBUG) Log.e(TAG, "visit Click");
                    mUIHandler.obtainMessage(VISIT_POSITION_CLICKED).sendToTarget();
                    break;
                case SUBMIT_POSITION_CLICKED:
                    if (DEBUG) Log.e(TAG, "submit Click");
                    mUIHandler.obtainMessage(SUBMIT_POSITION_CLICKED).sendToTarget();
                    break;
                case RATE_POSITION_CLICKED:
                    if (DEBUG) Log.e(TAG, "rate us Click");
                    mUIHandler.obtainMessage(RATE_POSITION_CLICKED).sendToTarget();
                    break;
                // Unlike the other rows, share posts its message without a debug log.
                case SHARE_POSITION_CLICKED:
                    mUIHandler.obtainMessage(SHARE_POSITION_CLICKED).sendToTarget();
                    break;
            }
        }
    };
}
