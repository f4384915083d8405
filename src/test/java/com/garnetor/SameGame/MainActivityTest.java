/*
 * Drives MainActivity under Robolectric on a ten-column, eight-row board kept in the "samegame"
 * preferences. Each test seeds a game with saveGame and launches the activity with start. It then
 * taps cells by grid position and reads back the score, message, reset button and the stored board
 * string. The helpers are static so that SetupActivityTest can reuse them.
 */
package com.garnetor.SameGame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * One empty row: ten cells of kind 0, which the tests use for blank cells.
     */
    private static final String EMPTY_ROW = "0000000000";

    /** Saves an unfinished game as saveData does: eight rows of ten kinds, top row first. */
    static void saveGame(int score, int highscore, String... rows) {
        // The board string has 80 characters, one per cell, top row first. Missing rows are padded
        // at the top, so the given rows sit at the bottom; two rows become rows 6 and 7.
        StringBuilder sts = new StringBuilder();
        for (int i = rows.length; i < 8; i++) {
            sts.append(EMPTY_ROW);
        }
        for (String row : rows) {
            sts.append(row);
        }
        // iniflg false marks the game as unfinished, so start resumes it instead of dealing.
        // commit writes synchronously, so the activity reads the new values.
        prefs().edit().putString("sts", sts.toString()).putInt("score", score)
                .putInt("highscore", highscore).putBoolean("iniflg", false).commit();
    }

    static SharedPreferences prefs() {
        // The tests seed the game and read it back through this preferences file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("samegame", Context.MODE_PRIVATE);
    }

    /** Starts MainActivity as the launcher does, and gives its window focus as a device does. */
    static MainActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        // Launching through the package's launch intent also checks that MainActivity is the
        // launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Focus is given after setup, as on a device; emptyBoardTriplesTheScoreOnceAsHighScore
        // checks that a second focus change adds nothing.
        controller.windowFocusChanged(true);
        return controller.get();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static MainActivity.ListItem cell(MainActivity activity, int pos) {
        return (MainActivity.ListItem) ((GridView) activity.findViewById(R.id.Game)).getAdapter().getItem(pos);
    }

    /**
     * The position is y*10+x on the ten-column grid, so (3,7) is cell 73; the same value is passed
     * as the item id.
     */
    static void tap(MainActivity activity, int x, int y) {
        ((GridView) activity.findViewById(R.id.Game)).performItemClick(null, y * 10 + x, y * 10 + x);
    }

    static boolean selected(MainActivity activity, int x, int y) {
        // A selected piece is drawn translucent, so an alpha below 255 at this pixel marks the
        // selection.
        return Color.alpha(cell(activity, y * 10 + x).image.getPixel(24, 24)) < 255;
    }

    /** Asserts that the saved board is a full new deal: 16 pieces of each kind, shuffled. */
    static void assertNewBoard() {
        String sts = prefs().getString("sts", "");
        for (int kind = 1; kind <= 5; kind++) {
            // Each kind from 1 to 5 must appear 16 times; 5×16 = 80 fills every cell, so no cell
            // is empty.
            assertEquals(16, sts.length() - sts.replace(String.valueOf(kind), "").length());
        }
        // Rules out the unshuffled deal, with kinds 1 to 5 in order.
        assertNotEquals("12345".repeat(16), sts);
    }

    @Test
    public void startShowsANewBoard() {
        MainActivity activity = start();
        assertEquals(80, ((GridView) activity.findViewById(R.id.Game)).getAdapter().getCount());
        assertEquals("0", text(activity, R.id.Score));
        assertNewBoard();
    }

    @Test
    public void tapSelectsTheConnectedGroupOnly() {
        // Kind 1 at (0,6), (0,7) and (1,7) forms one group, the 3 at (1,6) stands alone, and the
        // 4s at (3,7) and (4,7) are a pair.
        saveGame(0, 0, "1300000000", "1124400000");
        MainActivity activity = start();
        tap(activity, 0, 7);
        assertTrue(selected(activity, 0, 6) && selected(activity, 0, 7) && selected(activity, 1, 7));
        assertTrue(!selected(activity, 1, 6) && !selected(activity, 2, 7) && !selected(activity, 3, 7));
        // a lone piece and an empty cell change nothing
        tap(activity, 1, 6);
        tap(activity, 5, 7);
        assertTrue(selected(activity, 0, 7) && !selected(activity, 1, 6));
        // another group takes the selection
        tap(activity, 3, 7);
        assertTrue(selected(activity, 3, 7) && selected(activity, 4, 7) && !selected(activity, 0, 7));
        // Selecting alone leaves the saved board as it was.
        assertEquals(EMPTY_ROW.repeat(6) + "1300000000" + "1124400000", prefs().getString("sts", ""));
    }

    @Test
    public void secondTapRemovesTheGroupScoresAndCloses() {
        saveGame(10, 0, "1300000000", "1124400000");
        MainActivity activity = start();
        tap(activity, 0, 7);
        // A tap inside the selected group removes it, and the three pieces take the score from 10
        // to 14.
        tap(activity, 1, 7);
        assertEquals("14", text(activity, R.id.Score));
        // The 3 at (1,6) falls into row 7, then the emptied column 0 closes up, which shifts
        // 3,2,4,4 to the left edge.
        assertEquals(EMPTY_ROW.repeat(7) + "3244000000", prefs().getString("sts", ""));
        assertEquals("", text(activity, R.id.Message));
        // The remaining 4,4 pair is still a move, so no message shows and the reset button stays
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.button_reset).getVisibility());
    }

    @Test
    public void noMoveLeftIsGameOverAndIsNotResumed() {
        // Once the pair of 1s goes, the 2 and the 3 are left alone, with no move.
        saveGame(0, 0, "1123000000");
        MainActivity activity = start();
        tap(activity, 0, 7);
        tap(activity, 0, 7);
        assertEquals("Game Over", text(activity, R.id.Message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_reset).getVisibility());
        // A finished game is not resumed: the relaunch deals afresh at score 0.
        MainActivity next = start();
        assertEquals("0", text(next, R.id.Score));
        assertNewBoard();
    }

    @Test
    public void emptyBoardTriplesTheScoreOnceAsHighScore() {
        saveGame(10, 5, "1100000000");
        MainActivity activity = start();
        tap(activity, 0, 7);
        tap(activity, 0, 7);
        assertEquals("Clear !", text(activity, R.id.Message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_reset).getVisibility());
        // 36 is three times 12, the saved 10 plus 2 for the pair, and it beats the saved high
        // score of 5.
        assertEquals("36", text(activity, R.id.Score));
        assertEquals("36", text(activity, R.id.HighScore));
        // focus coming back, as after the menu closes, adds no second bonus
        activity.onWindowFocusChanged(true);
        assertEquals("36", text(activity, R.id.Score));
        assertEquals(36, prefs().getInt("highscore", 0));
    }

    @Test
    public void menuAndResetButtonDealANewGameKeepingHighScore() {
        saveGame(7, 50, "1123000000");
        MainActivity activity = start();
        // Menu item1 deals a new game.
        shadowOf(activity).clickMenuItem(R.id.item1);
        assertEquals("0", text(activity, R.id.Score));
        assertEquals("50", text(activity, R.id.HighScore));
        assertNewBoard();
        // This re-seeds a board that ends after one move, so that the reset button appears.
        saveGame(7, 50, "1123000000");
        activity = start();
        tap(activity, 0, 7);
        tap(activity, 0, 7);
        activity.findViewById(R.id.button_reset).performClick();
        assertEquals("0", text(activity, R.id.Score));
        assertEquals("50", text(activity, R.id.HighScore));
        assertNewBoard();
    }

    @Test
    public void unfinishedGameIsResumed() {
        // Score, high score and board are all restored from the saved game.
        saveGame(12, 30, "1300000000", "1124400000");
        MainActivity activity = start();
        assertEquals("12", text(activity, R.id.Score));
        assertEquals("30", text(activity, R.id.HighScore));
        assertEquals(EMPTY_ROW.repeat(6) + "1300000000" + "1124400000", prefs().getString("sts", ""));
    }
}
