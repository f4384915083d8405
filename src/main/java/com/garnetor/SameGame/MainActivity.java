/*
 * Runs a SameGame board of 10 by 8 cells. A tap on a piece with a matching neighbour selects its
 * whole connected group, and a second tap inside that group removes it, scores it, lets pieces
 * fall and closes empty columns. The board lives in sts as kinds 1 to 5, with 0 for empty, and flg
 * marks the current selection. DrawGameStage turns both into a GridView through ListItemAdapter,
 * checks for the end of the game and saves. Board, score, high score and an ended flag are kept in
 * the "samegame" preferences, which initGame and readData use to resume an unfinished game or
 * shuffle a new one.
 */
package com.garnetor.SameGame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Theme name read from the "samegame" preferences; initGame picks piece bitmaps by it and
     * falls back to the k0x set for any name it does not know.
     */
    private String theme = "";
    /**
     * Piece bitmaps indexed by kind. Slot 0 stays null, so empty cells (kind 0) show no image.
     */
    private Bitmap[] koma = new Bitmap[6];
    /**
     * Half-transparent copies of koma, drawn for cells in the current selection.
     */
    private Bitmap[] skoma = new Bitmap[6];
    private int X_MAX = 10;
    private int Y_MAX = 8;
    /**
     * Field initialisers run in declaration order, so this is 80 and sts and flg below get 80
     * cells each; a cell's index is y * X_MAX + x.
     */
    private int XY_MAX = X_MAX * Y_MAX;
    /**
     * Kind of each cell, 0 for empty or 1 to 5. saveData stores each kind as one character, so
     * kinds must stay single digits.
     */
    private int[] sts = new int[XY_MAX];
    /**
     * True for cells in the selected group; selectPattern sets it, and removal or reselection
     * clears it.
     */
    private boolean[] flg = new boolean[XY_MAX];
    /**
     * True once a group is selected, so the next tap inside that group removes it instead of
     * reselecting.
     */
    private boolean selflg = false;
    private int score = 0;
    private int highscore = 0;
    /**
     * Set when no move is left; it is saved as iniflg, so an ended board is not resumed.
     */
    private boolean eflg = false;
    /**
     * True only when endCheck found the board empty, because sameCount clears it for any non-empty
     * cell it inspects.
     */
    private boolean cflg = false;
    /**
     * Once a reset sets this, initGame skips readData and always shuffles; nothing here sets it
     * back to false.
     */
    private boolean resetflg = false;
    /**
     * Grid size in pixels, measured in onWindowFocusChanged. Until then both are 0, and the
     * adapter sizes cells to 0.
     */
    private int dispw = 0;
    private int disph = 0;
    private String[] fname = new String[6];
    private List<ListItem> list = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initGame must run before DrawGameStage, because drawing reads the koma and skoma arrays
        // that initGame fills.
        this.initGame();
        this.DrawGameStage();
    }

    /**
     * Draws bmp through a BitmapDrawable with the given alpha (0 transparent to 255 opaque) onto a
     * new ARGB_8888 bitmap of the same size; 128 gives the half-transparent selection look.
     */
    public Bitmap setAlpha(Bitmap bmp, int alpha) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Bitmap tmpBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        BitmapDrawable btmDrw = new BitmapDrawable(bmp);
        btmDrw.setAlpha(alpha);
        btmDrw.setBounds(0, 0, w, h);
        btmDrw.draw(canvas);
        return tmpBitmap;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Menu item1 starts a new shuffled game and saves it at once; item2 opens SetupActivity by
     * class name.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        Intent it;
        switch (item.getItemId()) {
            case R.id.item1:
                this.resetflg = true;
                this.initGame();
                this.saveData();
                this.DrawGameStage();
                break;
            case R.id.item2:
                it = new Intent();
                it.setClassName(getBaseContext(), "com.garnetor.SameGame.SetupActivity");
                startActivity(it);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Layout sizes are known only once the window has focus, so the grid is sized here, then the
     * board is restored from its saved copy and redrawn. This also runs each time focus returns to
     * this activity.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            LinearLayout l_stage = findViewById(R.id.stage);
            LinearLayout l_title = findViewById(R.id.title);
            LinearLayout l_message = findViewById(R.id.message);
            // For example, a 1600 pixel stage with a 200 pixel title and a 150 pixel message row
            // leaves 1600 - 200 - 150 - 100 = 1150 pixels for the grid.
            this.disph = l_stage.getHeight() - l_title.getHeight() - l_message.getHeight() - 100;
            this.dispw = l_stage.getWidth();

            GridView gridview_Game = findViewById(R.id.Game);
            gridview_Game.getLayoutParams().height = this.disph;
            gridview_Game.getLayoutParams().width = this.dispw;
            // readData reloads the board that DrawGameStage last saved, and leaves sts as it is
            // when the stored game has ended.
            this.readData();
            this.DrawGameStage();
        }
    }

    /**
     * Loads the theme's five piece bitmaps and their half-transparent copies, then builds the
     * board: a saved unfinished game is loaded, otherwise a new board is shuffled. Score and eflg
     * are reset first, and readData overwrites score again if it loads a game.
     */
    public void initGame() {
        SharedPreferences pref = getSharedPreferences("samegame", MODE_PRIVATE);
        this.theme = pref.getString("theme", "simple");
        if (this.theme.equals("picture")) {
            this.koma[1] = BitmapFactory.decodeResource(getResources(), R.drawable.d01);
            this.koma[2] = BitmapFactory.decodeResource(getResources(), R.drawable.d02);
            this.koma[3] = BitmapFactory.decodeResource(getResources(), R.drawable.d03);
            this.koma[4] = BitmapFactory.decodeResource(getResources(), R.drawable.d04);
            this.koma[5] = BitmapFactory.decodeResource(getResources(), R.drawable.d05);
            // readPhoto runs before skoma is built, so the selected look comes from the user's
            // photos; an empty photo path or a missing file keeps the d0x resource.
            this.readPhoto();
        } else if (this.theme.equals("cat")) {
            this.koma[1] = BitmapFactory.decodeResource(getResources(), R.drawable.c01);
            this.koma[2] = BitmapFactory.decodeResource(getResources(), R.drawable.c02);
            this.koma[3] = BitmapFactory.decodeResource(getResources(), R.drawable.c03);
            this.koma[4] = BitmapFactory.decodeResource(getResources(), R.drawable.c04);
            this.koma[5] = BitmapFactory.decodeResource(getResources(), R.drawable.c05);
        } else if (this.theme.equals("flower")) {
            this.koma[1] = BitmapFactory.decodeResource(getResources(), R.drawable.f01);
            this.koma[2] = BitmapFactory.decodeResource(getResources(), R.drawable.f02);
            this.koma[3] = BitmapFactory.decodeResource(getResources(), R.drawable.f03);
            this.koma[4] = BitmapFactory.decodeResource(getResources(), R.drawable.f04);
            this.koma[5] = BitmapFactory.decodeResource(getResources(), R.drawable.f05);
        } else if (this.theme.equals("france")) {
            this.koma[1] = BitmapFactory.decodeResource(getResources(), R.drawable.f11);
            this.koma[2] = BitmapFactory.decodeResource(getResources(), R.drawable.f12);
            this.koma[3] = BitmapFactory.decodeResource(getResources(), R.drawable.f13);
            this.koma[4] = BitmapFactory.decodeResource(getResources(), R.drawable.f14);
            this.koma[5] = BitmapFactory.decodeResource(getResources(), R.drawable.f15);
        } else if (this.theme.equals("dog")) {
            this.koma[1] = BitmapFactory.decodeResource(getResources(), R.drawable.d11);
            this.koma[2] = BitmapFactory.decodeResource(getResources(), R.drawable.d12);
            this.koma[3] = BitmapFactory.decodeResource(getResources(), R.drawable.d13);
            this.koma[4] = BitmapFactory.decodeResource(getResources(), R.drawable.d14);
            this.koma[5] = BitmapFactory.decodeResource(getResources(), R.drawable.d15);
        } else {
            this.koma[1] = BitmapFactory.decodeResource(getResources(), R.drawable.k01);
            this.koma[2] = BitmapFactory.decodeResource(getResources(), R.drawable.k02);
            this.koma[3] = BitmapFactory.decodeResource(getResources(), R.drawable.k03);
            this.koma[4] = BitmapFactory.decodeResource(getResources(), R.drawable.k04);
            this.koma[5] = BitmapFactory.decodeResource(getResources(), R.drawable.k05);
        }
        this.skoma[1] = this.setAlpha(koma[1], 128);
        this.skoma[2] = this.setAlpha(koma[2], 128);
        this.skoma[3] = this.setAlpha(koma[3], 128);
        this.skoma[4] = this.setAlpha(koma[4], 128);
        this.skoma[5] = this.setAlpha(koma[5], 128);

        this.score = 0;
        this.eflg = false;
        for (int i = 0; i < this.XY_MAX; i++) {
            // The 80 cells get kinds 1, 2, 3, 4, 5 repeating, 16 of each. Shuffling only swaps
            // cells, so these counts hold for every new board.
            this.sts[i] = (i % 5) + 1;
            this.flg[i] = false;
        }
        boolean loadflg = false;
        if (!this.resetflg) {
            // readData returns true when there is nothing to resume (iniflg stored or absent, or
            // no saved board) and false once it has loaded sts and score.
            loadflg = this.readData();
        }
        if (loadflg || this.resetflg) {
            // shuffle: only swaps of two different cells are counted
            for (int i = 0; i < this.XY_MAX * 2; ) {
                // Math.random() is below 1, so the cast yields an index from 0 to 79.
                int ii = (int) (Math.random() * this.XY_MAX);
                int ii2 = (int) (Math.random() * this.XY_MAX);
                if (ii != ii2) {
                    int stmp = this.sts[ii];
                    this.sts[ii] = this.sts[ii2];
                    this.sts[ii2] = stmp;
                    i++;
                }
            }
        }
    }

    /**
     * Rebuilds the whole grid from sts and flg with a new adapter on each call, then works out the
     * end-of-game state, saves, and updates the message, reset button and scores. Every tap ends
     * here through check_koma.
     */
    public void DrawGameStage() {
        this.list = new ArrayList<>();
        for (int i = 0; i < this.XY_MAX; i++) {
            ListItem lst = new ListItem();
            if (this.flg[i]) {
                lst.image = this.skoma[this.sts[i]];
            } else {
                lst.image = this.koma[this.sts[i]];
            }
            this.list.add(lst);
        }
        ListItemAdapter adapter = new ListItemAdapter(this, R.layout.list_item, this.list);
        GridView gv = findViewById(R.id.Game);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Taps on empty cells are ignored.
                if (sts[pos] != 0) {
                    check_koma(pos);
                }
            }
        });
        // endCheck reads eflg as it was before this call, so the clear bonus is applied only on
        // the first redraw of an ended board.
        this.eflg = this.endCheck();
        // Every redraw persists the board after endCheck, so the stored iniflg tells whether this
        // board has ended, and a finished game is not resumed.
        this.saveData();

        findViewById(R.id.button_reset).setVisibility(View.GONE);
        String str_mes = this.eflg ? "Game Over" : "";
        // An empty board also has no moves left, so "Clear !" replaces "Game Over" when both hold.
        str_mes = this.cflg ? "Clear !" : str_mes;
        ((TextView) findViewById(R.id.Message)).setText(str_mes);

        if (this.eflg || this.cflg) {
            findViewById(R.id.button_reset).setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.Score)).setText(String.valueOf(this.score));
        ((TextView) findViewById(R.id.HighScore)).setText(String.valueOf(this.highscore));
    }

    /**
     * A second tap inside the selected group removes it. Any other tap on a cell with a same-kind
     * neighbour selects that cell's group instead, and a tap on a cell without one leaves the
     * selection untouched.
     */
    public void check_koma(int pos) {
        int y = pos / this.X_MAX;
        int x = pos % this.X_MAX;
        if (this.selflg && this.flg[pos]) {
            // removing n pieces scores 2^(n-1)
            int sc = 1;
            for (int i = 0; i < this.XY_MAX; i++) {
                if (this.flg[i]) {
                    this.sts[i] = 0;
                    this.flg[i] = false;
                    sc *= 2;
                }
            }
            // Example: removing 3 pieces doubles sc three times to 8, adding 4 points; a group of
            // 2 adds 2.
            this.score += sc / 2;
            // Gravity and column closing must finish before the redraw, so that endCheck sees the
            // settled board.
            this.movePattern();
            this.selflg = false;
        } else {
            int sflg = this.sameCount(x, y);
            if (sflg > 0) {
                for (int i = 0; i < this.XY_MAX; i++) {
                    // The old selection is cleared first, because selectPattern stops only at
                    // cells already flagged.
                    this.flg[i] = false;
                }
                this.selectPattern(x, y);
                this.selflg = true;
            }
        }
        this.DrawGameStage();
    }

    /**
     * Counts how many of the up to four orthogonal neighbours share the cell's kind, staying
     * inside the grid, so a corner cell reaches at most 2. An empty cell returns 0.
     */
    public int sameCount(int x, int y) {
        int pos = y * this.X_MAX + x;
        int st = this.sts[pos];
        int sc = 0;
        if (st == 0) {
            return 0;
        }
        // endCheck relies on this side effect: any non-empty cell clears cflg, so cflg survives a
        // full scan only on an empty board.
        this.cflg = false;
        if (x > 0) {
            pos = y * this.X_MAX + (x - 1);
            if (this.sts[pos] == st) {
                sc += 1;
            }
        }
        if (y > 0) {
            pos = (y - 1) * this.X_MAX + x;
            if (this.sts[pos] == st) {
                sc += 1;
            }
        }
        if ((x + 1) < this.X_MAX) {
            pos = y * this.X_MAX + (x + 1);
            if (this.sts[pos] == st) {
                sc += 1;
            }
        }
        if ((y + 1) < this.Y_MAX) {
            pos = (y + 1) * this.X_MAX + x;
            if (this.sts[pos] == st) {
                sc += 1;
            }
        }
        return sc;
    }

    /**
     * Flood fill that flags the cell and recurses into each same-kind neighbour not yet flagged,
     * so the whole connected group ends up in flg. The flag check prevents revisits, and since
     * each call flags a new cell, recursion is at most 80 calls deep.
     */
    public void selectPattern(int x, int y) {
        int pos = y * this.X_MAX + x;
        int st = this.sts[pos];
        this.flg[pos] = true;
        if (x > 0) {
            pos = y * this.X_MAX + (x - 1);
            if (this.sts[pos] == st && !this.flg[pos]) {
                this.selectPattern(x - 1, y);
            }
        }
        if (y > 0) {
            pos = (y - 1) * this.X_MAX + x;
            if (this.sts[pos] == st && !this.flg[pos]) {
                this.selectPattern(x, y - 1);
            }
        }
        if ((x + 1) < this.X_MAX) {
            pos = y * this.X_MAX + (x + 1);
            if (this.sts[pos] == st && !this.flg[pos]) {
                this.selectPattern(x + 1, y);
            }
        }
        if ((y + 1) < this.Y_MAX) {
            pos = (y + 1) * this.X_MAX + x;
            if (this.sts[pos] == st && !this.flg[pos]) {
                this.selectPattern(x, y + 1);
            }
        }
    }

    /**
     * Handles each column from left to right: it first pulls the right-hand column into a fully
     * empty column, then drops pieces down. Because each shifted column empties the next one, a
     * single pass moves everything right of an empty column one step left. Passes repeat while one
     * moved any piece sideways; two adjacent empty columns, for example, take two shifting passes
     * plus a final pass that moves nothing.
     */
    public void movePattern() {
        int movecnt = 0;
        for (int x = 0; x < this.X_MAX; x++) {
            int cnt = 0;
            for (int y = (this.Y_MAX - 1); y >= 0; y--) {
                if (this.sts[(y * this.X_MAX + x)] == 0) {
                    cnt += 1;
                }
            }
            // an empty column takes the column to its right
            if ((cnt == this.Y_MAX) && (x < (this.X_MAX - 1))) {
                for (int y = (this.Y_MAX - 1); y >= 0; y--) {
                    if ((this.sts[(y * this.X_MAX + x + 1)] > 0)) {
                        // Only shifting a column that held pieces asks for another pass, so the
                        // recursion ends once nothing but empty columns remains on the right.
                        movecnt = 1;
                    }
                    this.sts[(y * this.X_MAX) + x] = this.sts[(y * this.X_MAX) + x + 1];
                    this.sts[(y * this.X_MAX) + x + 1] = 0;
                }
            }

            // drop pieces down into empty cells
            cnt = 0;
            for (int y = (this.Y_MAX - 1); y >= 0; y--) {
                if (this.sts[(y * this.X_MAX + x)] == 0) {
                    cnt += 1;
                    continue;
                }
                // cnt is the number of empty cells seen below, and each piece drops by that much.
                // For example, pieces at rows 6 and 4 over empty rows 7 and 5 end at rows 7 and 6.
                if (cnt > 0) {
                    this.sts[((y + cnt) * this.X_MAX) + x] = this.sts[(y * this.X_MAX) + x];
                    this.sts[(y * this.X_MAX) + x] = 0;
                }
            }
        }
        if (movecnt != 0) {
            this.movePattern();
        }
    }

    /**
     * Returns true when no cell has a matching neighbour, so no move is left. An empty board also
     * returns true with cflg still set, which triggers the clear bonus once, when the game ends.
     */
    public boolean endCheck() {
        this.cflg = true;
        for (int x = 0; x < this.X_MAX; x++) {
            for (int y = 0; y < this.Y_MAX; y++) {
                if (this.sameCount(x, y) > 0) {
                    return false;
                }
            }
        }
        // Example: clearing the board with 500 points makes the score 1500, which is saved at once
        // when it beats the high score.
        if (this.cflg && !this.eflg) {
            this.score = this.score * 3;
            if (this.score > this.highscore) {
                this.highscore = this.score;
                SharedPreferences prefs = getSharedPreferences("samegame", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("score", this.score);
                editor.putInt("highscore", this.highscore);
                editor.commit();
            }
        }
        return true;
    }

    /**
     * Writes the board as an 80-character string of one digit per cell, together with the score,
     * the raised high score and eflg as iniflg, in a single commit.
     */
    public void saveData() {
        String datstr = "";
        for (int i = 0; i < this.XY_MAX; i++) {
            datstr += this.sts[i];
        }
        if (this.score > this.highscore) {
            this.highscore = this.score;
        }
        SharedPreferences prefs = getSharedPreferences("samegame", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("score", this.score);
        editor.putInt("highscore", this.highscore);
        editor.putString("sts", datstr);
        editor.putBoolean("iniflg", this.eflg);
        editor.commit();
    }

    /**
     * Always refreshes theme and high score. Returns true when a new board is needed, meaning
     * iniflg is true or absent (as on first start) or no board was stored, and false after loading
     * score and sts from the saved string.
     */
    public boolean readData() {
        SharedPreferences prefs = getSharedPreferences("samegame", MODE_PRIVATE);
        this.theme = prefs.getString("theme", "simple");
        this.highscore = prefs.getInt("highscore", 0);
        if (prefs.getBoolean("iniflg", true)) {
            return true;
        }
        this.score = prefs.getInt("score", 0);
        String datastr = prefs.getString("sts", "");
        if (!datastr.equals("")) {
            for (int i = 0; i < this.XY_MAX; i++) {
                // Each character is one cell's kind, read back in the order saveData wrote them.
                this.sts[i] = Integer.parseInt(datastr.substring(i, i + 1));
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same steps as menu item1: reshuffle, save and redraw.
     */
    public void OnClick_Reset(View v) {
        this.resetflg = true;
        this.initGame();
        this.saveData();
        this.DrawGameStage();
    }

    /**
     * Replaces koma[1] to koma[5] with images decoded from the file paths stored as photo1 to
     * photo5. An empty path or a missing file keeps the resource image, and an IOException is only
     * printed.
     */
    public void readPhoto() {
        SharedPreferences prefs = getSharedPreferences("samegame", MODE_PRIVATE);
        this.fname[1] = prefs.getString("photo1", "");
        this.fname[2] = prefs.getString("photo2", "");
        this.fname[3] = prefs.getString("photo3", "");
        this.fname[4] = prefs.getString("photo4", "");
        this.fname[5] = prefs.getString("photo5", "");
        for (int i = 1; i < this.fname.length; i++) {
            if (!this.fname[i].equals("")) {
                File f = new File(this.fname[i]);
                if (f.exists()) {
                    try {
                        FileInputStream in = new FileInputStream(f);
                        this.koma[i] = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException e) {
                        String str = e.getMessage();
                        System.out.print(str);
                    }
                }
            }
        }
    }

    /**
     * One grid cell's data; the adapter reads only image.
     */
    public class ListItem {
        public Bitmap image;
        public Color back;
    }

    public class ListItemAdapter extends ArrayAdapter<ListItem> {
        private LayoutInflater mInflater;

        public ListItemAdapter(Context context, int resource, List<ListItem> objects) {
            super(context, resource, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = getItem(position);
            View gridView = mInflater.inflate(R.layout.list_item, null);
            ImageView img = gridView.findViewById(R.id.image);
            img.setImageBitmap(item.image);
            switch (sts[position]) {
                case 1:
                    img.setBackgroundColor(Color.rgb(255,255,218));
                    break;
                case 2:
                    img.setBackgroundColor(Color.rgb(232,232,232));
                    break;
                case 3:
                    img.setBackgroundColor(Color.rgb(218,255,255));
                    break;
                case 4:
                    img.setBackgroundColor(Color.rgb(255,232,232));
                    break;
                case 5:
                    img.setBackgroundColor(Color.rgb(232,255,232));
                    break;
            }
            img.getLayoutParams().height = disph / Y_MAX;
            img.getLayoutParams().width = dispw / X_MAX;
            return gridView;
        }
    }
}
