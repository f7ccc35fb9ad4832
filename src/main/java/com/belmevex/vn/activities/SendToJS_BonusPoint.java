/*
 * Builds the JSON string that page scripts get from getSession. It holds Session_ID, a Login_param
 * object (method name, company name, account and password with all whitespace removed, plus device
 * type and program version), an AccountInfo object with the customer and team fields, and
 * ListCustCID wrapping the sub-customer list. If any step throws, the error is logged and "" is
 * returned.
 */
package com.belmevex.vn.activities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.belmevex.vn.data.global.GlobalData;

import org.json.JSONObject;

public class SendToJS_BonusPoint {
	Context	mContext;
	Activity activity;

	public SendToJS_BonusPoint(Context c, Activity activity) {
		mContext = c;
		this.activity = activity;
	}

	@JavascriptInterface
	public String getSession(){
		try{
    		JSONObject data = new JSONObject();

    		JSONObject obLogin = new JSONObject();
    		obLogin.put("MethodName", "Login");
    		String coname  =  GlobalData.getCoName().toString();
    		// "\\s" matches every whitespace character, not only the ends, so " A B " becomes
    		// "AB".
    		obLogin.put("CoName", coname.replaceAll("\\s", ""));
    		String account  =  GlobalData.getAccount().toString();
    		obLogin.put("Account", account.replaceAll("\\s", ""));
    		String pass  =  GlobalData.getPassword().toString();
    		obLogin.put("Password", pass.replaceAll("\\s", ""));
    		
    		obLogin.put("DeviceType", "4");
    		obLogin.put("ProgVer", "v1.0.9.6");
    		
    		JSONObject obUserInfo = new JSONObject();
    		obUserInfo.put("Cust_ID", GlobalData.getCust_ID());
    		obUserInfo.put("Cust_IMID", GlobalData.getCust_IMID());
    		obUserInfo.put("Cust_Name", GlobalData.getCust_Name());
    		obUserInfo.put("Team_ID", GlobalData.getTeam_ID());
    		
    		data.put("Session_ID", GlobalData.getSessionId());
    		data.put("Login_param", obLogin);
    		data.put("AccountInfo", obUserInfo);
    		JSONObject obListCustCID = new JSONObject();
    		// With org.json, putting a null value removes the key, so a null list leaves
    		// ListCustCID as an empty object.
    		obListCustCID.put("GetAllSubCustInfo", GlobalData.getListCustCID());
    		data.put("ListCustCID", obListCustCID);

    		return(data.toString());
	}catch(Exception ex){
		Log.d("eupError_LoginApp_WS", ex.toString());
	}
	return("");
	}
}
