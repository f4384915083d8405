/*
 * Settings screen for the game's theme and for the five photos used by the picture theme, both
 * stored in the same "samegame" preferences that MainActivity reads. onCreate shows the saved
 * values and enables the photo entries only for the picture theme; changing the theme saves it and
 * closes the screen. Choosing "run" in a photo entry records which of the five slots was picked
 * and opens the gallery picker, and onActivityResult stores the chosen file path under that slot's
 * key.
 */
package com.garnetor.SameGame;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

public class SetupActivity extends PreferenceActivity {
    /**
     * Photo entries in the order of selsp, so index i edits key selsp[i].
     */
    ListPreference[] photolist = new ListPreference[5];
    ListPreference themelist = null;
    String theme = "";
    String filename = "";
    String[] pict = new String[5];
    /**
     * These names serve as keys both on the preference screen and in the "samegame" store;
     * MainActivity's readPhoto reads the same names.
     */
    String[] selsp = {"photo1", "photo2", "photo3", "photo4", "photo5"};
    /**
     * Slot waiting for a picker result. Every pick uses request code 1, so this field is the only
     * record of which photo entry started it.
     */
    int selid=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);
        SharedPreferences prefs = getSharedPreferences("samegame", MODE_PRIVATE);
        this.theme = prefs.getString("theme", "simple");
        this.themelist = (ListPreference) findPreference("theme");
        // Entries show values copied by hand from the "samegame" preferences; each summary shows
        // the raw stored value.
        this.themelist.setValue(this.theme);
        this.themelist.setSummary(this.theme);
        for (int i = 0; i < 5; i++) {
            this.pict[i] = prefs.getString(this.selsp[i], "");
            this.photolist[i] = (ListPreference) findPreference(this.selsp[i]);
            this.photolist[i].setValue(this.pict[i]);
            this.photolist[i].setSummary(this.pict[i]);
            if (this.theme.equals("picture")) {
                this.photolist[i].setEnabled(true);
            } else {
                this.photolist[i].setEnabled(false);
            }
        }

        // On a theme change, toggles the photo entries, commits the new theme to "samegame" and
        // ends the activity; MainActivity reads the theme the next time initGame runs.
        this.themelist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences prefs = getSharedPreferences("samegame", MODE_PRIVATE);
                theme = newValue.toString();
                for (int i = 0; i < 5; i++) {
                    if (theme.equals("picture")) {
                        photolist[i].setEnabled(true);
                    } else {
                        photolist[i].setEnabled(false);
                    }
                }
                themelist.setSummary(theme);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("theme", theme);
                editor.commit();
                setResult(RESULT_FIRST_USER, new Intent());
                finish();
                return true;
            }
        });

        // Each photo entry reacts only to the value "run"; any other value is accepted without
        // starting the picker.
        this.photolist[0].setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String str = newValue.toString();
                if (str.equals("run")) {
                    selid=0;
                    select_picture();
                }
                return true;
            }
        });
        // Same as the first entry but for slot 1; the five listeners differ only in the selid they
        // set.
        this.photolist[1].setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String str = newValue.toString();
                if (str.equals("run")) {
                    selid=1;
                    select_picture();
                }
                return true;
            }
        });
        this.photolist[2].setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String str = newValue.toString();
                if (str.equals("run")) {
                    selid=2;
                    select_picture();
                }
                return true;
            }
        });
        this.photolist[3].setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String str = newValue.toString();
                if (str.equals("run")) {
                    selid=3;
                    select_picture();
                }
                return true;
            }
        });
        this.photolist[4].setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String str = newValue.toString();
                if (str.equals("run")) {
                    selid=4;
                    select_picture();
                }
                return true;
            }
        });

    }

    void select_picture() {
        // Opens the system picker over external images; the result returns to onActivityResult
        // with request code 1.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick fails the RESULT_OK test, so nothing is written to "samegame" for that
        // slot.
        if ((resultCode == RESULT_OK) && (requestCode == 1)) {
            if (data != null) {
                Uri uri = data.getData();
                String[] proj = {MediaStore.Images.Media.DATA};
                // Asks MediaStore for the DATA column, which holds the image's file path, because
                // MainActivity opens photos as plain files.
                Cursor c = getContentResolver().query(uri, proj, null, null, null);
                int cindex;
                c.moveToFirst();
                cindex = c.getColumnIndex(proj[0]);
                this.filename = c.getString(cindex);
                c.close();
                SharedPreferences prefs = getSharedPreferences("samegame", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // selid still holds the slot that the listener set before the picker started.
                editor.putString(this.selsp[this.selid], this.filename);
                editor.commit();
                this.photolist[selid].setSummary(this.filename);
                // Setting the value to the path replaces the "run" choice that the listener
                // accepted.
                this.photolist[selid].setValue(this.filename);
            }
        }
    }
}
