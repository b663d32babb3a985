/*
 * Queues Bluetooth LE read, write and notify actions for one device and runs them one at a time,
 * reporting each result to an Android Handler. The add and get/set/notify methods only append
 * entries to a shared list. startActions binds a device and runs the first entry. Each
 * doNextCommand call runs at most one entry and posts an ACTION_DONE message, so the receiver must
 * call doNextCommand again to move on. endActions, reached after the last entry or too many
 * failures, clears the list and the device.
 */
package com.gardevo.btt.BLEService;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CommandHandler {
	private static final String TAG = CommandHandler.class.getSimpleName();
	private static final boolean DEBUG = true;
	/**
	 * Value of Message.what for every per-action result; Message.obj is the CommandAction that was
	 * just attempted.
	 */
	public static  final int ACTION_DONE = 8987;
	private static CommandHandler mCommandHandler = null;
	/**
	 * Pending actions in queue order; they stay in the list after they run and are removed only by
	 * endActions.
	 */
	private List<CommandAction> actionList = new ArrayList<CommandAction>();
	/**
	 * Index of the entry last attempted; -1 means nothing has run yet, so the first increment
	 * selects entry 0.
	 */
	private int commandIndex;
	/**
	 * Counts consecutive failures of the current entry; a success resets it to 0.
	 */
	private int retry;
	private BLEDevice currentDevice;
	// normally = 1, BTT2 = 2
	private int device_version=1;
	/**
	 * Created lazily on first call, so every caller shares one queue and one cursor.
	 */
	public static CommandHandler Instance(){
		if(mCommandHandler == null) mCommandHandler = new CommandHandler();
		return mCommandHandler;
	}
	private boolean readCommand(BLEDevice device, String serviceName, String c){
		return device.readCharacteristic(device.getCharacteristic(serviceName, c));
	}
	private boolean turnOnNotification(BLEDevice device, String serviceName, String c){
		return device.setCharacteristicNotification(device.getCharacteristic(serviceName, c), true);
	}	
	/**
	 * The payload is converted by BTT or BTT2 depending on the device's own reported version; any
	 * value other than 2 takes the BTT path.
	 */
	private boolean writeCommand(BLEDevice device, String serviceName, String c, String commandHexValue){
		if (device.getDeviceVersion() == 1){				
			return device.writeCharacteristic(device.getCharacteristic(serviceName, c), BTT.getCommand(c, commandHexValue));
		}else if (device.getDeviceVersion() == 2){				
			return device.writeCharacteristic(device.getCharacteristic(serviceName, c), BTT2.getCommand(c, commandHexValue));
		}else{			
			return device.writeCharacteristic(device.getCharacteristic(serviceName, c), BTT.getCommand(c, commandHexValue));
		}
	}
	
	/**
	 * Entries start with isSuccess false, and hexValue is null for reads and notifies. An entry
	 * added during a run still executes, because doNextCommand checks the list size on each call.
	 */
	public void addAction(CommandAction.actionType type, String serviceName, String characteristic, String commandHexValue){
		CommandAction command = new CommandAction();
		command.action = type;
		command.service = serviceName;
		command.characteristic = characteristic;
		command.hexValue = commandHexValue;
		command.isSuccess = false;
		actionList.add(command);
	}
	public void setBTT2DeviceVersion(){		
		this.device_version=2;
	}
	/**
	 * Returns false when the BLE call reports failure or throws, and doNextCommand treats both the
	 * same way. The sleep runs after the call whatever its result, and it blocks the calling
	 * thread.
	 */
	private boolean doAction(CommandAction a){
		boolean res = false;
		try{
			switch(a.action){
			case READ:
				res = readCommand(currentDevice, a.service, a.characteristic);
				break;
			case WRITE:
				res = writeCommand(currentDevice, a.service, a.characteristic, a.hexValue);
				break;
			case NOTIFY:
				res = turnOnNotification(currentDevice, a.service, a.characteristic);
				break;
			}
			// Fixed pauses of 100 ms after a read, 200 ms after a write and 250 ms after a notify
			// are applied before the next entry can be issued.
			switch(a.action){
			case READ:
				SystemClock.sleep(100);
				break;
			case WRITE:
				SystemClock.sleep(200);
				break;
			case NOTIFY:
				SystemClock.sleep(250);
				break;
			}
		}catch(Exception ex){
			Log.e(TAG, ex.toString());
		}
		return res;
	}
	public int getActionListSize(){
		return actionList.size();
	}
	/**
	 * Resets the cursor and retry count so a queue built after an earlier run starts from its
	 * first entry.
	 */
	public void startActions(BLEDevice d, Handler h){
		Log.e(TAG, "=====startActions=====");
		retry = 0;
		commandIndex = -1;
		currentDevice = d;
		for(CommandAction c : actionList){
			Log.e(TAG, "Type:"+c.action+" c:"+c.characteristic + " value:"+c.hexValue);
		}
		doNextCommand(h);
	}
	/**
	 * Leaves retry as it is; startActions resets it.
	 */
	public void endActions(){
		commandIndex = -1;
		actionList.clear();
		currentDevice = null;
		Log.e(TAG, "======endActions======");
	}
	/**
	 * Example: with three entries, if entry 1 fails, the index goes back to 0, so the next call
	 * retries entry 1.
	 */
	public void doNextCommand(Handler h){
		boolean res;
		commandIndex++;
		if(commandIndex < actionList.size()){
			try{
				CommandAction a = actionList.get(commandIndex);
				res = doAction(a);
				if(!res){
					Log.e(TAG, "doAction failed:"+ commandIndex + " " + actionList.get(commandIndex).characteristic);
					retry++;
					// After the tenth consecutive failure the run is abandoned: endActions empties
					// the list, but the failed action is still reported below with isSuccess
					// false.
					if(retry < 10){
						Log.e(TAG, "doAction retry:"+ commandIndex + " " + actionList.get(commandIndex).characteristic);
						commandIndex--;
					}else endActions();
				}else{
					Log.e(TAG, "doAction success:"+ commandIndex + " " + actionList.get(commandIndex).characteristic);
					retry = 0;
				}
				// Posted on success and on failure alike, so the receiver must read isSuccess to
				// tell which happened.
				a.isSuccess = res;
				obtainMessage(h, a);
			}catch(Exception ex){
				Log.e(TAG, ex.toString());
				endActions();
			}
		}else{
			// Reached once the cursor passes the last entry. Another call after that increments
			// from -1 against an empty list and lands here again.
			endActions();
		}
	}
	/**
	 * With a null Handler the action still runs, but its result is only logged.
	 */
	private void obtainMessage(Handler h, Object o){
		if(h != null)
			h.obtainMessage(ACTION_DONE, o).sendToTarget();
		else
			Log.e(TAG, "ACTION_DONE handler null");
	}
	//180A 2A26 / 180F 2A19
	public void getDeviceVersion(){
		// Each get, set and notify helper below queues exactly one entry for the service and
		// characteristic pair named in the comment above it.
		addAction(CommandAction.actionType.READ, "180A", "2A26", null);		
	}
	public void getBatteryFromDevice(){
		addAction(CommandAction.actionType.READ, "180F", "2A19", null);
	}
	public void notifyBatterStatus(){
		addAction(CommandAction.actionType.NOTIFY, "180F", "2A19", null);
	}
	//FCC0 FCC1
	public void getPassword(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCC1", null);
	}
	public void setPassword(String password){
		// Write payloads are built by BTT when the entry is queued, even for a BTT2 device;
		// writeCommand converts them only when the entry is sent.
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCC1", BTT.FCC1(password));
	}
	//FCC0 FCC2
	public void getCurrentModelInfo(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCC2", null);
	}
	//FCC0 FCC3
	public void getSelectModel(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCC3", null);
	}
	public void setSelectModel(int model){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCC3", BTT.FCC3(model));
	}
	//FCC0 FCC4
	public void getTimeDateInfo(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCC4", null);
	}
	public void setTimeDateInfo(){
		// BTT.FCD4() is evaluated at queue time, not when the write is actually sent.
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCC4", BTT.FCC4());
	}
	//FCC0 FCD1
	public void getTimerDetail(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCD1", null);
	}
	public void notifyTimerDetail(){
		addAction(CommandAction.actionType.NOTIFY, "FCC0", "FCD1", null);
	}
	//FCC0 FCD2
	public void getTimerRunTime(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCD2", null);
	}
	public void setTimerRunTime(int hours, int minutes){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCD2", BTT.FCD2(hours, minutes));
	}
	public void notifyTimerRunTime(){
		addAction(CommandAction.actionType.NOTIFY, "FCC0", "FCD2", null);
	}
	//FCC0 FCD3
	public void getTimerWaterDays(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCD3", null);
	}
	/**
	 * All three arguments are passed straight to BTT.FCD3 without checks here, so range rules are
	 * whatever that builder applies.
	 */
	public void setTimerWaterDays(List<Boolean> values, boolean evenDays, int oddDays){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCD3", BTT.FCD3(values, evenDays, oddDays));
	}
	//FCC0 FCD4
	public void getTimerStartTime1(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCD4", null);
	}
	public void setTimerStartTime1(int hours, int minutes){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCD4", BTT.FCD4(hours, minutes));
	}
	//FCC0 FCD5
	public void getTimerStartTime2(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCD5", null);
	}
	public void setTimerStartTime2(int hours, int minutes, boolean realTime){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCD5", BTT.FCD5(hours, minutes, realTime));
	}	
	//FCC0 FCD6
	public void getTimerRainDelay(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCD6", null);
	}
	public void setTimerRainDelay(int days){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCD6", BTT.FCD6(days));
	}
	public void notifyTimerRainDelay(){
		addAction(CommandAction.actionType.NOTIFY, "FCC0", "FCD6", null);
	}
	//FCC0 FCD7
	public void setTimerAuto(){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCD7", BTT.FCD7());
	}
	//FCC0 FCD8
	public void setTimerOff(){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCD8", BTT.FCD8());
	}
	//FCC0 FCD9
	public void getTimerManual(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCD9", null);
	}
	public void setTimerManual(boolean online, int duration){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCD9", BTT.FCD9(online, duration));
	}
	public void notifyTimerManual(){
		addAction(CommandAction.actionType.NOTIFY, "FCC0", "FCD9", null);
	}	
	//FCC0 FCE1
	public void getCyclingDetail(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCE1", null);
	}
	public void notifyCyclingDetail(){
		addAction(CommandAction.actionType.NOTIFY, "FCC0", "FCE1", null);
	}	
	//FCC0 FCE2
	public void getCyclingStartTime1(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCE2", null);
	}
	public void setCyclingStartTime1(int hours, int minutes){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCE2", BTT.FCE2(hours, minutes));
	}
	//FCC0 FCE3
	public void getCyclingEndTime1(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCE3", null);
	}
	public void setCyclingEndTime1(int hours, int minutes){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCE3", BTT.FCE3(hours, minutes));
	}
	//FCC0 FCE4
	public void getCyclingStartTime2(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCE4", null);
	}
	public void setCyclingStartTime2(int hours, int minutes, boolean realTime){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCE4", BTT.FCE4(hours, minutes, realTime));
	}	
	//FCC0 FCE5
	public void getCyclingEndTime2(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCE5", null);
	}
	public void setCyclingEndTime2(int hours, int minutes, boolean realTime){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCE5", BTT.FCE5(hours, minutes, realTime));
	}
	//FCC0 FCE6
	public void getCyclingRunTime(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCE6", null);
	}
	public void setCyclingRunTime(int hours, int minutes, int seconds){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCE6", BTT.FCE6(hours, minutes, seconds));
	}
	public void notifyCyclingRunTime(){
		addAction(CommandAction.actionType.NOTIFY, "FCC0", "FCE6", null);
	}
	//FCC0 FCE7
	public void getCyclingSoakTime(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCE7", null);
	}
	public void setCyclingSoakTime(int hours, int minutes, int seconds){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCE7", BTT.FCE7(hours, minutes, seconds));
	}
	public void notifyCyclingSoakTime(){
		addAction(CommandAction.actionType.NOTIFY, "FCC0", "FCE7", null);
	}
	//FCC0 FCE8
	public void getCyclingWaterDays(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCE8", null);
	}
	public void setCyclingWaterDays(List<Boolean> values){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCE8", BTT.FCE8(values));
	}
	//FCC0 FCE9
	public void setCyclingAuto(){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCE9", BTT.FCE9());
	}
	//FCC0 FCEA
	public void setCyclingOff(){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCEA", BTT.FCEA());
	}
	//FCC0 FCEB
	public void getCyclingManual(){
		addAction(CommandAction.actionType.READ, "FCC0", "FCEB", null);
	}
	public void setCyclingManual(boolean online, int duration){
		addAction(CommandAction.actionType.WRITE, "FCC0", "FCEB", BTT.FCEB(online, duration));
	}
	public void notifyCyclingManual(){
		// A notify entry only enables notifications; values that arrive later are not posted
		// through this class's ACTION_DONE messages.
		addAction(CommandAction.actionType.NOTIFY, "FCC0", "FCEB", null);
	}
}
