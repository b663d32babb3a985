/*
 * Lets the user pick a language from a list and save it. The index passed to newInstance chooses
 * the row marked when the view is built. Row taps, the save button and the back button all post
 * message codes to UIHandler, which runs them on the main thread. Before setting IsClicked on the
 * chosen row, both a tap and the starting mark call LanguageModel.initClicked and then refresh the
 * adapter. Saving is handed to LanguageModel.saveLanguageData, and back pops the back stack.
 */
package com.gardevo.btt.SettingsTAB;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.Adapter.LanguageAdapter;
import com.gardevo.btt.SettingsTAB.Bean.LanguageBean;
import com.gardevo.btt.SettingsTAB.Model.LanguageModel;

import java.lang.ref.WeakReference;

public class LanguageFragment extends Fragment implements View.OnClickListener{

    private static final boolean DEBUG = true;
    /**
     * The key under which newInstance stores the starting language index and onCreate reads it
     * back.
     */
    private static final String LANGUAGE_TAG = "language_tag";
    public static final int BACK_CLICKED = 111;
    public static final int SAVE_CLICKED = 222;
    /**
     * For this message code the tapped row position travels in msg.obj, while BACK_CLICKED and
     * SAVE_CLICKED carry no payload.
     */
    public static final int LIST_ITEM_CLICKED = 310;
    public static final String TAG = LanguageFragment.class.getSimpleName();

    private UIHandler mUIHandler = new UIHandler(this);
    private ImageView vBackIV;
    private ImageView vSaveBtnIV;
    private ListView mListView;
    private LanguageAdapter mAdapter;
    private LanguageModel mModel;
    /**
     * The row marked when the view is built; for example, newInstance(2) marks row 2. It falls
     * back to 0 when there are no arguments.
     */
    private int currentLanguageIndex;

    public LanguageFragment() {
        // Required empty public constructor
    }

    public static LanguageFragment newInstance(int languageIndex) {
        LanguageFragment fragment = new LanguageFragment();
        Bundle args = new Bundle();
        args.putInt(LANGUAGE_TAG, languageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the key is missing, so a Bundle without LANGUAGE_TAG also
            // starts on row 0.
            currentLanguageIndex = getArguments().getInt(LANGUAGE_TAG);
        }else{
            Log.e(TAG, "onCreate: Arguments are null" );
            currentLanguageIndex = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_language, container, false);

        // The model must exist before initUI, because DeclareUI builds the adapter from
        // mModel.getLanguageData().
        mModel = LanguageModel.instance(this);

        initUI(v);

        // SyncIndex has to follow initUI, because it writes into mAdapter's data, which exists
        // only after DeclareUI.
        SyncIndex();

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
        // Dispatches by view id. Both buttons are ImageViews wired in DeclareUI, and any other id
        // does nothing.
        switch (v.getId()) {
            case R.id.app_settings_language_go_back_IV:
                Log.e(TAG, "BACK Clicked");
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
            case R.id.app_settings_language_save_Btn:
                Log.e(TAG, "onClick: Save Clicked" );
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;
            default:
                break;
        }
    }

    private void DeclareUI(View v){
        vSaveBtnIV = (ImageView)v.findViewById(R.id.app_settings_language_save_Btn);
        vSaveBtnIV.setOnClickListener(this);
        vBackIV = (ImageView)v.findViewById(R.id.app_settings_language_go_back_IV);
        vBackIV.setOnClickListener(this);
        mListView = (ListView)v.findViewById(R.id.app_settings_language_LV);
        // The adapter is given the model's language list and later returns it from
        // getmLanguageData(), where the click handlers set IsClicked.
        mAdapter = new LanguageAdapter( mModel.getLanguageData(),this );
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(itemClickListener);
    }

    private void initUI(View v){
        DeclareUI(v);
        // The save button starts with the blue background as soon as the view is built.
        // getContext() must be non-null here, which holds during onCreateView.
        SaveBtnTurnBlue();
    }

    private void ItemClickEvent( int pos ){
        // initClicked runs before the tapped row is marked, and then notifyDataSetChanged redraws
        // the list. pos comes straight from the ListView, so it indexes the same list the adapter
        // shows.
        mModel.initClicked();
        ((LanguageBean) mAdapter.getmLanguageData().get(pos)).IsClicked = true;
        mAdapter.notifyDataSetChanged();
    }

    private void ItemSaveEvent(){
        // Without an activity the save is skipped, since saveLanguageData is handed this fragment
        // and would run while it is detached.
        if(getActivity() == null){
            return;
        }
        mModel.saveLanguageData(this);
        Log.e(TAG, "ItemSaveEvent: language didn't change" );
    }

    private void SyncIndex(){
        // Same steps as ItemClickEvent, but for the starting row; currentLanguageIndex must be a
        // valid index into the adapter's language list.
        mModel.initClicked();
        ((LanguageBean) mAdapter.getmLanguageData().get(currentLanguageIndex)).IsClicked = true;
        mAdapter.notifyDataSetChanged();
    }

    private void SaveBtnTurnBlue(){
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.btn_blue_background));
    }

    private void SaveBtnTurnGray(){
        vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.btn_gray_background));
    }

    private void BackToLastFragment(){
        if (!isAdded()) return;
        // Pops synchronously, returning to the fragment that was underneath when this one was
        // added with addToBackStack.
        getFragmentManager().popBackStackImmediate();
    }

    private static class UIHandler extends Handler {
        /**
         * A weak reference, so messages still queued after the fragment is destroyed do not keep
         * it reachable.
         */
        private WeakReference<LanguageFragment> mFragment;

        UIHandler(LanguageFragment fragment) {
            mFragment = new WeakReference<LanguageFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LanguageFragment  fragment = mFragment.get();
            // The fragment has already been collected, so the message is dropped.
            if (fragment == null) return;

            Log.e(TAG, "STATE:" + msg.what);
            switch (msg.what) {
                case BACK_CLICKED:
                    fragment.BackToLastFragment();
                    break;
                case LIST_ITEM_CLICKED:
                    // obtainMessage at the item click boxed the int position as an Integer, and
                    // here it is unboxed back to a row index.
                    fragment.ItemClickEvent((Integer) msg.obj);
                    break;
                case SAVE_CLICKED:
                    fragment.ItemSaveEvent();
                    break;
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.e(TAG, "item Click" + position);
            // The position is passed as the message object, so ItemClickEvent runs in a later
            // message rather than inside the list's click callback.
            mUIHandler.obtainMessage(LIST_ITEM_CLICKED , position).sendToTarget();
        }
    };
}
