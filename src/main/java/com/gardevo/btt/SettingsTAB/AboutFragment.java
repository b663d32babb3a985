/*
 * Shows the About screen: a version line built from the installed package's version name, a
 * tappable link text and a back arrow. onClick does not act directly; it posts a message code to
 * UIHandler, which then either pops the back stack or opens the link through TranslateUtil and
 * sets isPauseByEmailOrBrowser on the shared DeviceHandler. onCreateView must run before any
 * click, because it fetches DeviceHandler and wires both listeners in DeclareUI.
 */
package com.gardevo.btt.SettingsTAB;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.R;
import com.gardevo.btt.TranslateUtil;

import java.lang.ref.WeakReference;

public class AboutFragment extends Fragment implements View.OnClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final boolean DEBUG = true;
    public static final String TAG = AboutFragment.class.getSimpleName();
    /**
     * Message codes that UIHandler switches on; they only need to be distinct within this
     * fragment's own handler.
     */
    public static final int BACK_CLICKED = 111;
    public static final int ABOUT_LINK_CLICKED = 222;

    private DeviceHandler mDeviceHandler;

    /**
     * Built together with the fragment, so the no-argument Handler binds to the Looper of the
     * thread constructing the fragment, normally the main thread.
     */
    private UIHandler mUIHandler = new UIHandler(this);
    private TextView vAboutVersionTV;
    private TextView vAboutLinkTV;
    private ImageView vBackIV;

    private String mParam1;
    private String mParam2;

    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the arguments Bundle so that onCreate can read them back, including
     * after the system recreates the fragment.
     */
    public static AboutFragment newInstance(String param1, String param2) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        // Fetched here rather than in onCreate, so mDeviceHandler stays null until the view
        // exists; UIHandler dereferences it on a link click.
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
        // Dispatches by view id; a view that is not one of the two wired in DeclareUI falls
        // through to default and nothing happens.
        switch (v.getId()) {
            case R.id.app_settings_about_go_back_IV:
                Log.e(TAG, "Back Clicked");
                // Posting instead of calling BackToLastFragment directly delays the pop until the
                // current click dispatch has returned.
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
            case R.id.app_settings_about_second_info_TV:
                Log.e(TAG, "ABOUT Link Clicked");
                mUIHandler.obtainMessage(ABOUT_LINK_CLICKED).sendToTarget();
                break;
            default:
                break;
        }
    }

    private void DeclareUI(View v){
        vAboutVersionTV = (TextView)v.findViewById(R.id.app_settings_about_version_string_TV);
        // The text is the R.string.version label, a space, then the version name. For example, a
        // label of "Version" and a versionName of "2.0.1" give "Version 2.0.1".
        vAboutVersionTV.setText(getVersionString());
        vAboutLinkTV = (TextView)v.findViewById(R.id.app_settings_about_second_info_TV);
        vAboutLinkTV.setOnClickListener(this);
        vBackIV = (ImageView)v.findViewById(R.id.app_settings_about_go_back_IV);
        vBackIV.setOnClickListener(this);
    }

    private void initUI(View v){
        DeclareUI(v);
    }

    private String getVersionString(){
        // Without an activity there is no PackageManager to query, so null is returned instead of
        // a version line.
        if ( getActivity() == null ){
            return null;
        }
        String theString = getString(R.string.version) + " ";
        String versionName = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return theString+versionName;
    }

    private void BackToLastFragment(){
        // After detachment getFragmentManager() has no host, so a queued back message is ignored.
        if (!isAdded()) return;
        // Pops this screen synchronously. It works because AppSettingsFragment adds this fragment
        // with addToBackStack. A second back queued before the pop finds the screen gone.
        getFragmentManager().popBackStackImmediate();
    }

    private void AboutLinkEvent(){

        // getString needs an attached context; a link message that arrives after detachment is
        // dropped here.
        if ( getActivity() == null ){
            return;
        }

        TranslateUtil.goToUrl(getString(R.string.visit_hunter_website_link),getContext());
    }

    /**
     * Static, and holding the fragment only through a WeakReference, so queued messages do not
     * keep a destroyed fragment reachable.
     */
    private static class UIHandler extends Handler {
        private WeakReference<AboutFragment> mFragment;

        UIHandler(AboutFragment fragment) {
            mFragment = new WeakReference<AboutFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AboutFragment  fragment = mFragment.get();
            // The fragment has already been collected, so the pending message is discarded.
            if (fragment == null) return;

            Log.e(TAG, "STATE:" + msg.what);
            switch (msg.what) {
                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                case ABOUT_LINK_CLICKED:
                    fragment.AboutLinkEvent();
                    // The flag is on the DeviceHandler singleton, so any other code that uses that
                    // instance sees it after the link is opened.
                    fragment.mDeviceHandler.isPauseByEmailOrBrowser = true;
                    break;
            }
        }
    }

}
