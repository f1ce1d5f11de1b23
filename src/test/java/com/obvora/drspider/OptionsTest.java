/*
 * Opens the options screen (phase 5) by tapping the toolbar, then checks what each control
 * changes: GameActivity.gameState, the board, the music player and the JSON saved under the "game"
 * preference. tap resolves a named slot through DeviceReport and asserts that it takes touches and
 * lies on the screen, so a hidden or off-screen row fails at once instead of being missed. scroll
 * drags the list up and waits for it to stop. Each test builds its own Device after signedOut has
 * reset the sign-in and cloud store.
 */
package com.obvora.drspider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;

import com.google.android.gms.games.PlayGames;
import com.google.firebase.firestore.FirebaseFirestore;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.audio.Music;
import app.core.Card;
import app.core.CardSlot;
import app.core.SlotPool;
import app.game.GameAssets;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OptionsTest {
    private Device device;

    @Before
    public void signedOut() {
        // the sign-in, the cloud store and these statics live as long as the process
        PlayGames.reset();
        FirebaseFirestore.reset();
        GameActivity.signedIn = false;
    }

    private GameScreen game() {
        return device.activity.game;
    }

    private CardSlot slot(String name) {
        // The named GameScreen field holds an index into the buttons pool.
        SlotPool buttons = (SlotPool) DeviceReport.field(game(), "buttons");
        return buttons.slots[(Integer) DeviceReport.field(game(), name)];
    }

    /** Taps the centre of the named touch slot, which must take touches and be on the screen. */
    private void tap(String name) throws Exception {
        CardSlot s = slot(name);
        assertTrue(name + " takes touches", s.locked);
        // DeviceReport.pixel gives the point as "(x,y)". The brackets are stripped and the rest is
        // split on the comma into two ints.
        String[] pixel = DeviceReport.pixel(game(), device.activity.getGraphics(), s.x, s.y).replaceAll("[()]", "").split(",");
        int x = Integer.parseInt(pixel[0]), y = Integer.parseInt(pixel[1]);
        assertTrue(name + " on the screen", x >= 0 && x < device.surfaceWidth && y >= 0 && y < device.surfaceHeight);
        device.command("tap " + x + " " + y);
        // 20 frames let the activity handle the tap before the caller asserts anything.
        device.frames(20);
    }

    /** Launches to the board and opens the options screen from the toolbar. */
    private void openOptions() throws Exception {
        device.launch();
        device.trust();
        // 300 frames pass the loading screen. The menu button then opens the toolbar, whose
        // options button opens the screen.
        device.frames(300);
        tap("menuButtonId");
        tap("optionsButtonId");
        assertEquals(5, game().phase);
    }

    /** Drags the options list up by the given pixels and lets it coast to a stop. */
    private void scroll(int pixels) throws Exception {
        // The drag starts at the horizontal centre, 200 pixels above the bottom edge. Ending
        // `pixels` higher moves the list up by that much.
        int x = device.surfaceWidth / 2, y = device.surfaceHeight - 200;
        device.command("drag " + x + " " + y + " " + x + " " + (y - pixels));
        device.frames(100);
    }

    private String deal() {
        StringBuilder cards = new StringBuilder();
        for (Object card : game().board.deck) {
            // DeviceReport.card text for each card, in deck order, so equal strings mean an
            // identical deck.
            cards.append(DeviceReport.card((Card) card)).append(' ');
        }
        return cards.toString();
    }

    private JSONObject saved() throws Exception {
        // Each setting is checked in this saved JSON right after its tap, which shows the change
        // was written at once.
        return new JSONObject(device.activity.getPreferences(Context.MODE_PRIVATE).getString("game", null));
    }

    @Test
    public void aSettingChangedOnTheOptionsScreenSurvivesARestart() throws Exception {
        device = new Device();
        openOptions();
        // The suit rows lie below the first screen, so the list is dragged 600 pixels up first.
        scroll(600);
        tap("twoSuitButtonId");
        tap("optionsBackButtonId");
        assertEquals(1, game().phase);
        // The restart must bring back this exact deck along with two suits.
        String deal = deal();

        device.restart();
        device.frames(300);
        assertEquals(1, game().phase);
        assertEquals(2, GameActivity.gameState.cardSuit);
        assertEquals(2, game().board.suitCount);
        assertEquals(deal, deal());
    }

    @Test
    public void musicAndSoundSwitchAtOnceAndEachChangeIsSaved() throws Exception {
        device = new Device();
        openOptions();
        assertNotNull("the music loaded", GameAssets.bgm);
        // Music keeps its MediaPlayer private, so reflection reads it to check playback directly.
        Field field = Music.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(GameAssets.bgm);
        assertTrue(player.isPlaying());

        tap("musicButtonId");
        assertTrue(GameActivity.gameState.musicDisabled);
        assertFalse(player.isPlaying());
        assertTrue(saved().getBoolean("musicDisabled"));
        tap("musicButtonId");
        assertFalse(GameActivity.gameState.musicDisabled);
        assertTrue(player.isPlaying());

        tap("soundButtonId");
        assertTrue(GameActivity.gameState.soundDisabled);
        assertTrue(saved().getBoolean("soundDisabled"));
    }

    @Test
    public void aNewSuitCountOrTheDealSwitchDealsAfreshAndTheSameCountDoesNothing() throws Exception {
        device = new Device();
        device.launch();
        device.trust();
        device.frames(300);
        // One deal from the stock makes dealsUsed 1, so a fresh deal shows as 0.
        tap("dealButtonId");
        assertEquals(1, game().board.dealsUsed);
        String deal = deal();
        tap("menuButtonId");
        tap("optionsButtonId");
        scroll(600);

        // Tapping the suit count already in force leaves the deal and its use of the stock
        // untouched.
        tap("oneSuitButtonId");
        assertEquals(1, game().board.dealsUsed);
        assertEquals(deal, deal());

        tap("fourSuitButtonId");
        assertEquals(0, game().board.dealsUsed);
        Set<Integer> suits = new HashSet<>();
        // A fresh four-suit deal must hold all four suits, and iCardSuit is saved as 4.
        for (Object card : game().board.deck) {
            suits.add((int) ((Card) card).suit);
        }
        assertEquals(4, suits.size());
        assertEquals(4, saved().getInt("iCardSuit"));

        deal = deal();
        // The Deal switch ends off, and the board stops using the alternative deals. A new deck is
        // dealt and the setting is saved.
        tap("unrestrictedDealButtonId");
        assertFalse(GameActivity.gameState.unrestrictedDeal);
        assertFalse(game().board.useAltDeals);
        assertNotEquals(deal, deal());
        assertFalse(saved().getBoolean("unrestrictedDeal"));
    }

    @Test
    public void theListScrollsToTheOrientationRowsWhichSetTheRequestedOrientation() throws Exception {
        device = new Device();
        openOptions();
        // the rows lie below the screen until the list is dragged up
        float below = slot("orientation2ButtonId").y;
        scroll(1200);
        assertTrue(slot("orientation2ButtonId").y < below);
        assertTrue(game().optionsScroll < 0);

        tap("orientation2ButtonId");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, device.activity.getRequestedOrientation());
        // Landscape is stored as iOrientation 2 and drops the portrait layout.
        assertEquals(2, saved().getInt("iOrientation"));
        assertFalse(game().portraitLayout);
        scroll(600);
        tap("orientation1ButtonId");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, device.activity.getRequestedOrientation());
        assertTrue(game().portraitLayout);
        // Row 0 asks for the sensor orientation, row 1 for portrait.
        tap("orientation0ButtonId");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, device.activity.getRequestedOrientation());
    }

    @Test
    public void onATvTheOrientationRowsAreHidden() throws Exception {
        // The leanback feature marks the device as a TV. The property is set only while the Device
        // is built and is cleared even on failure, so later tests see a phone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        System.setProperty("device.tv", "true");
        try {
            device = new Device();
        } finally {
            System.clearProperty("device.tv");
        }
        openOptions();
        // The music row still takes touches, so the three orientation rows are hidden on their
        // own, not the whole list.
        assertTrue(slot("musicButtonId").locked);
        assertFalse(slot("orientation0ButtonId").locked);
        assertFalse(slot("orientation1ButtonId").locked);
        assertFalse(slot("orientation2ButtonId").locked);
    }

    @Test
    public void theResetRecordButtonShowsOnlyWhenAllowedAndItsOkClearsTheRecordButTheRating() throws Exception {
        device = new Device();
        openOptions();
        // The reset button stays hidden while signed out.
        assertFalse("signed out", slot("promoButtonId").locked);
        tap("optionsBackButtonId");

        // what the activity does after the package check, which trust skips
        device.activity.signIn();
        device.frames(10);
        assertTrue(GameActivity.signedIn && GameActivity.stateLoaded);
        // The stored rating carries the GameActivity.randomId offset: randomId + 10000 reads back
        // as 10000 from getRating, and randomId + 9999 as 9999.
        GameActivity.gameState.rating = GameActivity.randomId + 10000;
        tap("menuButtonId");
        tap("optionsButtonId");
        assertFalse("rating 10000", slot("promoButtonId").locked);
        GameActivity.gameState.rating = GameActivity.randomId + 9999;
        GameActivity.gameState.resetCount = 3;
        // Two frames let the options screen lock or unlock the button from the new values.
        device.frames(2);
        assertFalse("three resets", slot("promoButtonId").locked);
        GameActivity.gameState.resetCount = 2;
        GameActivity.gameState.wins = 5;
        GameActivity.gameState.losses = 4;
        GameActivity.gameState.draws = 3;
        GameActivity.gameState.streak = 2;
        // Records one result in lastStats, so the reset has something to clear.
        GameActivity.gameState.addStat(2);
        device.frames(2);

        scroll(1200);
        tap("promoButtonId");
        assertNotNull(Device.dialogShowing());
        // OK clears the counts, streak and lastStats but keeps the rating at 9999. resetCount goes
        // from 2 to 3, both are saved, and the board's player stats show no wins.
        device.command("dialog-ok");
        assertNull(Device.dialogShowing());
        assertEquals(0, GameActivity.gameState.getGameCount());
        assertEquals(0, GameActivity.gameState.streak);
        assertArrayEquals(new int[10], GameActivity.gameState.lastStats);
        assertEquals(9999, GameActivity.gameState.getRating());
        assertEquals(3, saved().getInt("iReset"));
        assertEquals(9999, saved().getInt("iRating"));
        assertEquals(0, game().board.playerStats.wins);
    }
}
