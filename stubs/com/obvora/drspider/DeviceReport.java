// Part of the device stand-in (see Device): what the phone's screen shows, read from the running
// GameActivity, GameScreen and SpiderGame, printed as lines of text.
package com.obvora.drspider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.Shadows;

import app.core.Card;
import app.core.CardSlot;
import app.core.SlotPool;
import app.game.GameState;
import app.graphics.GLGraphics;

class DeviceReport {
    static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    static final String[] SUITS = {"S", "H", "D", "C"};

    final Device device;

    DeviceReport(Device device) {
        this.device = device;
    }

    static String phaseName(int phase) {
        switch (phase) {
            case 0: return "loading";
            case 1: return "board";
            case 2: return "match";
            case 3: return "win panel";
            case 4: return "match result";
            case 5: return "options";
            case 10: return "quit dialog";
            default: return "?";
        }
    }

    void print() {
        GameActivity activity = device.activity;
        StringBuilder out = new StringBuilder();
        out.append("device: frame ").append(device.frames)
                .append(" t=").append(String.format("%.2f", (android.os.SystemClock.uptimeMillis() - device.bootTime) / 1000f)).append("s")
                .append(" surface ").append(device.surfaceWidth).append("x").append(device.surfaceHeight)
                .append(device.displayLandscape ? " landscape" : " portrait")
                .append(device.tv ? " tv" : "")
                .append(" activity ").append(Device.STATE_NAMES[device.state])
                .append(activity != null && activity.isFinishing() ? " finishing" : "")
                .append(device.surfaceLive ? "" : " (no GL surface)")
                .append("\n");
        if (activity == null || device.state >= Device.DESTROYED) {
            System.out.print(out);
            return;
        }
        GameScreen game = activity.game;
        if (game == null) {
            out.append("screen: not created\n");
            System.out.print(out);
            return;
        }
        out.append("phase ").append(game.phase).append(" (").append(phaseName(game.phase)).append(")")
                .append(" stateTime ").append(String.format("%.2f", game.stateTime))
                .append(" loadingProgress ").append(game.loadingProgress)
                .append(game.tvMode ? " tvMode" : "")
                .append(game.portraitLayout ? " portraitLayout" : " landscapeLayout")
                .append(game.integrityCheckPending ? " integrityCheckPending" : "")
                .append("\n");
        SpiderGame board = game.board;
        if (board != null && game.phase != 0) {
            board(out, game, board);
        }
        GameState settings = GameActivity.gameState;
        out.append("settings: music ").append(settings.musicDisabled ? "off" : "on")
                .append(", sound ").append(settings.soundDisabled ? "off" : "on")
                .append(", cardSuit ").append(settings.cardSuit)
                .append(", unrestrictedDeal ").append(settings.unrestrictedDeal)
                .append(", orientation ").append(settings.orientation)
                .append("\n");
        out.append("match: matchState ").append(game.matchState)
                .append(", aiMatch ").append(game.aiMatch)
                .append(", searching ").append(game.searching)
                .append(game.searching ? String.format(" (%.1fs)", game.searchTime) : "")
                .append(", privateMatch ").append(game.privateMatch)
                .append(", signedIn ").append(GameActivity.signedIn)
                .append(", player \"").append(GameActivity.playerName).append("\"")
                .append("\n");
        out.append("record: rating ").append(settings.getRating())
                .append(", wins ").append(settings.wins).append(", draws ").append(settings.draws)
                .append(", losses ").append(settings.losses).append(", streak ").append(settings.streak)
                .append(", stake (minusRating) ").append(settings.minusRating)
                .append("\n");
        if (board != null && (game.phase == 2 || game.phase == 4)) {
            out.append("rival: \"").append(board.rivalStats.playerName).append("\" rating ").append(board.rivalStats.rating)
                    .append(", country ").append(board.rivalStats.country)
                    .append(", sets ").append(board.rivalStats.completedSets)
                    .append(" (player sets ").append(board.playerStats.completedSets).append(")")
                    .append(", banner ").append(board.playerStats.spareCount)
                    .append(", rating change ").append(board.playerStats.lastValue)
                    .append("\n");
        }
        // The loading screen takes every touch itself (GameScreen.onTouch); slots count from the board on.
        if (game.phase != 0) {
            slots(out, activity, game);
        }
        dialog(out);
        System.out.print(out);
    }

    void board(StringBuilder out, GameScreen game, SpiderGame board) {
        out.append("board: suits ").append(board.suitCount)
                .append(", deals left ").append(5 - board.dealsUsed)
                .append(", completed ").append(board.completedSets)
                .append(", score ").append(board.scoreText)
                .append(", moves ").append(board.movesText)
                .append(", time ");
        if (board.playerStats != null) {
            out.append(String.format("%.1fs", board.playerStats.elapsedTime));
            if (board.playerStats.timeText != null) {
                out.append(" (timeText ").append(board.playerStats.timeText).append(")");
            }
        }
        out.append(", hand ").append(board.hasSelection ? "c" + board.selColumn + " from row " + board.selRow : "empty");
        if ((Boolean) field(game, "shakeActive")) {
            out.append(", shaking c").append((Integer) field(game, "shakeColumn") - 10)
                    .append(" from row ").append(field(game, "shakeRow"));
        }
        if ((Boolean) field(game, "dealAnimating")) {
            out.append(", dealing");
        }
        if (game.animators != null) {
            for (int i = 0; i < game.animators.length; i++) {
                if (game.animators[i] != null && game.animators[i].launched) {
                    out.append(", cards in flight");
                    break;
                }
            }
        }
        out.append("\n");
        StringBuilder stacks = new StringBuilder();
        for (int s = 0; s < 8; s++) {
            if (board.stacks[s][0] != null) {
                stacks.append(' ').append(card(board.stacks[s][12] != null ? board.stacks[s][12] : board.stacks[s][0]));
            }
        }
        if (stacks.length() > 0) {
            out.append("stacks:").append(stacks).append("\n");
        }
        SlotPool buttons = (SlotPool) field(game, "buttons");
        GLGraphics graphics = device.activity.getGraphics();
        for (int c = 0; c < 10; c++) {
            out.append("c").append(c).append(":");
            int height = 0;
            int firstUp = -1;
            for (int r = 0; r < 80 && board.columns[c][r] != null; r++) {
                Card card = board.columns[c][r];
                out.append(' ');
                if (board.hasSelection && board.selColumn == c && board.selRow == r) {
                    out.append('*');
                }
                out.append(card.faceUp ? card(card) : "##");
                if (card.faceUp && firstUp < 0) {
                    firstUp = r;
                }
                height = r + 1;
            }
            if (height == 0) {
                out.append(" (empty)");
            }
            // Where a touch lands on a card: between the top of its strip and the next card's top
            // (the slot's bottom for the last card), as the column's touch slot and cardOffsets say.
            CardSlot slot = buttons.slots[game.columnOrder[c]];
            if (slot.locked && game.cardOffsets != null) {
                float top = slot.y - slot.halfH;
                float bottom = slot.y + slot.halfH;
                int last = height > 0 ? height - 1 : 0;
                float lastTop = top + game.cardOffsets[c][last];
                out.append("  | last ").append(pixel(game, graphics, slot.x, (lastTop + bottom) * 0.5f));
                if (firstUp >= 0 && firstUp < last) {
                    float upTop = top + game.cardOffsets[c][firstUp];
                    float upBottom = top + game.cardOffsets[c][firstUp + 1];
                    out.append(" first-up ").append(pixel(game, graphics, slot.x, (upTop + upBottom) * 0.5f));
                }
            }
            out.append("\n");
        }
    }

    static String card(Card card) {
        String rank = card.rank >= 0 && card.rank < 13 ? RANKS[card.rank] : "?" + card.rank;
        String suit = card.suit >= 0 && card.suit < 4 ? SUITS[card.suit] : "?" + card.suit;
        return rank + suit;
    }

    /**
     * The touch slots that hit tests see (locked), named by the GameScreen field or the columnOrder
     * entry that holds their id, with their centres and sizes in pixels.
     */
    void slots(StringBuilder out, GameActivity activity, GameScreen game) {
        SlotPool buttons = (SlotPool) field(game, "buttons");
        GLGraphics graphics = activity.getGraphics();
        int focus = (Integer) field(game, "focusSlot");
        // The ten column slots on one line; the board lines above give their cards' pixels.
        StringBuilder columns = new StringBuilder();
        for (int k = 0; game.columnOrder != null && k < game.columnOrder.length; k++) {
            CardSlot slot = buttons.slots[game.columnOrder[k]];
            if (slot.kind != 0 && slot.locked) {
                columns.append(columns.length() > 0 ? ", " : "").append("c").append(k).append(" #").append(game.columnOrder[k])
                        .append(' ').append(pixel(game, graphics, slot.x, slot.y))
                        .append(' ').append(Math.round(scale(game, graphics) * slot.halfW * 2))
                        .append('x').append(Math.round(scale(game, graphics) * slot.halfH * 2))
                        .append(slot.hovered ? " hovered" : "")
                        .append(slot.flagged ? " flagged" : "")
                        .append(game.columnOrder[k] == focus ? " focus" : "");
            }
        }
        if (columns.length() > 0) {
            out.append("slots columnOrder[]: ").append(columns).append("\n");
        }
        for (int i = 0; i < buttons.slots.length; i++) {
            CardSlot slot = buttons.slots[i];
            if (slot.kind == 0 || !slot.locked || isColumn(game, i)) {
                continue;
            }
            out.append("slot #").append(i).append(' ').append(slotName(game, i))
                    .append(' ').append(pixel(game, graphics, slot.x, slot.y))
                    .append(' ').append(Math.round(scale(game, graphics) * slot.halfW * 2))
                    .append('x').append(Math.round(scale(game, graphics) * slot.halfH * 2))
                    .append(slot.hovered ? " hovered" : "")
                    .append(slot.flagged ? " flagged" : "")
                    .append(i == focus ? " focus" : "")
                    .append("\n");
        }
    }

    static boolean isColumn(GameScreen game, int id) {
        for (int k = 0; game.columnOrder != null && k < game.columnOrder.length; k++) {
            if (game.columnOrder[k] == id) {
                return true;
            }
        }
        return false;
    }

    static String slotName(GameScreen game, int id) {
        StringBuilder names = new StringBuilder();
        if (game.columnOrder != null) {
            for (int k = 0; k < game.columnOrder.length; k++) {
                if (game.columnOrder[k] == id) {
                    names.append(names.length() > 0 ? "/" : "").append("columnOrder[").append(k).append("]");
                }
            }
        }
        for (Field f : GameScreen.class.getDeclaredFields()) {
            if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            String name = f.getName();
            // The fields that hold slot ids; focusSlot and currentSlot point at one.
            if (name.equals("focusSlot") || name.equals("currentSlot")) {
                continue;
            }
            if (!name.matches(".*(Id|Slot|Top|Middle|Bottom)")) {
                continue;
            }
            try {
                f.setAccessible(true);
                if (f.getInt(game) == id) {
                    names.append(names.length() > 0 ? "/" : "").append(name);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return names.length() > 0 ? names.toString() : "?";
    }

    /**
     * Pixels per world unit: the world is 450 units wide in the portrait layout, 800 in the
     * landscape one (GameScreen.onTouch).
     */
    static float scale(GameScreen game, GLGraphics graphics) {
        return graphics.getWidth() / (game.portraitLayout ? 450f : 800f);
    }

    /**
     * The pixel that GameScreen.onTouch maps to the world point (x, y).
     */
    static String pixel(GameScreen game, GLGraphics graphics, float x, float y) {
        int h = graphics.getWidth(), w = graphics.getHeight();
        float px, py;
        if (game.portraitLayout) {
            px = (x + 225) * h / 450;
            py = (y + w * 225.0f / h) * h / 450;
        } else {
            px = (x + 400) * h / 800;
            py = (y + (w * 400 / h)) * h / 800;
        }
        return "(" + Math.round(px) + "," + Math.round(py) + ")";
    }

    void dialog(StringBuilder out) {
        Dialog dialog = Device.dialogShowing();
        if (dialog == null) {
            return;
        }
        out.append("dialog:");
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shadow = Shadows.shadowOf((AlertDialog) dialog);
            if (shadow.getTitle() != null && shadow.getTitle().length() > 0) {
                out.append(" title \"").append(shadow.getTitle()).append("\"");
            }
            if (shadow.getMessage() != null) {
                out.append(" message \"").append(shadow.getMessage().toString().replace("\n", "\\n")).append("\"");
            }
        } else {
            out.append(" ").append(dialog.getClass().getSimpleName());
        }
        List<Button> buttons = Device.dialogButtons(dialog);
        for (int i = 0; i < buttons.size(); i++) {
            out.append(" [").append(i).append("] \"").append(buttons.get(i).getText()).append("\"");
        }
        EditText edit = Device.findEditText(dialog.getWindow().getDecorView());
        if (edit != null) {
            out.append(" field \"").append(edit.getText()).append("\"");
        }
        out.append("\n");
    }

    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
