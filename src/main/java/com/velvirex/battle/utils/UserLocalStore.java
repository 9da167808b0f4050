package com.velvirex.battle.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvirex.battle.models.CurrentUser;

/**
 * Reads the logged-in user from the app's SharedPreferences. The login that stores it under
 * PREFS_NAME / KEY_MEMBER_ID is not part of this program.
 */
public class UserLocalStore {

    public static final String PREFS_NAME = "user_details";
    public static final String KEY_MEMBER_ID = "memberid";

    private final SharedPreferences userLocalDatabase;

    public UserLocalStore(Context context) {
        userLocalDatabase = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public CurrentUser getLoggedInUser() {
        return new CurrentUser(userLocalDatabase.getString(KEY_MEMBER_ID, ""));
    }
}
