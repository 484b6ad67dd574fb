package com.startapp.smtrail;

import android.content.Context;
import android.content.SharedPreferences;

/** Object that encapsulates retrieved filters, last setted filter are always the ones that are stored in Storage
 * Fields:
 * id_style: identifies the style of the default sponsor, user select one among all the possible.
 * id_environment: identifies de the environment of all trails that can be shown
 * id_type: identifies the trail type of all trails that can be shown
 * mide_sensorial: indicates that mide sensorial points can be shown
 * mide_physical: indicates that mide physical points can be shown
 * mide_elderly: indicates that mide elderly points can be shown
 * **/
public class SMTFilters {

    Context ctx;
    SharedPreferences preferences;


    int id_style;
    int id_environment;
    int id_type;
    boolean mide_sensorial;
    boolean mide_physical;
    boolean mide_elderly;

    public SMTFilters(Context context) {
        this.ctx = context;
        // Reads the same "be_preferences" file that SMTSelection uses, so keys here must not clash
        // with "id_sponsor_select".
        preferences = ctx.getSharedPreferences("be_preferences", Context.MODE_PRIVATE);
        // Missing keys fall back to 0 for ids and false for flags, so a fresh install starts with
        // every filter at those defaults.
        id_style = preferences.getInt("id_style", 0);
        id_environment = preferences.getInt("id_environment", 0);
        id_type = preferences.getInt("id_type", 0);
        mide_sensorial = preferences.getBoolean("mide_sensorial", false);
        mide_physical = preferences.getBoolean("mide_physical", false);
        mide_elderly = preferences.getBoolean("mide_elderly", false);
    }

    /**
     * Changes only the in-memory fields and writes nothing, so values set here are lost on the
     * next construction unless the setters are also called.
     */
    public void update(int id_style, int id_environment,
                       int id_type, boolean mide_sensorial,
                       boolean mide_physical, boolean mide_elderly) {
        this.id_style = id_style;
        this.id_environment = id_environment;
        this.id_type = id_type;
        this.mide_sensorial = mide_sensorial;
        this.mide_physical = mide_physical;
        this.mide_elderly = mide_elderly;
    }

    /**
     * Each setter commits synchronously before updating the field; commit blocks the calling
     * thread until the write finishes.
     */
    public void setId_style(int styleId) {
        SharedPreferences.Editor edt = preferences.edit();
        edt.putInt("id_style", styleId);
        edt.commit();
        id_style = styleId;
    }

    public void setId_environment(int id_environment) {
        SharedPreferences.Editor edt = preferences.edit();
        edt.putInt("id_environment", id_environment);
        edt.commit();
        this.id_environment = id_environment;
    }

    public void setId_type(int id_type) {
        SharedPreferences.Editor edt = preferences.edit();
        edt.putInt("id_type", id_type);
        edt.commit();
        this.id_type = id_type;
    }

    /**
     * Same pattern as the id setters: persist first with commit, then mirror the value in memory.
     */
    public void setMide_sensorial(boolean mide_sensorial) {
        SharedPreferences.Editor edt = preferences.edit();
        edt.putBoolean("mide_sensorial", mide_sensorial);
        edt.commit();
        this.mide_sensorial = mide_sensorial;
    }

    public void setMide_physical(boolean mide_physical) {
        SharedPreferences.Editor edt = preferences.edit();
        edt.putBoolean("mide_physical", mide_physical);
        edt.commit();
        this.mide_physical = mide_physical;
    }

    public void setMide_elderly(boolean mide_elderly) {
        SharedPreferences.Editor edt = preferences.edit();
        edt.putBoolean("mide_elderly", mide_elderly);
        edt.commit();
        this.mide_elderly = mide_elderly;
    }


    public int getId_style() {
        return id_style;
    }

    public int getId_environment() {
        return id_environment;
    }

    public int getId_type() {
        return id_type;
    }

    public boolean getMide_sensorial() {
        return mide_sensorial;
    }

    public boolean getMide_physical() {
        return mide_physical;
    }

    public boolean getMide_elderly() {
        return mide_elderly;
    }
}
