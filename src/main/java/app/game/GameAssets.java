/*
 * Holds the game's shared drawing and audio resources in static fields, filled by explicit setup
 * calls rather than by construction. loadTextures opens six image canvases, cuts fixed rectangles
 * from them into named regions and arrays, then loads the sounds and the looping background music;
 * loadLogo does the same for a separate logo canvas, and initWhiteBlock builds one region without
 * a canvas. playSound and playSoundAt read the shared sounds array and the global sound setting,
 * while releaseTextures reloads each canvas created so far and resumes the music. The fields stay
 * null until their loader has run, so code that draws or plays them must run after the matching
 * loader.
 */
package app.game;

import com.obvora.drspider.GameActivity;

import app.audio.Music;
import app.audio.Sound;
import app.framework.Game;
import app.graphics.Canvas;
import app.graphics.TextureRegion;

public abstract class GameAssets {
    /**
     * Built by initWhiteBlock, which needs no game and no loaded canvas, unlike the regions filled
     * by loadTextures.
     */
    public static TextureRegion whiteBlock;
    /**
     * The seven canvases stay null until loadTextures creates the first six and loadLogo creates
     * logoTex; releaseTextures skips any still null.
     */
    public static Canvas uiTex = null;
    public static Canvas cardTex = null;
    public static Canvas backgroundTex = null;
    public static Canvas animationTex = null;
    public static Canvas optionTex = null;
    public static Canvas worldTex = null;
    public static Canvas logoTex = null;
    /**
     * loadTextures sets only indices 0 and 1, both to the same rectangle of backgroundTex.
     */
    public static final TextureRegion[] backgroundSprites = new TextureRegion[3];
    public static final TextureRegion[] uiSprites = new TextureRegion[50];
    /**
     * Two rows of 13, allocated in the static initializer and filled by loadTextures.
     */
    public static final TextureRegion[][] cardFaces;
    public static final TextureRegion[] smallIcons = new TextureRegion[4];
    public static final TextureRegion[] cardSuitIcons = new TextureRegion[4];
    public static final TextureRegion[] cardSymbols = new TextureRegion[2];
    public static final TextureRegion[] animationFrames = new TextureRegion[5];
    public static final TextureRegion[] menuPanels = new TextureRegion[6];
    public static final TextureRegion[] cardSlots = new TextureRegion[5];
    public static TextureRegion cardFront = null;
    public static TextureRegion columnSlot = null;
    public static final TextureRegion[] uiButtons = new TextureRegion[15];
    public static final TextureRegion[] optionRegions = new TextureRegion[15];
    public static final TextureRegion[] selectionIcons = new TextureRegion[2];
    /**
     * One region per cell of a 20-column grid on worldTex; see the loop in loadTextures.
     */
    public static final TextureRegion[] worldTiles = new TextureRegion[237];
    public static final TextureRegion[] worldBigTiles = new TextureRegion[9];
    public static TextureRegion wideButton;
    public static final TextureRegion[] roundButtons = new TextureRegion[12];
    public static TextureRegion logoSpriteAlt;
    public static TextureRegion logoShadow;
    public static TextureRegion logoSprite;
    public static TextureRegion logoImage = null;
    /**
     * loadLogo fills slots 0 to 24.
     */
    public static final TextureRegion[] logoLetters = new TextureRegion[26];
    public static Music bgm = null;
    /**
     * Fixed slots used by playSound; loadTextures assigns every slot except 6 and 7, so playing
     * those does nothing.
     */
    public static Sound[] sounds = new Sound[12];

    static {
        cardFaces = new TextureRegion[2][13];
    }

    public static void initWhiteBlock() {
        whiteBlock = new TextureRegion(128.0f, 128.0f, 0.0f, 0.0f, 128.0f, 128.0f);
    }

    /**
     * Reads GameActivity.gameState.musicDisabled, so the global state must exist first, and the
     * game must supply getAudio() for the sound and music loads.
     */
    public static void loadTextures(Game game) {
        uiTex = new Canvas(game, "ui.png");
        cardTex = new Canvas(game, "card.png");
        backgroundTex = new Canvas(game, "background.png");
        animationTex = new Canvas(game, "animation.png");
        optionTex = new Canvas(game, "option.png");
        worldTex = new Canvas(game, "world.png");
        TextureRegion[] backgrounds = backgroundSprites;
        backgrounds[0] = new TextureRegion(backgroundTex, 5.0f, 5.0f, 322.0f, 402.0f);
        backgrounds[1] = new TextureRegion(backgroundTex, 5.0f, 5.0f, 322.0f, 402.0f);
        TextureRegion[] sprites = uiSprites;
        // Every uiSprites slot is cut from uiTex; slots 3, 4 and 5 receive identical rectangles,
        // so they draw the same image.
        sprites[0] = new TextureRegion(uiTex, 160.0f, 5.0f, 2.0f, 58.0f);
        sprites[1] = new TextureRegion(uiTex, 5.0f, 5.0f, 150.0f, 50.0f);
        sprites[2] = new TextureRegion(uiTex, 5.0f, 55.0f, 150.0f, 94.0f);
        sprites[3] = new TextureRegion(uiTex, 5.0f, 149.0f, 150.0f, 50.0f);
        sprites[4] = new TextureRegion(uiTex, 5.0f, 149.0f, 150.0f, 50.0f);
        sprites[5] = new TextureRegion(uiTex, 5.0f, 149.0f, 150.0f, 50.0f);
        sprites[6] = new TextureRegion(uiTex, 883.0f, 301.0f, 90.0f, 90.0f);
        sprites[7] = new TextureRegion(uiTex, 883.0f, 209.0f, 90.0f, 90.0f);
        sprites[8] = new TextureRegion(uiTex, 851.0f, 496.0f, 82.0f, 82.0f);
        sprites[9] = new TextureRegion(uiTex, 523.0f, 521.0f, 74.0f, 54.0f);
        sprites[10] = new TextureRegion(uiTex, 853.0f, 450.0f, 2.0f, 2.0f);
        sprites[11] = new TextureRegion(uiTex, 853.0f, 438.0f, 2.0f, 2.0f);
        sprites[12] = new TextureRegion(uiTex, 853.0f, 426.0f, 2.0f, 2.0f);
        sprites[13] = new TextureRegion(uiTex, 853.0f, 414.0f, 2.0f, 2.0f);
        sprites[14] = new TextureRegion(uiTex, 545.0f, 5.0f, 134.0f, 44.0f);
        sprites[15] = new TextureRegion(uiTex, 681.0f, 5.0f, 122.0f, 44.0f);
        sprites[16] = new TextureRegion(uiTex, 2.0f, 572.0f, 450.0f, 450.0f);
        sprites[17] = new TextureRegion(uiTex, 4.0f, 893.0f, 290.0f, 128.0f);
        sprites[18] = new TextureRegion(uiTex, 296.0f, 893.0f, 195.0f, 128.0f);
        sprites[19] = new TextureRegion(uiTex, 493.0f, 893.0f, 242.0f, 128.0f);
        sprites[20] = new TextureRegion(uiTex, 737.0f, 893.0f, 284.0f, 128.0f);
        sprites[21] = new TextureRegion(uiTex, 865.0f, 65.0f, 116.0f, 56.0f);
        sprites[22] = new TextureRegion(uiTex, 695.0f, 326.0f, 153.0f, 51.0f);
        sprites[23] = new TextureRegion(uiTex, 747.0f, 183.0f, 116.0f, 116.0f);
        sprites[24] = new TextureRegion(uiTex, 747.0f, 65.0f, 116.0f, 116.0f);
        sprites[25] = new TextureRegion(uiTex, 599.0f, 412.0f, 82.0f, 82.0f);
        sprites[26] = new TextureRegion(uiTex, 683.0f, 412.0f, 82.0f, 82.0f);
        sprites[27] = new TextureRegion(uiTex, 767.0f, 412.0f, 82.0f, 82.0f);
        sprites[28] = new TextureRegion(uiTex, 599.0f, 496.0f, 82.0f, 82.0f);
        sprites[29] = new TextureRegion(uiTex, 683.0f, 496.0f, 82.0f, 82.0f);
        sprites[30] = new TextureRegion(uiTex, 767.0f, 496.0f, 82.0f, 82.0f);
        sprites[31] = new TextureRegion(uiTex, 805.0f, 5.0f, 134.0f, 44.0f);
        sprites[32] = new TextureRegion(uiTex, 529.0f, 5.0f, 14.0f, 44.0f);
        sprites[33] = new TextureRegion(uiTex, 224.0f, 415.0f, 82.0f, 82.0f);
        sprites[34] = new TextureRegion(uiTex, 310.0f, 415.0f, 82.0f, 82.0f);
        sprites[35] = new TextureRegion(uiTex, 396.0f, 415.0f, 82.0f, 82.0f);
        sprites[36] = new TextureRegion(uiTex, 482.0f, 415.0f, 82.0f, 82.0f);
        sprites[37] = new TextureRegion(uiTex, 454.0f, 580.0f, 180.0f, 69.0f);
        sprites[38] = new TextureRegion(uiTex, 5.0f, 449.0f, 138.0f, 50.0f);
        sprites[39] = new TextureRegion(uiTex, 5.0f, 397.0f, 138.0f, 50.0f);
        sprites[40] = new TextureRegion(uiTex, 454.0f, 652.0f, 360.0f, 330.0f);
        sprites[41] = new TextureRegion(uiTex, 816.0f, 652.0f, 30.0f, 30.0f);
        sprites[42] = new TextureRegion(uiTex, 931.0f, 412.0f, 84.0f, 84.0f);
        sprites[43] = new TextureRegion(uiTex, 899.0f, 412.0f, 30.0f, 54.0f);
        sprites[44] = new TextureRegion(uiTex, 869.0f, 412.0f, 28.0f, 28.0f);
        sprites[45] = new TextureRegion(uiTex, 935.0f, 496.0f, 82.0f, 82.0f);
        sprites[46] = new TextureRegion(uiTex, 572.0f, 324.0f, 19.0f, 52.0f);
        sprites[47] = new TextureRegion(uiTex, 594.0f, 324.0f, 19.0f, 52.0f);
        sprites[48] = new TextureRegion(uiTex, 616.0f, 324.0f, 34.0f, 52.0f);
        sprites[49] = new TextureRegion(uiTex, 653.0f, 324.0f, 33.0f, 52.0f);
        TextureRegion[] buttons = uiButtons;
        // optionRegions below repeats these fifteen rectangles index for index, so editing one
        // list without the other makes the same index cut different areas of the two images.
        buttons[0] = new TextureRegion(uiTex, 280.0f, 411.0f, 74.0f, 74.0f);
        buttons[1] = new TextureRegion(uiTex, 362.0f, 497.0f, 2.0f, 2.0f);
        buttons[2] = new TextureRegion(uiTex, 138.0f, 495.0f, 72.0f, 68.0f);
        buttons[3] = new TextureRegion(uiTex, 2.0f, 491.0f, 40.0f, 2.0f);
        buttons[4] = new TextureRegion(uiTex, 2.0f, 411.0f, 136.0f, 78.0f);
        buttons[5] = new TextureRegion(uiTex, 140.0f, 411.0f, 68.0f, 78.0f);
        buttons[6] = new TextureRegion(uiTex, 210.0f, 411.0f, 68.0f, 78.0f);
        buttons[7] = new TextureRegion(uiTex, 212.0f, 495.0f, 72.0f, 68.0f);
        buttons[8] = new TextureRegion(uiTex, 2.0f, 495.0f, 66.0f, 66.0f);
        buttons[9] = new TextureRegion(uiTex, 70.0f, 495.0f, 66.0f, 66.0f);
        buttons[10] = new TextureRegion(uiTex, 286.0f, 495.0f, 72.0f, 68.0f);
        buttons[11] = new TextureRegion(uiTex, 329.0f, 5.0f, 124.0f, 124.0f);
        buttons[12] = new TextureRegion(uiTex, 455.0f, 5.0f, 124.0f, 124.0f);
        buttons[13] = new TextureRegion(uiTex, 581.0f, 5.0f, 124.0f, 124.0f);
        buttons[14] = new TextureRegion(uiTex, 356.0f, 417.0f, 72.0f, 68.0f);
        // The options screen draws these with optionTex bound: uiButtons' rectangles, cut from
        // option.png.
        TextureRegion[] options = optionRegions;
        options[0] = new TextureRegion(optionTex, 280.0f, 411.0f, 74.0f, 74.0f);
        options[1] = new TextureRegion(optionTex, 362.0f, 497.0f, 2.0f, 2.0f);
        options[2] = new TextureRegion(optionTex, 138.0f, 495.0f, 72.0f, 68.0f);
        options[3] = new TextureRegion(optionTex, 2.0f, 491.0f, 40.0f, 2.0f);
        options[4] = new TextureRegion(optionTex, 2.0f, 411.0f, 136.0f, 78.0f);
        options[5] = new TextureRegion(optionTex, 140.0f, 411.0f, 68.0f, 78.0f);
        options[6] = new TextureRegion(optionTex, 210.0f, 411.0f, 68.0f, 78.0f);
        options[7] = new TextureRegion(optionTex, 212.0f, 495.0f, 72.0f, 68.0f);
        options[8] = new TextureRegion(optionTex, 2.0f, 495.0f, 66.0f, 66.0f);
        options[9] = new TextureRegion(optionTex, 70.0f, 495.0f, 66.0f, 66.0f);
        options[10] = new TextureRegion(optionTex, 286.0f, 495.0f, 72.0f, 68.0f);
        options[11] = new TextureRegion(optionTex, 329.0f, 5.0f, 124.0f, 124.0f);
        options[12] = new TextureRegion(optionTex, 455.0f, 5.0f, 124.0f, 124.0f);
        options[13] = new TextureRegion(optionTex, 581.0f, 5.0f, 124.0f, 124.0f);
        options[14] = new TextureRegion(optionTex, 356.0f, 417.0f, 72.0f, 68.0f);
        // Steps by 2 so each pass fills a pair: the even slot at the 183 row and the odd slot at
        // the 65 row, sharing x. Integer division i / 2 gives the pair number, so i = 4 gives x =
        // 2 * 118 + 157 = 393 and the last pair, i = 10, gives 747.
        for (int i = 0; i < 12; i += 2) {
            float x = (i / 2 * 118) + 157.0f;
            roundButtons[i] = new TextureRegion(uiTex, x, 183.0f, 116.0f, 116.0f);
            roundButtons[i + 1] = new TextureRegion(uiTex, x, 65.0f, 116.0f, 116.0f);
        }
        // Six panels side by side at a 100 step starting at 2; i = 5 starts at 502.
        for (int i = 0; i < 6; i++) {
            menuPanels[i] = new TextureRegion(uiTex, (i * 100) + 2.0f, 2.0f, 98.0f, 200.0f);
        }
        // cardFront and columnSlot have the same size and sit 122 apart, the same step cardSlots
        // uses next.
        cardFront = new TextureRegion(cardTex, 5.0f, 5.0f, 120.0f, 170.0f);
        columnSlot = new TextureRegion(cardTex, 127.0f, 5.0f, 120.0f, 170.0f);
        TextureRegion[] selections = selectionIcons;
        selections[0] = new TextureRegion(uiTex, 815.0f, 177.0f, 98.0f, 104.0f);
        selections[1] = new TextureRegion(uiTex, 915.0f, 177.0f, 98.0f, 104.0f);
        // Slots 0 to 3 start at 249, 371, 493 and 615; slot 4 is placed at 859 on its own rather
        // than at 737, where the step would put it.
        for (int i = 0; i < 4; i++) {
            cardSlots[i] = new TextureRegion(cardTex, (i * 122) + 249.0f, 5.0f, 120.0f, 170.0f);
        }
        cardSlots[4] = new TextureRegion(cardTex, 859.0f, 5.0f, 120.0f, 170.0f);
        TextureRegion[] symbols = cardSymbols;
        symbols[0] = new TextureRegion(cardTex, 635.0f, 177.0f, 88.0f, 98.0f);
        symbols[1] = new TextureRegion(cardTex, 545.0f, 177.0f, 88.0f, 98.0f);
        TextureRegion[] icons = smallIcons;
        icons[0] = new TextureRegion(cardTex, 509.0f, 213.0f, 34.0f, 34.0f);
        icons[1] = new TextureRegion(cardTex, 509.0f, 177.0f, 34.0f, 34.0f);
        icons[2] = new TextureRegion(cardTex, 473.0f, 177.0f, 34.0f, 34.0f);
        icons[3] = new TextureRegion(cardTex, 473.0f, 213.0f, 34.0f, 34.0f);
        TextureRegion[] suits = cardSuitIcons;
        // The x argument decreases as the index rises, so index 0 is the rightmost cut at 305 and
        // index 3 the leftmost at 5.
        suits[0] = new TextureRegion(cardTex, 305.0f, 249.0f, 98.0f, 104.0f);
        suits[1] = new TextureRegion(cardTex, 205.0f, 249.0f, 98.0f, 104.0f);
        suits[2] = new TextureRegion(cardTex, 105.0f, 249.0f, 98.0f, 104.0f);
        suits[3] = new TextureRegion(cardTex, 5.0f, 249.0f, 98.0f, 104.0f);
        // Row 0 of cardFaces comes from y 213 and row 1 from y 177, each with 13 cells 36 apart,
        // so i = 12 starts at 12 * 36 + 5 = 437.
        for (int i = 0; i < 13; i++) {
            cardFaces[0][i] = new TextureRegion(cardTex, (i * 36) + 5.0f, 213.0f, 34.0f, 34.0f);
            cardFaces[1][i] = new TextureRegion(cardTex, (i * 36) + 5.0f, 177.0f, 34.0f, 34.0f);
        }
        TextureRegion[] frames = animationFrames;
        // Five equal frames in one strip, 40 apart starting at 112.
        frames[0] = new TextureRegion(animationTex, 112.0f, 204.0f, 38.0f, 38.0f);
        frames[1] = new TextureRegion(animationTex, 152.0f, 204.0f, 38.0f, 38.0f);
        frames[2] = new TextureRegion(animationTex, 192.0f, 204.0f, 38.0f, 38.0f);
        frames[3] = new TextureRegion(animationTex, 232.0f, 204.0f, 38.0f, 38.0f);
        frames[4] = new TextureRegion(animationTex, 272.0f, 204.0f, 38.0f, 38.0f);
        for (int i = 0; i < 237; i++) {
            // i % 20 picks the column and integer i / 20 the row, at 50 and 38 steps; i = 45 gives
            // (252, 78). With 237 cells the last row, from i = 220, holds 17.
            worldTiles[i] = new TextureRegion(worldTex, ((i % 20) * 50) + 2.0f, ((i / 20) * 38) + 2.0f, 48.0f, 36.0f);
        }
        for (int i = 0; i < 9; i++) {
            // A 3-by-3 grid at a 140 step from 600; i = 7 is column 1, row 2, giving (740, 880).
            worldBigTiles[i] = new TextureRegion(worldTex, ((i % 3) * 140) + 600.0f, ((i / 3) * 140) + 600.0f, 132.0f, 132.0f);
        }
        wideButton = new TextureRegion(worldTex, 250.0f, 600.0f, 343.0f, 82.0f);
        // These slot numbers are the indices callers pass to playSound, so reordering these lines
        // changes which sound each caller hears.
        sounds[0] = game.getAudio().newSound("click.wav");
        sounds[1] = game.getAudio().newSound("connectPlayer.ogg");
        sounds[2] = game.getAudio().newSound("tick.ogg");
        sounds[3] = game.getAudio().newSound("fanfare.ogg");
        sounds[4] = game.getAudio().newSound("lose.ogg");
        sounds[5] = game.getAudio().newSound("success.ogg");
        sounds[8] = game.getAudio().newSound("clear.ogg");
        sounds[9] = game.getAudio().newSound("dontMove.ogg");
        sounds[10] = game.getAudio().newSound("flip.ogg");
        sounds[11] = game.getAudio().newSound("explosion.ogg");
        bgm = game.getAudio().newMusic("oldstylepiano.ogg");
        // The null check lets loading finish without music; when present it loops at 0.15 volume
        // and starts only if music is enabled.
        if (bgm != null) {
            bgm.setLooping(true);
            bgm.setVolume(0.15f);
            if (!GameActivity.gameState.musicDisabled) {
                bgm.play();
            }
        }
    }

    /**
     * Plays at full volume 1.0 under the same checks as playSoundAt.
     */
    public static void playSound(int index) {
        playSoundAt(index, 1.0f);
    }

    public static void playSoundAt(int index, float volume) {
        Sound sound;
        // The soundDisabled check short-circuits before the array read, so while sound is off even
        // an index outside 0 to 11 returns quietly; with sound on, such an index throws
        // ArrayIndexOutOfBoundsException and an empty slot is skipped.
        if (GameActivity.gameState.soundDisabled || (sound = sounds[index]) == null) {
            return;
        }
        sound.play(volume);
    }

    /**
     * Independent of loadTextures: it creates only logoTex and its regions, so it can be called
     * without the other canvases.
     */
    public static void loadLogo(Game game) {
        logoTex = new Canvas(game, "logo.png");
        // The chained assignment makes logoSprite and logoSpriteAlt the same region object.
        logoSprite = logoSpriteAlt = new TextureRegion(logoTex, 307.0f, 937.0f, 2.0f, 2.0f);
        logoShadow = new TextureRegion(logoTex, 307.0f, 922.0f, 2.0f, 2.0f);
        logoImage = new TextureRegion(logoTex, 12.0f, 775.0f, 286.0f, 170.0f);
        logoLetters[0] = new TextureRegion(logoTex, 10.0f, 950.0f, 302.0f, 72.0f);
        // Loop index i fills slot i + 1 from a grid of 13 cells per row at a 78 step; i = 14 lands
        // in slot 15 at (84, 84).
        for (int i = 0; i < 24; i++) {
            logoLetters[i + 1] = new TextureRegion(logoTex, ((i % 13) * 78.0f) + 6.0f, ((i / 13) * 78.0f) + 6.0f, 72.0f, 72.0f);
        }
    }

    /**
     * Calls reload() on each canvas created so far, skipping null ones, then restarts bgm unless
     * music is disabled; it reads GameActivity.gameState, which must exist.
     */
    public static void releaseTextures() {
        if (uiTex != null) {
            uiTex.reload();
        }
        if (cardTex != null) {
            cardTex.reload();
        }
        if (backgroundTex != null) {
            backgroundTex.reload();
        }
        if (animationTex != null) {
            animationTex.reload();
        }
        if (optionTex != null) {
            optionTex.reload();
        }
        if (worldTex != null) {
            worldTex.reload();
        }
        if (logoTex != null) {
            logoTex.reload();
        }
        // Stops here when no music was loaded or music is turned off, leaving playback untouched.
        if (bgm == null || GameActivity.gameState.musicDisabled) {
            return;
        }
        bgm.play();
    }
}
