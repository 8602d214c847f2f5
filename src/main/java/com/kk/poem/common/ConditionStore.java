/*
 * Saves the home screen's SearchCondition field by field into the condition preferences and
 * rebuilds it from them. loadCondition and saveCondition use the same six keys, so a field added
 * to SearchCondition must be added to both methods.
 */
package com.kk.poem.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the home screen's condition across restarts.
 */
public class ConditionStore {
    private static final String PREFS_NAME = "condition";
    private static final String KEY_DYNASTY = "dynasty";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_SERIES = "series";
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_STAGE = "stage";

    /**
     * Never null: the default (empty) condition when nothing is stored.
     */
    public static Constants.SearchCondition loadCondition(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Constants.SearchCondition condition = new Constants.SearchCondition();
        // Each missing key falls back to an empty string, which means no filter, so a fresh
        // install loads a condition that filters nothing.
        condition.dynasty = prefs.getString(KEY_DYNASTY, "");
        condition.author = prefs.getString(KEY_AUTHOR, "");
        condition.category = prefs.getString(KEY_CATEGORY, "");
        condition.series = prefs.getString(KEY_SERIES, "");
        condition.subject = prefs.getString(KEY_SUBJECT, "");
        condition.stage = prefs.getString(KEY_STAGE, "");
        return condition;
    }

    public static void saveCondition(Context context, Constants.SearchCondition condition) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Under SharedPreferences rules, putting a null string removes the key, so a null field
        // loads back as empty.
        editor.putString(KEY_DYNASTY, condition.dynasty);
        editor.putString(KEY_AUTHOR, condition.author);
        editor.putString(KEY_CATEGORY, condition.category);
        editor.putString(KEY_SERIES, condition.series);
        editor.putString(KEY_SUBJECT, condition.subject);
        editor.putString(KEY_STAGE, condition.stage);
        // commit blocks until the values are written and reports success as a boolean.
        editor.commit();
    }
}
