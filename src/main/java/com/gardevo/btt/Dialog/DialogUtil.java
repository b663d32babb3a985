/*
 * Picks the name to display for a device. It returns the nickname from the first database row for
 * currentAddress when that nickname is non-empty, otherwise the given name. It returns "" whenever
 * MainActivity has no context.
 */
package com.gardevo.btt.Dialog;

import com.gardevo.btt.MainActivity;
import com.gardevo.btt.SQLite.DBHandler;

import java.util.HashMap;
import java.util.List;

public class DialogUtil {

    public static String JudgementOfNickname(DBHandler dbHandler, String name,String currentAddress){
        String nickname = "";
        if(MainActivity.getContext()!=null) {
            List<HashMap<String, String>> deviceDataList = dbHandler.getBTTData(MainActivity.getContext(), true, currentAddress);
            if (deviceDataList != null && !deviceDataList.isEmpty()) {
                nickname = deviceDataList.get(0).get("nickname");
            }
            // A null or "" nickname keeps the passed name. For example, nickname "Desk" replaces
            // name "BTT-01", while an empty nickname returns "BTT-01".
            if (nickname != null && !nickname.equals("")) {
                name = nickname;
            }
            return name;
        }
        return "";
    }
}
