/*
 * Drives the schedule screen's list for one BLE device: each row's model_type picks a layout, such
 * as the title with a zone spinner, the week/month toggle, the month spinner, a horizontally paged
 * calendar, a station card or a blank spacer. The constructor finds the first day of the starting
 * month and loads watering history for both zones from DBHandler into MonthWateringData. It then
 * builds seven month labels and one week-mode and one month-mode CalendarRecyclerViewAdapter.
 * CalendarType, CalendarMonthZone, current_calendar_first_day and current_month_index are shared
 * state, changed by button clicks and spinner listeners. Those handlers either reload history into
 * the calendar adapters or call notifyDataSetChanged so getView rebuilds the rows, inflating a new
 * view each time without reusing convertView.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.Common;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.BTT2ScheduleFragment;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.BTT2SpinnerAdapter;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Bean.BTT2ScheduleListStation;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar.CalendarRecyclerViewAdapter;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar.MonthWateringData;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar.WateringInfo;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.ManualRunInfo;
import com.gardevo.btt.Util.NoDoubleClickUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Rows come from the caller's list, which this adapter keeps as the same object and hands back
 * from getModelData; positions in it also pick the zone image for station rows.
 */
public class BTT2ScheduleListAdapter extends BaseAdapter {

    private static final String TAG = BTT2ScheduleListAdapter.class.getSimpleName();

    /**
     * The fragment serves both as the source of the Activity used for inflating, strings,
     * resources and Glide requests, and as the receiver of OnImageClick and OnMoreClick callbacks.
     */
    private BTT2ScheduleFragment mContext;
    private List<BTT2ScheduleListStation> mModelData;
    /**
     * Values 0 to 7 are row kinds compared with each row's model_type in getView; WEEK_TYPE and
     * MONTH_TYPE are calendar modes, stored in CalendarType and passed to
     * CalendarRecyclerViewAdapter, not row kinds.
     */
    public static final int HEADER_TYPE = 0;
    public static final int STATION_TYPE = 1;
    public static final int TITLE_TYPE = 2;
    public static final int TITLE_SUBTITLE_TYPE = 3;
    public static final int CALENDAR_WEEK_MONTH_TYPE = 4;
    public static final int CALENDAR_MONTH_SELECTION_TYPE = 5;
    public static final int CALENDAR_TYPE = 6;
    public static final int BLANK_TYPE = 7;
    public static final int WEEK_TYPE = 8;
    public static final int MONTH_TYPE = 9;
    /**
     * Starts as WEEK_TYPE; decides which calendar adapter the calendar row receives, whether the
     * title row shows the zone spinner, and which tab underline is coloured.
     */
    private int CalendarType;
    private Date current_date;
    private Date current_date_time;
    /**
     * Seven labels: index 0 is five months before the starting month, index 5 the starting month
     * and index 6 the month after it.
     */
    private String[] month_items = new String[7];
    /**
     * Indexed by GregorianCalendar.MONTH, which counts from 0 for January, so entry 0 is
     * R.string.Jan.
     */
    public static final int[] month_id = {R.string.Jan, R.string.Feb, R.string.Mar, R.string.Apr, R.string.May, R.string.Jun, R.string.Jul, R.string.Aug, R.string.Sep, R.string.Oct, R.string.Nov, R.string.Dec,};
    /**
     * Both are replaced each time a calendar row is built, so the scroll listener always reads the
     * pair of the most recently built row.
     */
    private SnapHelper snapHelper;
    private LinearLayoutManager layoutManager;
    private BLEDevice current_device;
    /**
     * 0 means zone 1 and 1 means zone 2, matching the zone spinner positions; passed to both
     * calendar adapters.
     */
    private int CalendarMonthZone;
    /**
     * Midnight on day 1 of the month the calendar shows; shifted in place by the month spinner
     * listener, so every later history query uses the new month.
     */
    private GregorianCalendar current_calendar_first_day;

    /**
     * Index into month_items of the month currently shown; starts at 5, the starting month.
     */
    private int current_month_index;
    private MonthWateringData monthWateringData;
    /**
     * Created once in the constructor and reused by every rebuilt calendar row, so switching tabs
     * keeps each adapter's loaded month and zone.
     */
    private CalendarRecyclerViewAdapter calendarWeekAdapter;
    private CalendarRecyclerViewAdapter calendarMonthAdapter;
    /**
     * When scrolling settles, asks the PagerSnapHelper which child it snapped to and logs that
     * page's position; with no child to snap to it stops early.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                //获取当前吸附的位置
                View snapView = snapHelper.findSnapView(layoutManager);
                if (snapView == null) {
                    return;
                }
                int position = layoutManager.getPosition(snapView);
                Log.e(TAG, "scrolled position : " + position);
            }
        }
    };

    /**
     * Order matters: the month start and the history must exist before MonthWateringData and the
     * two calendar adapters are built from them.
     */
    public BTT2ScheduleListAdapter(BTT2ScheduleFragment context, List<BTT2ScheduleListStation> modelData, Date current_date_time, BLEDevice current_device) {
        mContext = context;
        mModelData = modelData;
        current_date = Common.getDayBegin(current_date_time);
        this.current_date_time = current_date_time;
        CalendarType = WEEK_TYPE;
        CalendarMonthZone = 0;
        this.current_device = current_device;
        // Truncates the start time to the first of its month, for example the 17th at 14:25
        // becomes the 1st at 00:00:00.000 of the same month.
        current_calendar_first_day = new GregorianCalendar();
        current_calendar_first_day.setTime(current_date_time);
        current_calendar_first_day.set(GregorianCalendar.DAY_OF_MONTH, 1);
        current_calendar_first_day.set(GregorianCalendar.HOUR_OF_DAY, 0);
        current_calendar_first_day.set(GregorianCalendar.MINUTE, 0);
        current_calendar_first_day.set(GregorianCalendar.SECOND, 0);
        current_calendar_first_day.set(GregorianCalendar.MILLISECOND, 0);
        // Zone indexes 0 and 1 are queried with the full start time here, whereas the spinner
        // listeners pass the month's first day.
        HashMap<Date, ArrayList<WateringInfo>> dayList1 = DBHandler.Instance().getHistoryDataByMonth(mContext.getContext(), current_device.getAddress(), 0, current_date_time);
        HashMap<Date, ArrayList<WateringInfo>> dayList2 = DBHandler.Instance().getHistoryDataByMonth(mContext.getContext(), current_device.getAddress(), 1, current_date_time);
        monthWateringData = new MonthWateringData(current_device, context.getContext(), current_date_time, dayList1, dayList2);

        // The loop runs i from -5 to 1, filling indexes 0 to 6; with a March start, index 0 holds
        // October of the prior year, because GregorianCalendar.add rolls the year as well.
        current_month_index = 5;
        for (int i = -5; i <= 1; i++) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(current_date_time);
            calendar.add(GregorianCalendar.MONTH, i);

            month_items[i + 5] = mContext.getString(month_id[calendar.get(GregorianCalendar.MONTH)]) + " " + calendar.get(GregorianCalendar.YEAR);
        }
        // Both adapters start on the same month, device, zone data and zone, differing only in the
        // mode constant.
        calendarWeekAdapter = new CalendarRecyclerViewAdapter(context.getActivity(), WEEK_TYPE, current_calendar_first_day.getTime(), current_device, monthWateringData.getZone1data(), monthWateringData.getZone2data(), CalendarMonthZone);
        calendarMonthAdapter = new CalendarRecyclerViewAdapter(context.getActivity(), MONTH_TYPE, current_calendar_first_day.getTime(), current_device, monthWateringData.getZone1data(), monthWateringData.getZone2data(), CalendarMonthZone);
    }

    @Override
    public int getCount() {
        return mModelData.size();
    }

    @Override
    public Object getItem(int position) {
        return mModelData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the row's model_type unchanged, so the switch in getView relies on rows holding one
     * of the constants above.
     */
    @Override
    public int getItemViewType(int position) {
        return mModelData.get(position).model_type;
    }

    /**
     * position is final because the click listeners built below capture it to report which row was
     * tapped.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        int listviewItemType = getItemViewType(position);
        ManualRunInfo manualRunInfo;
        switch (listviewItemType) {
            case TITLE_TYPE: {
                TitleViewHolder titleViewHolder;
                view = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_btt2_schedule_title, parent, false);
                titleViewHolder = new TitleViewHolder();
                titleViewHolder.title_rl = (RelativeLayout) view.findViewById(R.id.title_rl);
                titleViewHolder.vTitleTitle = (TextView) view.findViewById(R.id.title_title);
                titleViewHolder.vTitleSubTitle = (TextView) view.findViewById(R.id.title_subtitle);
                titleViewHolder.title_spinner = (Spinner) view.findViewById(R.id.title_spinner);
                // In week mode the subtitle is removed from the layout while the spinner stays
                // invisible but still occupies its space; month mode shows the current zone as the
                // subtitle.
                if (CalendarType == WEEK_TYPE) {
                    titleViewHolder.vTitleSubTitle.setVisibility(View.GONE);
                    titleViewHolder.title_spinner.setVisibility(View.INVISIBLE);
                } else {
                    titleViewHolder.vTitleSubTitle.setVisibility(View.VISIBLE);
                    titleViewHolder.title_spinner.setVisibility(View.VISIBLE);
                    if (CalendarMonthZone == 0) {
                        titleViewHolder.vTitleSubTitle.setText(String.format(mContext.getString(R.string.Zone), "1"));
                    } else {
                        titleViewHolder.vTitleSubTitle.setText(String.format(mContext.getString(R.string.Zone), "2"));
                    }
                    // Spinner entries follow the order of CalendarMonthZone, so entry 0 is zone 1
                    // and entry 1 is zone 2.
                    String[] Zone = new String[2];
                    Zone[0] = String.format(mContext.getString(R.string.Zone), "1");
                    Zone[1] = String.format(mContext.getString(R.string.Zone), "2");
                    BTT2SpinnerAdapter btt2SpinnerAdapter = new BTT2SpinnerAdapter(mContext.getActivity(), 0, Zone, true);
                    titleViewHolder.title_spinner.setAdapter(btt2SpinnerAdapter);
                }

                // Tapping anywhere on the title row opens the zone spinner, but only in month
                // mode.
                titleViewHolder.title_rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e(TAG, "vTitleSelectionBtn " + position);
                        NoDoubleClickUtil.isDoubleClick(1000);
                        if (CalendarType == WEEK_TYPE) {
                            return;
                        } else {
                            titleViewHolder.title_spinner.performClick();
                        }
                    }
                });

                // The listener is attached before the stored zone is selected, so a rebuilt title
                // row shows the zone chosen earlier rather than the first entry.
                titleViewHolder.title_spinner.setOnItemSelectedListener(onZoneSelectedListener);
                titleViewHolder.title_spinner.setSelection(CalendarMonthZone);
            }
            break;
            case CALENDAR_WEEK_MONTH_TYPE:
                view = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_btt2_schedule_week_month, parent, false);
                WeekMonthSelectionViewHolder weekMonthSelectionViewHolder;
                weekMonthSelectionViewHolder = new WeekMonthSelectionViewHolder();
                weekMonthSelectionViewHolder.vWeekBtn = (Button) view.findViewById(R.id.selection_week_btn);
                weekMonthSelectionViewHolder.vMonthBtn = (Button) view.findViewById(R.id.selection_month_btn);
                weekMonthSelectionViewHolder.vWeekBottomIV = (ImageView) view.findViewById(R.id.selection_week_bottom_iv);
                weekMonthSelectionViewHolder.vMonthBottomIV = (ImageView) view.findViewById(R.id.selection_month_bottom_iv);
                // The coloured underline marks the active tab and the other is made transparent.
                if (CalendarType == WEEK_TYPE) {
                    weekMonthSelectionViewHolder.vWeekBottomIV.setBackgroundColor(mContext.getResources().getColor(R.color.navigationFirst));
                    weekMonthSelectionViewHolder.vMonthBottomIV.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
                } else {
                    weekMonthSelectionViewHolder.vWeekBottomIV.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
                    weekMonthSelectionViewHolder.vMonthBottomIV.setBackgroundColor(mContext.getResources().getColor(R.color.navigationFirst));
                }
                // Switching mode only changes CalendarType; notifyDataSetChanged makes the list
                // call getView again, so the title, tabs and calendar row are rebuilt with the
                // other adapter.
                weekMonthSelectionViewHolder.vWeekBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e(TAG, "vWeekBtn");
                        NoDoubleClickUtil.isDoubleClick(1000);
                        CalendarType = WEEK_TYPE;
                        notifyDataSetChanged();
                    }
                });
                weekMonthSelectionViewHolder.vMonthBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e(TAG, "vMonthBtn");
                        NoDoubleClickUtil.isDoubleClick(1000);

                        CalendarType = MONTH_TYPE;
                        notifyDataSetChanged();
                    }
                });

                break;
            case CALENDAR_MONTH_SELECTION_TYPE:
                view = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_btt2_schedule_month_selection, parent, false);
                Spinner title_month_selection_sp = (Spinner) view.findViewById(R.id.month_selection_sp);
                // Restoring current_month_index keeps the chosen month after a rebuild; the
                // listener ignores that re-selection when data is already loaded.
                BTT2SpinnerAdapter btt2SpinnerAdapter = new BTT2SpinnerAdapter(mContext.getActivity(), 0, month_items, false);
                title_month_selection_sp.setAdapter(btt2SpinnerAdapter);
                title_month_selection_sp.setOnItemSelectedListener(onItemSelectedListener);
                title_month_selection_sp.setSelection(current_month_index);
                break;
            case CALENDAR_TYPE:
                view = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_btt2_schedule_calendar, parent, false);
                RecyclerView calendar_rv = (RecyclerView) view.findViewById(R.id.calendar_rv);

                // A fresh horizontal layout manager and PagerSnapHelper are made per build and
                // stored in the fields, so the calendar scrolls and snaps one page at a time.
                layoutManager = new LinearLayoutManager(mContext.getActivity(), RecyclerView.HORIZONTAL, false);
                calendar_rv.setLayoutManager(layoutManager);
                snapHelper = new PagerSnapHelper();
                snapHelper.attachToRecyclerView(calendar_rv);
                // The adapter follows CalendarType at build time; a mode change takes effect only
                // after the row is rebuilt.
                calendar_rv.setAdapter(getCalendarAdapter());
                calendar_rv.addOnScrollListener(onScrollListener);

                break;
            case STATION_TYPE:
                // Each station row carries its own ManualRunInfo, which receives the row's play
                // bar, progress bar and start label through setView and is kept in the holder.
                manualRunInfo = mModelData.get(position).manualRunInfo;
                view = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_btt2_schedule_station, parent, false);
                StationViewHolder stationViewHolder;
                stationViewHolder = new StationViewHolder();
                stationViewHolder.card_number_tv = (TextView) view.findViewById(R.id.card_number_tv);
                stationViewHolder.card_name_tv = (TextView) view.findViewById(R.id.card_name_tv);
                stationViewHolder.vCardDescription1 = (TextView) view.findViewById(R.id.card_description1);
                stationViewHolder.vCardDescription2 = (TextView) view.findViewById(R.id.card_description2);
                stationViewHolder.vCardDescriptionIcon = (ImageView) view.findViewById(R.id.card_description_icon);
                stationViewHolder.vCardImage = (ImageView) view.findViewById(R.id.card_image);
                stationViewHolder.vCardMoreBtn = (Button) view.findViewById(R.id.btn_card_more);
                stationViewHolder.vPlayBarRL = (RelativeLayout) view.findViewById(R.id.play_bar_rl);
                stationViewHolder.vCardBottomRL = (RelativeLayout) view.findViewById(R.id.card_bottom_rl);
                stationViewHolder.vPlayProgressBar = (ProgressBar) view.findViewById(R.id.play_bar_pb);
                stationViewHolder.vPlayStart = (TextView) view.findViewById(R.id.play_start_tv);
                stationViewHolder.vPlayEnd = (TextView) view.findViewById(R.id.play_end_tv);
                // The number is the list position plus one, so the row at position 0 shows 1.
                stationViewHolder.card_number_tv.setText(String.format("%d", position + 1));
                stationViewHolder.card_name_tv.setText(mModelData.get(position).card_name);
                stationViewHolder.vCardDescription1.setText(mModelData.get(position).card_description1);
                stationViewHolder.vCardDescription2.setText(mModelData.get(position).card_description2);
                stationViewHolder.vCardDescriptionIcon.setVisibility(mModelData.get(position).isRaindelay ? View.VISIBLE : View.GONE);
                if (mModelData.get(position).isOn) {
                    stationViewHolder.vCardBottomRL.setBackgroundColor(mContext.getResources().getColor(R.color.btn_blue_background));
                } else {
                    stationViewHolder.vCardBottomRL.setBackgroundColor(mContext.getResources().getColor(R.color.snack_bar_color));
                }
                manualRunInfo.setView(stationViewHolder.vPlayBarRL, stationViewHolder.vPlayProgressBar, stationViewHolder.vPlayStart);
                stationViewHolder.manualRunInfo = manualRunInfo;
                // The start label shows elapsed seconds and the end label the remainder: with a
                // maximum of 600 and progress 150, they show 150 and 450 seconds as formatted by
                // Common.secToTimeStr.
                stationViewHolder.vPlayStart.setText(Common.secToTimeStr(manualRunInfo.getProgress().intValue()));
                stationViewHolder.vPlayEnd.setText(Common.secToTimeStr(manualRunInfo.getMaxValue() - manualRunInfo.getProgress().intValue()));
                stationViewHolder.vPlayProgressBar.setMax(manualRunInfo.getMaxValue());
                stationViewHolder.vPlayProgressBar.setProgress(manualRunInfo.getProgress().intValue());
                // The play bar appears only in the RUNNING or IDLE state; every other state hides
                // it.
                if (manualRunInfo.getManualRunState() == ManualRunInfo.ManualRunState.RUNNING || manualRunInfo.getManualRunState() == ManualRunInfo.ManualRunState.IDLE) {
                    stationViewHolder.vPlayBarRL.setVisibility(View.VISIBLE);
                } else {
                    stationViewHolder.vPlayBarRL.setVisibility(View.GONE);
                }

                stationViewHolder.vCardImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e(TAG, "vCardImage " + position);

                        // A second tap within 1000 ms is dropped; otherwise the fragment gets the
                        // row position and the tapped view.
                        if (NoDoubleClickUtil.isDoubleClick(1000))
                            return;
                        mContext.OnImageClick(position, v);
                    }
                });
                // Position 0 is treated as zone 1 and any other position as zone 2, both for the
                // default drawable and for the stored image below.
                if (position == 0)
                    Glide.with(mContext).load(R.drawable.img_default_01).into(stationViewHolder.vCardImage);
                else
                    Glide.with(mContext).load(R.drawable.img_default_02).into(stationViewHolder.vCardImage);
                Bitmap bitmap;
                if (position == 0)
                    bitmap = DBHandler.Instance().getZone1Image(mContext.getContext(), mModelData.get(position).address);
                else
                    bitmap = DBHandler.Instance().getZone2Image(mContext.getContext(), mModelData.get(position).address);
                // When no image is stored for the zone, the default drawable loaded above stays in
                // place; a stored one cancels that load, which would land after it.
                if (bitmap != null) {
                    Glide.with(mContext).clear(stationViewHolder.vCardImage);
                    stationViewHolder.vCardImage.setImageBitmap(bitmap);
                }
                // Same 1000 ms guard as the image; the fragment's OnMoreClick receives the
                // position and button.
                stationViewHolder.vCardMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e(TAG, "vCardMoreBtn " + position);
                        if (NoDoubleClickUtil.isDoubleClick(1000))
                            return;

                        mContext.OnMoreClick(position, v);
                    }
                });
                break;
            case BLANK_TYPE:
                // A bare View with fixed layout params acts as a spacer row between the other
                // rows.
                view = new View(mContext.getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 32);//第一个参数为布局的宽度，第二个为高度，单位为像素
                view.setLayoutParams(params);
                break;
        }
        return view;
    }

    /**
     * Any mode other than WEEK_TYPE gets the month adapter.
     */
    private CalendarRecyclerViewAdapter getCalendarAdapter() {
        if (CalendarType == WEEK_TYPE)
            return calendarWeekAdapter;
        else
            return calendarMonthAdapter;
    }


    /**
     * Handles the zone spinner: ignored in week mode; in month mode it stores the zone, updates
     * the subtitle and reloads both zones' history for the shown month into the month adapter
     * only.
     */
    private Spinner.OnItemSelectedListener onZoneSelectedListener = new Spinner.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (CalendarType == WEEK_TYPE)
                return;

            CalendarMonthZone = position;
            // Relies on the spinner's grandparent being the title RelativeLayout that contains
            // title_subtitle; a change to that nesting makes this cast or lookup fail.
            RelativeLayout parent_parent_layout = (RelativeLayout) parent.getParent().getParent();
            TextView vTitle = (TextView) parent_parent_layout.findViewById(R.id.title_subtitle);
            if (CalendarMonthZone == 0) {
                vTitle.setText(String.format(mContext.getString(R.string.Zone), "1"));
            } else {
                vTitle.setText(String.format(mContext.getString(R.string.Zone), "2"));
            }

            HashMap<Date, ArrayList<WateringInfo>> dayList1 = DBHandler.Instance().getHistoryDataByMonth(mContext.getContext(), current_device.getAddress(), 0, current_calendar_first_day.getTime());
            HashMap<Date, ArrayList<WateringInfo>> dayList2 = DBHandler.Instance().getHistoryDataByMonth(mContext.getContext(), current_device.getAddress(), 1, current_calendar_first_day.getTime());
            monthWateringData.setCurrentMonth(current_device, current_calendar_first_day, dayList1, dayList2);
            calendarMonthAdapter.setCalendar(CalendarType, current_calendar_first_day.getTime(), monthWateringData.getZone1data(), monthWateringData.getZone2data(), CalendarMonthZone);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Handles the month spinner: it skips only when the same month is chosen and data is already
     * loaded, so the first selection still loads history if none is present.
     */
    private Spinner.OnItemSelectedListener onItemSelectedListener = new Spinner.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == current_month_index && monthWateringData.hasData())
                return;

            // For example, moving from index 5 to index 3 gives an offset of -2, so the first day
            // moves back two months and the index becomes 3.
            int offset_month = position - current_month_index;
            // Day 1 exists in every month, so adding months never shifts the day; the year rolls
            // over as needed.
            current_calendar_first_day.add(GregorianCalendar.MONTH, offset_month);
            current_month_index = position;

            HashMap<Date, ArrayList<WateringInfo>> dayList1 = DBHandler.Instance().getHistoryDataByMonth(mContext.getContext(), current_device.getAddress(), 0, current_calendar_first_day.getTime());
            HashMap<Date, ArrayList<WateringInfo>> dayList2 = DBHandler.Instance().getHistoryDataByMonth(mContext.getContext(), current_device.getAddress(), 1, current_calendar_first_day.getTime());
            monthWateringData.setCurrentMonth(current_device, current_calendar_first_day, dayList1, dayList2);
            // Both adapters get the new month with their own mode constant, keeping the week and
            // month views on the same month whichever tab is showing.
            calendarWeekAdapter.setCalendar(WEEK_TYPE, current_calendar_first_day.getTime(), monthWateringData.getZone1data(), monthWateringData.getZone2data(), CalendarMonthZone);
            calendarMonthAdapter.setCalendar(MONTH_TYPE, current_calendar_first_day.getTime(), monthWateringData.getZone1data(), monthWateringData.getZone2data(), CalendarMonthZone);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Returns the list the adapter draws, so callers that change it must call notifyDataSetChanged
     * for the rows to update.
     */
    public List<BTT2ScheduleListStation> getModelData() {
        return mModelData;
    }

    /**
     * Holders are created and filled within a single getView call and are not attached to the
     * view, so each rebuild looks up its views again.
     */
    private class WeekMonthSelectionViewHolder {
        private Button vWeekBtn;
        private Button vMonthBtn;
        private ImageView vWeekBottomIV;
        private ImageView vMonthBottomIV;

    }

    private class TitleViewHolder {
        private RelativeLayout title_rl;
        private TextView vTitleTitle;
        private TextView vTitleSubTitle;
        private Button vTitleSelectionBtn;
        private Spinner title_spinner;
    }


    /**
     * Besides its views, the station holder keeps the row's ManualRunInfo that was given the play
     * bar views.
     */
    private class StationViewHolder {
        private TextView card_number_tv;
        private TextView card_name_tv;
        private TextView vCardDescription1;
        private TextView vCardDescription2;
        private ImageView vCardDescriptionIcon;
        private ImageView vCardImage;
        private Button vCardMoreBtn;
        private ManualRunInfo manualRunInfo;
        private RelativeLayout vPlayBarRL;
        private RelativeLayout vCardBottomRL;
        private ProgressBar vPlayProgressBar;
        private TextView vPlayStart;
        private TextView vPlayEnd;

    }


}
