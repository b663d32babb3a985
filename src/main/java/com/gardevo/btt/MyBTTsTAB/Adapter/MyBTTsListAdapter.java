/*
 * Shows the rows held by Model in a ListView: section labels, connected devices, available
 * devices, previously connected devices and a scan progress row. getItemViewType maps each bean's
 * Type to one of six view types, and getView inflates or reuses the matching layout. Each view
 * caches its children in a holder stored on its tag. Every call reads mModel.getModelData() again,
 * so when Model swaps in a rebuilt list the adapter shows it on the next redraw. Device names are
 * replaced by nicknames from SQLite at bind time, and taps on a connected row's info area are sent
 * to the host activity.
 */
package com.gardevo.btt.MyBTTsTAB.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.MyBTTsTAB.Bean.ModelBean;
import com.gardevo.btt.MyBTTsTAB.Model.Model;
import com.gardevo.btt.MyBTTsTAB.MyBTTsFragment;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.Util.NoDoubleClickUtil;

import java.util.HashMap;
import java.util.List;

public class MyBTTsListAdapter extends BaseAdapter {
    private static final String TAG = "MyBTTsListAdapter";

    /**
     * Type codes are stored in ModelBean.Type and returned as ListView view types. They must stay
     * between 0 and getViewTypeCount()-1, and the six values 0 to 5 fill that range exactly.
     */
    public static final int LABEL_TYPE = 0;
    public static final int AVAILABLE_TYPE = 1;
    public static final int CONNECTED_TYPE = 2;
    public static final int PROGRESS_TYPE = 3;
    public static final int TYPE_FALSE = 4;
    public static final int PREVIOUSLY_TYPE = 5;

    private DBHandler mDBHandler;
    private Model mModel;
    private MyBTTsFragment mContext;

    public MyBTTsListAdapter(Model model,MyBTTsFragment context) {
        mModel = model;
        mDBHandler = DBHandler.Instance();
        mContext = context;
    }

    @Override
    public int getCount() {
        return mModel.getModelData().size();
    }

    @Override
    public Object getItem(int position) {
        return mModel.getModelData().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView only recycles a view into a row of the same type, so this count must cover
        // every value getItemViewType can return, here 0 through 5.
        return 6;
    }


    @Override
    public int getItemViewType(int position) {
        // Any Type outside the known codes falls through to TYPE_FALSE, so an unrecognised bean
        // still gets a valid view type.
        if(mModel.getModelData().get(position).Type==LABEL_TYPE) {
            return LABEL_TYPE;
        }else if(mModel.getModelData().get(position).Type==AVAILABLE_TYPE) {
            return AVAILABLE_TYPE;
        }else if(mModel.getModelData().get(position).Type==CONNECTED_TYPE) {
            return CONNECTED_TYPE;
        }else if(mModel.getModelData().get(position).Type==PROGRESS_TYPE) {
            return PROGRESS_TYPE;
        }else if(mModel.getModelData().get(position).Type==PREVIOUSLY_TYPE) {
            return PREVIOUSLY_TYPE;
        }else {
            return TYPE_FALSE;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AvailableViewHolder available_viewholder;
        ConnectedViewHolder connected_viewholder;
        ProgressViewHolder progress_viewholder;
        LabelViewHolder label_viewholder;
        int ItemViewType = getItemViewType(position);

        switch (ItemViewType) {
            // Previously connected and available rows share the item_available layout and holder
            // code, but ListView still recycles them separately because their view types differ.
            case PREVIOUSLY_TYPE:
            case AVAILABLE_TYPE:
                // A fresh view is inflated and its child views are cached in a holder on its tag.
                // A recycled view of the same type already carries that holder, so findViewById
                // runs only once per view.
                if(convertView == null) {
                    convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_available,null);
                    available_viewholder = new AvailableViewHolder();
                    available_viewholder.vItemRL = (RelativeLayout) convertView.findViewById(R.id.my_btts_item_RL);
                    available_viewholder.vDeviceNameTV = (TextView) convertView.findViewById(R.id.my_btts_item_TV);
                    available_viewholder.vDeviceNicknameTV = (TextView) convertView.findViewById(R.id.my_btts_item_nickname_TV);
                    available_viewholder.vDevicePB = (ProgressBar) convertView.findViewById(R.id.my_btts_available_PB);
                    available_viewholder.vDeviceSpinnerIV = (ImageView) convertView.findViewById(R.id.my_btts_item_spinner_IV);
                    convertView.setTag(available_viewholder);
                }else {
                    available_viewholder = (AvailableViewHolder) convertView.getTag();
                }
                // With a stored nickname, the nickname becomes the main line and the advertised
                // ModeText moves to the second line. With no nickname or an empty one, the second
                // line is hidden.
                String nickname = getSQLiteNickname(position);
                if(nickname==null || nickname.equals("")) {
                    available_viewholder.vDeviceNameTV.setText(mModel.getModelData().get(position).ModeText);
                    available_viewholder.vDeviceNicknameTV.setVisibility(View.GONE);
                }else {
                    available_viewholder.vDeviceNicknameTV.setVisibility(View.VISIBLE);
                    available_viewholder.vDeviceNameTV.setText(nickname);
                    available_viewholder.vDeviceNicknameTV.setText(mModel.getModelData().get(position).ModeText);
                }

                // A clicked row shows the connection progress bar and spinner and grows to 55 dp;
                // otherwise it is 48 dp. Both branches set the height because a recycled view may
                // still carry the other size.
                if(mModel.getModelData().get(position).IsClicked) {
                    available_viewholder.vDevicePB.setVisibility(View.VISIBLE);
                    available_viewholder.vDevicePB.setProgress(mModel.getModelData().get(position).ProgressBarValue);
                    available_viewholder.vDeviceSpinnerIV.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params_spinner = available_viewholder.vItemRL.getLayoutParams();
                    params_spinner.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    params_spinner.height = changeDpToPixel(55);
                    available_viewholder.vItemRL.setLayoutParams(params_spinner);
                } else {
                    available_viewholder.vDevicePB.setVisibility(View.GONE);
                    available_viewholder.vDeviceSpinnerIV.setVisibility(View.GONE);
                    ViewGroup.LayoutParams params_spinner = available_viewholder.vItemRL.getLayoutParams();
                    params_spinner.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    params_spinner.height = changeDpToPixel(48);
                    available_viewholder.vItemRL.setLayoutParams(params_spinner);
                }
                break;
            case CONNECTED_TYPE:
                if(convertView == null) {
                    convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_connected, null);
                    connected_viewholder = new ConnectedViewHolder();
                    connected_viewholder.vDeviceNameTV = (TextView) convertView.findViewById(R.id.my_btts_item_connected_TV);
                    connected_viewholder.vDeviceNickNameTV = (TextView) convertView.findViewById(R.id.my_btts_item_connected_nickname_TV);
                    connected_viewholder.vDeviceInfoIV = (ImageView) convertView.findViewById(R.id.my_btts_outline_IV);
                    connected_viewholder.vInfoOutLineLL = (LinearLayout) convertView.findViewById(R.id.my_btts_outline_LL);
                    convertView.setTag(connected_viewholder);
                } else {
                    connected_viewholder = (ConnectedViewHolder) convertView.getTag();
                }
                // The listener is replaced on every bind, so the position it captures matches the
                // row a recycled view is showing now.
                connected_viewholder.vInfoOutLineLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps that NoDoubleClickUtil.isDoubleClick(1000) reports as repeats are
                        // dropped. Other taps go to the host activity with true and this row's
                        // MacAddress; the activity must implement FragmentInterface.infoListener
                        // or the cast throws ClassCastException.
                        if (NoDoubleClickUtil.isDoubleClick(1000)) {
                            return;
                        }
                        ((FragmentInterface.infoListener) mContext.getActivity()).infoClickedEvent(true,mModel.getModelData().get(position).MacAddress);
                    }
                });
                String nickname_connected = getSQLiteNickname(position);
                if(nickname_connected==null || nickname_connected.equals("")) {
                    connected_viewholder.vDeviceNameTV.setText(mModel.getModelData().get(position).ModeText);
                    connected_viewholder.vDeviceNickNameTV.setVisibility(View.GONE);
                }else {
                    connected_viewholder.vDeviceNickNameTV.setVisibility(View.VISIBLE);
                    connected_viewholder.vDeviceNameTV.setText(nickname_connected);
                    connected_viewholder.vDeviceNickNameTV.setText(mModel.getModelData().get(position).ModeText);
                }
                break;
            case PROGRESS_TYPE:
                if(convertView == null) {
                    convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_progress_bar, null);
                    progress_viewholder = new ProgressViewHolder();
                    progress_viewholder.vScanPB = (ProgressBar) convertView.findViewById(R.id.my_btts_scan_PB);
                    convertView.setTag(progress_viewholder);
                }else {
                    progress_viewholder = (ProgressViewHolder) convertView.getTag();
                }
                // The scan row only mirrors the bean's ProgressBarValue, which addScanProgressBar
                // starts at 0.
                progress_viewholder.vScanPB.setProgress(mModel.getModelData().get(position).ProgressBarValue);
                break;
            case LABEL_TYPE:
                if(convertView == null) {
                    convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_mybtts_label, null);
                    label_viewholder = new LabelViewHolder();
                    label_viewholder.vLabelNameTV = (TextView)convertView.findViewById(R.id.my_btts_label_TV);
                    convertView.setTag(label_viewholder);
                }else {
                    label_viewholder =  (LabelViewHolder) convertView.getTag();
                }
                label_viewholder.vLabelNameTV.setText(mModel.getModelData().get(position).ModeText);
                break;
            default:
                // TYPE_FALSE rows get an item_available layout with no holder and no data bound to
                // it; a recycled view is returned unchanged.
                if(convertView == null) {
                    convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_available, null);
                }
                break;
        }
        return convertView;
    }

    /**
     * Looks up the row's device address through DBHandler.getBTTData and returns the "nickname" of
     * the first record, or null when there is no record. It runs on every bind and needs a row
     * whose Device is set.
     */
    private String getSQLiteNickname(int position) {
        List<HashMap<String, String>> mSQLData = mDBHandler.getBTTData(mContext.getActivity(), true, mModel.getModelData().get(position).Device.getAddress());
        String nickname = null;
        if (mSQLData.size() != 0) {
            nickname = mSQLData.get(0).get("nickname");
        }
        return nickname;
    }

    /**
     * Converts a dp value to pixels by screen density, rounded to the nearest pixel. For example,
     * 48 at density 2.0 gives 96.5, which the cast cuts to 96; 55 at density 1.5 gives 83.
     */
    private int changeDpToPixel(float pixel) {
        float scale = mContext.getContext().getResources().getDisplayMetrics().density;
        return (int) (pixel * scale + 0.5f);
    }

    /**
     * Returns the list Model holds at call time. deviceListChange swaps in a new list, so a kept
     * reference does not follow later rebuilds.
     */
    public List<ModelBean> getmModelData() {
        return mModel.getModelData();
    }

    public Model getmModel(){
        return  mModel;
    }

    /**
     * Holder for available and previously connected rows: the name line, the optional second line,
     * the connection progress bar, the spinner, and the row container whose height follows
     * IsClicked.
     */
    private class AvailableViewHolder{
        private TextView vDeviceNameTV;
        private TextView vDeviceNicknameTV;
        private ProgressBar vDevicePB;
        private ImageView vDeviceSpinnerIV;
        private RelativeLayout vItemRL;
    }

    /**
     * Holder for connected rows; vInfoOutLineLL is the tap target that sends the info event.
     */
    private class ConnectedViewHolder{
        private TextView vDeviceNameTV;
        private TextView vDeviceNickNameTV;
        private ImageView vDeviceInfoIV;
        private LinearLayout vInfoOutLineLL;
    }

    private class ProgressViewHolder{
        private ProgressBar vScanPB;
    }

    private class LabelViewHolder{
        private TextView vLabelNameTV;
    }

}
