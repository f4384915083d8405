/*
 * Checks the settings screen opened from MainActivity's menu and what it changes in the next game.
 * openSettings launches MainActivity, clicks the settings item, checks the started intent and
 * builds SetupActivity from it. choose taps a preference row, then an entry in its dialog, idling
 * the main looper after each step so the dialog and its handlers run. A new game dealt from the
 * menu is then checked with drawn, which compares the image of a kind's first cell with a built-in
 * drawable or a picked photo.
 */
package com.garnetor.SameGame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static com.garnetor.SameGame.MainActivityTest.cell;
import static com.garnetor.SameGame.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupActivityTest {
    /**
     * Holds the photo file written by the pick test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens settings from MainActivity's menu, as a user does. */
    static SetupActivity openSettings() {
        // While this is on, starting an activity the manifest does not declare fails, so the menu
        // click also proves SetupActivity is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity main = MainActivityTest.start();
        shadowOf(main).clickMenuItem(R.id.item2);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), started.getComponent().getClassName());
        // Checking is off before SetupActivity runs, so the gallery pick it starts is only
        // recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, started).setup().get();
        // Runs the work posted during setup, so the preference list is ready before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return setup;
    }

    /** Taps the list preference at position, then the entry at index in its dialog. */
    static void choose(SetupActivity setup, int position, int index) {
        setup.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The list preference shows its entries in an AlertDialog; the latest dialog is the one
        // just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The image that the new game draws for the first cell of kind. */
    static Bitmap drawn(MainActivity activity, int kind) {
        // The first index of kind's digit in the saved board is that cell's grid position; a kind
        // missing from the board gives -1.
        return cell(activity, prefs().getString("sts", "").indexOf((char) ('0' + kind))).image;
    }

    @Test
    public void menuOpensSettingsWithThemeAndPhotoLists() {
        SetupActivity setup = openSettings();
        // The theme list is at position 0 and photo2 at position 2, as the choose calls rely on.
        assertEquals(6, setup.getListView().getCount());
        assertEquals(6, ((ListPreference) setup.findPreference("theme")).getEntryValues().length);
        assertEquals("run", ((ListPreference) setup.findPreference("photo5")).getEntryValues()[0]);
    }

    @Test
    public void themeIsSavedAndDrawnByTheNextNewGame() {
        // A theme is seeded before the screen opens, so its stored value and summary can be
        // checked.
        prefs().edit().putString("theme", "flower").commit();
        SetupActivity setup = openSettings();
        ListPreference theme = (ListPreference) setup.findPreference("theme");
        assertEquals("flower", theme.getValue());
        assertEquals("flower", theme.getSummary());
        // The photo choices are disabled under flower and enabled once picture is chosen.
        assertFalse(setup.findPreference("photo1").isEnabled());
        // Row 0 is the theme list, and entry 1 is picture.
        choose(setup, 0, 1);
        assertEquals("picture", prefs().getString("theme", ""));
        assertTrue(setup.findPreference("photo1").isEnabled());
        // Choosing a theme finishes the settings screen.
        assertTrue(setup.isFinishing());
        MainActivity main = MainActivityTest.start();
        // A new game is dealt, so the pieces are drawn with the saved theme.
        shadowOf(main).clickMenuItem(R.id.item1);
        Bitmap picture = BitmapFactory.decodeResource(main.getResources(), R.drawable.d01);
        assertTrue(drawn(main, 1).sameAs(picture));
    }

    @Test
    public void pickedPhotoIsSavedAndDrawnForItsKind() throws Exception {
        // photo3 names a file that does not exist, to test the fallback at the end.
        prefs().edit().putString("theme", "picture").putString("photo3", "/no/such/photo.png").commit();
        // The stub answers the pick's uri with the file path, as the device's media provider
        // would.
        MediaProviderStub media = Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
        File file = folder.newFile("photo.png");
        // A one-colour 5x5 PNG: sameAs compares size and pixels, so it matches only if the photo
        // is drawn as written.
        Bitmap photo = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.CYAN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SetupActivity setup = openSettings();
        ShadowActivity shadow = shadowOf(setup);
        assertTrue(setup.findPreference("photo2").isEnabled());
        // Row 2 is photo2, and its first entry starts the gallery pick checked next.
        choose(setup, 2, 0);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // A cancelled pick saves nothing.
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(prefs().getString("photo2", null));
        // media.add returns a uri that the stub resolves to this file's path, and that path is
        // saved.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media.add(file)));
        assertEquals(file.getPath(), prefs().getString("photo2", ""));
        assertEquals(file.getPath(), setup.findPreference("photo2").getSummary());

        MainActivity main = MainActivityTest.start();
        shadowOf(main).clickMenuItem(R.id.item1);
        // Kind 2 is drawn from the picked photo, while kind 3, whose saved path is missing, falls
        // back to d03.
        assertTrue(drawn(main, 2).sameAs(photo));
        Bitmap builtIn = BitmapFactory.decodeResource(main.getResources(), R.drawable.d03);
        assertTrue(drawn(main, 3).sameAs(builtIn));
    }
}
