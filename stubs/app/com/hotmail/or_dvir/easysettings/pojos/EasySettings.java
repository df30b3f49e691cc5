package com.hotmail.or_dvir.easysettings.pojos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stand-in for the EasySettings library, which no registry here serves: its settings live in the
 * app's default SharedPreferences.
 */
public class EasySettings {

    public static SharedPreferences retrieveSettingsSharedPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
