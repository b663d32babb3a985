/*
 * Builds and holds the ordered rows the adapter shows. The order is an optional Connected label
 * and connected devices, then the Available label with the scan progress row and unconnected
 * devices, then an optional Previously label with stored devices. deviceListChange rebuilds the
 * whole list from a device scan and swaps in a new list object. It keeps the progress row, and it
 * keeps click and progress state for rows that are still available. addScanProgressBar finds the
 * Available label by its text, so initModel must set the label texts before the list is built or
 * changed.
 */
package com.gardevo.btt.MyBTTsTAB.Model;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.MyBTTsTAB.Adapter.MyBTTsListAdapter;
import com.gardevo.btt.MyBTTsTAB.Bean.ModelBean;

import java.util.ArrayList;
import java.util.List;

public class Model {

    /**
     * Set by initModel and copied into label rows; getAvailableLabelPosition recognises the
     * Available label by comparing against this text.
     */
    private String ConnectedLabelText;
    private String AvailableLabelText;
    private String PreviouslyLabelText;

    /**
     * Package-private; deviceListChange replaces this list instead of clearing it.
     */
    List<ModelBean> mModelData = new ArrayList<>();

    private ModelBean getConnectedLabel(){
        ModelBean ConnectedLabelBean = new ModelBean();
        ConnectedLabelBean.ModeText = ConnectedLabelText;
        ConnectedLabelBean.Type = MyBTTsListAdapter.LABEL_TYPE;
        return ConnectedLabelBean;
    }

    private ModelBean getAvailableLabel(){
        ModelBean AvailableLabelBean = new ModelBean();
        AvailableLabelBean.ModeText = AvailableLabelText;
        AvailableLabelBean.Type = MyBTTsListAdapter.LABEL_TYPE;
        return AvailableLabelBean;
    }

    public ModelBean getPreviouslyLabel(){
        ModelBean PreviouslyLabelBean = new ModelBean();
        PreviouslyLabelBean.ModeText = PreviouslyLabelText;
        PreviouslyLabelBean.Type = MyBTTsListAdapter.LABEL_TYPE;
        return PreviouslyLabelBean;
    }

    /**
     * Matches by address, and only on rows that have a Device, so labels and the progress row are
     * skipped. Returns the first match or null. During a rebuild it still searches the previous
     * list.
     */
    private ModelBean findModelBeanByDevice(BLEDevice device){
        int size = mModelData.size();
        for(int i=0;i<size;i++){
            if(mModelData.get(i).Device != null && mModelData.get(i).Device.getAddress().equals(device.getAddress()))
                return mModelData.get(i);
        }
        return null;
    }

    //Finds the scan progress bar entry, if any.
    private ModelBean isScanning(List<ModelBean> mModelData) {
        int size = mModelData.size();
        for(int i=0; i<size ;i++){
            if(mModelData.get(i).Type == MyBTTsListAdapter.PROGRESS_TYPE){
                return mModelData.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the index of the first label row whose text equals AvailableLabelText, or -1. Each
     * label's ModeText is dereferenced, so label texts must be set.
     */
    private int getAvailableLabelPosition(){
        int size = mModelData.size();
        for(int i=0; i<size ;i++){
            ModelBean Bean = mModelData.get(i);
            if(Bean.Type == MyBTTsListAdapter.LABEL_TYPE && Bean.ModeText.equals(AvailableLabelText))
                return i;
        }
        return -1;
    }

    public int getScanProgressBarIndex() {
        int size = mModelData.size();
        for (int i = 0; i < size; i++) {
            if (mModelData.get(i).Type == MyBTTsListAdapter.PROGRESS_TYPE)
                return i;
        }
        return -1;
    }

    /**
     * Only AVAILABLE rows count, so a clicked previously connected row is not found.
     */
    public int getClickedIndex() {
        int size = mModelData.size();
        for (int i = 0; i < size; i++) {
            ModelBean Bean = mModelData.get(i);
            if (Bean.Type == MyBTTsListAdapter.AVAILABLE_TYPE && Bean.IsClicked == true)
                return i;
        }
        return -1;
    }

    public void addScanProgressBar(){
        ModelBean progressBean = new ModelBean();
        progressBean.ProgressBarValue = 0;
        progressBean.Type = MyBTTsListAdapter.PROGRESS_TYPE;
        // The progress row goes right below the Available label; a label at index 3 puts it at 4.
        // With no label found, -1+1 gives 0 and the row goes first. Appending covers an index that
        // equals the list size.
        int index = getAvailableLabelPosition()+1;
        if(index>=mModelData.size())
            mModelData.add(progressBean);
        else
            mModelData.add(index,progressBean);
    }

    public void removeScanProgressBar(){
        // Does nothing when no progress row exists.
        int index = getScanProgressBarIndex();
        if(index!=-1)
            mModelData.remove(index);
    }

    public void addPreviouslyConnectedDevices(List<BLEDevice> sqLiteDeviceList) {
        // An empty source adds nothing, not even the label. Otherwise the label and device rows
        // are appended after whatever the list already holds.
        if(sqLiteDeviceList.size()==0){
            return;
        }
        mModelData.add(getPreviouslyLabel());
        for(int i=0; i<sqLiteDeviceList.size();i++){
            BLEDevice Device = sqLiteDeviceList.get(i);
            ModelBean modelBean = new ModelBean();
            modelBean.Type = MyBTTsListAdapter.PREVIOUSLY_TYPE;
            modelBean.Device = Device;
            modelBean.ModeText = Device.getLocalName();
            modelBean.MacAddress = Device.getAddress();
            mModelData.add(modelBean);
        }
    }

    public void deviceListChange(List<BLEDevice> BLEDeviceList) {
        boolean hasPreviouslyConnected = false;
        // The progress row is taken from the old list so that the same object, with its
        // ProgressBarValue, can be put back after the rebuild.
        ModelBean isScanningBean = isScanning(mModelData);

        List<ModelBean> availableBeanList = new ArrayList<>();
        List<Integer> connectBeanIndex = new ArrayList<>();
        //No device list: only the available label is shown
        if(BLEDeviceList==null){
            availableBeanList.add(getAvailableLabel());
            mModelData = availableBeanList;
            return;
        }

        //把有connection與沒有connection的分開來,然後再一次一次把connection的放在前面,後面再放連線以外的就好
        for(int i=0;i<BLEDeviceList.size();i++){
            BLEDevice Device = BLEDeviceList.get(i);
            ModelBean beanTemp = new ModelBean();
            // Stored devices are checked first, so a device for which isSQLData is true goes under
            // Previously even if it is connected.
            if(Device.isSQLData()){
                hasPreviouslyConnected = true;
                beanTemp.Type = MyBTTsListAdapter.PREVIOUSLY_TYPE;
                beanTemp.Device = Device;
                beanTemp.ModeText = Device.getLocalName();
                beanTemp.MacAddress = Device.getAddress();
            }else {
                if (BLEDeviceList.get(i).isConnected()) {
                    beanTemp.Type = MyBTTsListAdapter.CONNECTED_TYPE;
                    // Saving i works because each device adds exactly one bean, so index i in
                    // availableBeanList is this bean.
                    connectBeanIndex.add(i);
                } else {
                    beanTemp.Type = MyBTTsListAdapter.AVAILABLE_TYPE;
                }
                beanTemp.Device = Device;
                beanTemp.ModeText = Device.getLocalName();
                beanTemp.MacAddress = Device.getAddress();
            }
            // This still searches the old list, because mModelData is replaced only at the end.
            ModelBean beanOld = findModelBeanByDevice(Device);
            // Only a row still waiting under Available keeps its click and progress.
            if(beanOld == null || beanTemp.Type != MyBTTsListAdapter.AVAILABLE_TYPE){
                beanTemp.IsClicked = false;
                beanTemp.ProgressBarValue = 0;
            }else{
                beanTemp.IsClicked = beanOld.IsClicked;
                beanTemp.ProgressBarValue = beanOld.ProgressBarValue;
            }
            availableBeanList.add(beanTemp);
        }
        //把有connection的放在前面
        List<ModelBean> temp = new ArrayList<>();
        // Worked order: devices A (connected), B (not connected) and C (stored), with scanning on,
        // give Connected label, A, Available label, progress row, B, Previously label, C. With no
        // connected device, the Connected label is left out.
        if(connectBeanIndex.size()>0) {
            temp.add(getConnectedLabel());//將Connected的label加入最上面;
            for(Integer index :connectBeanIndex){
                temp.add(availableBeanList.get(index));
            }
        }
        //將Available的Label以及progressbar加入
        temp.add(getAvailableLabel());
        // The same progress bean from the old list goes back right under the Available label, so
        // its current value survives the rebuild.
        if(isScanningBean != null){
            temp.add(isScanningBean);
        }

        //將沒有connection的放在後面
        for(ModelBean i:availableBeanList){
            if(i.Type == MyBTTsListAdapter.AVAILABLE_TYPE){
                temp.add(i);
            }
        }

        if(hasPreviouslyConnected){
            temp.add(getPreviouslyLabel());
            for(ModelBean i:availableBeanList){
                if(i.Type == MyBTTsListAdapter.PREVIOUSLY_TYPE){
                    temp.add(i);
                }
            }
        }

        // The adapter sees the new list on its next call because it always asks Model for the
        // list.
        mModelData = temp;
    }

    public List<ModelBean> getModelData() {
        return mModelData;
    }

    public void initModel(String ConnectedLabelText,String AvaiableLabelText){
        // This two-argument form leaves PreviouslyLabelText unchanged, so Previously labels keep
        // whatever was set before, or null if nothing was.
        this.ConnectedLabelText = ConnectedLabelText;
        this.AvailableLabelText = AvaiableLabelText;
    }

    public void initModel(String ConnectedLabelText,String AvaiableLabelText,String PreviouslyLabelText){
        this.ConnectedLabelText = ConnectedLabelText;
        this.AvailableLabelText = AvaiableLabelText;
        this.PreviouslyLabelText = PreviouslyLabelText;
    }

}
