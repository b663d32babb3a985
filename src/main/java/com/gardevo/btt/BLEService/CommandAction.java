/*
 * Record of one BLE operation: its kind, service, characteristic, hex payload and whether it
 * succeeded.
 */
package com.gardevo.btt.BLEService;

public class CommandAction
{
    public actionType action=null;
    public String hexValue;
    public String service;
    public String characteristic;
    public boolean isSuccess = false;
    public enum actionType {READ, WRITE, NOTIFY}
}
