/*
 * Keeps login details, the token, an id and the rotation angle in the private "lotteryshop"
 * SharedPreferences file behind one shared instance. init must run once with a Context before
 * getInstance, which otherwise throws. Each setter writes and commits at once. Each getter returns
 * null, or 0 for the angle, when its key is absent.
 */
package com.cylenix.lotteryshop.lotteryservicetv;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	private static PreferenceManager mPreferenceManager;

	public static final String PREFERENCE_NAME = "lotteryshop";
	/**
	 * Static, so the preferences and editor set up by the first init are shared by every caller.
	 */
	private static SharedPreferences mSharedPreferences;
	private static SharedPreferences.Editor editor;
	private static String sharedkey_userid="userid";
	private static String sharedkey_password="password";
	private static String sharedkey_token="token";
	private static String sharedkey_id="id";
	private static String sharekey_rote_value="rote_value";


	private PreferenceManager(Context context) {
		mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
		editor=mSharedPreferences.edit();
	}

	/**
	 * Later calls keep the first instance and ignore their Context.
	 */
	public synchronized static void init(Context context) {
		if (mPreferenceManager == null) {
			mPreferenceManager = new PreferenceManager(context);
		}

	}

	public synchronized static PreferenceManager getInstance() {
		if (mPreferenceManager == null) {
			throw new RuntimeException("please init first");
		}

		return mPreferenceManager;
	}

    public void setUserid(String userid){
        editor.putString(sharedkey_userid,userid);
        // commit writes synchronously before returning.
        editor.commit();
    }
    public void setPassword(String password){
        editor.putString(sharedkey_password,password);
        editor.commit();
    }
    public void setToken(String token){
        editor.putString(sharedkey_token,token);
        editor.commit();
    }
    public void setShareRoteValue(int shareRoteValue){
       editor.putInt(sharekey_rote_value,shareRoteValue);
        editor.commit();
    }
	public void setShareId(String shareId){
		editor.putString(sharedkey_id,shareId);
		editor.commit();
	}
	public String getPassword() {
		return mSharedPreferences.getString(sharedkey_password, null);
	}
    public String getUserid() {
        return mSharedPreferences.getString(sharedkey_userid, null);
    }
    public String getToken() {
        return mSharedPreferences.getString(sharedkey_token, null);
    }
    public int getRoteValue(){
    	// 0 when nothing is saved, which both activities map to count 0, so no rotation runs.
    	return mSharedPreferences.getInt(sharekey_rote_value,0);
	}
	public String getSharedkey_id(){
		return mSharedPreferences.getString(sharedkey_id, null);
	}
	/**
	 * Removes user id, password, angle and id but keeps the token; with the angle gone the next
	 * screen starts unrotated.
	 */
	public void removeUserInfo(){
        editor.remove(sharedkey_userid);
        editor.remove(sharedkey_password);
        editor.remove(sharekey_rote_value);
		editor.remove(sharedkey_id);
        editor.commit();
    }

}
