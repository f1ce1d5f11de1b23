/*
 * Runs the game's Android activity and connects the rendered game to Firebase, Play Games and
 * interstitial ads. The game object raises request flags, and a 100 ms handler tick in update()
 * reads and clears them, turning them into sign-in, saving, dialogs, ads and matchmaking.
 * Matchmaking works through the Realtime Database: a player either claims an open "Waiting" entry
 * or creates a "Gaming" room and a waiting entry that points to it. Each side then writes
 * space-separated text messages into the other side's inbox ("ToJoiner" or "ToCreator"), and
 * onMessage() drives a handshake of version check, player info, board deal and stats. Game state
 * is kept in SharedPreferences and in a Firestore "Users" document, and the copy with more
 * progress wins when they are merged.
 */
package com.obvora.drspider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.SetOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;


import app.game.GameAssets;
import app.game.GameState;

import engine.Renderer;
import engine.TextUtil;

import clock.ClockFace;

import framework.BaseActivity;

/**
 * Supplies createGame() and the update() tick to the base activity and keeps the networking state
 * in instance fields. These fields are read and written from the UI thread; onDrawFrame posts its
 * network sends there instead of making them itself.
 */
public class GameActivity extends BaseActivity {

    /**
     * Protocol version sent in the "R" handshake message; peers compare it to decide whether
     * either side must update before a match.
     */
    public static int version = 21;
    public static boolean debugLog = false;
    public static final Random random = new Random();
    public static final int randomId = random.nextInt(9999)+1;
    /**
     * Static, so the loaded state, sign-in flags and player identity outlive a recreated activity;
     * onCreate resets stateLoaded for that reason.
     */
    public static GameState gameState = new GameState();
    /**
     * Set only after the cloud copy has been fetched (or has failed to load); uploadToCloud and
     * several request handlers refuse to act until it is true.
     */
    public static boolean stateLoaded = false;
    public static boolean paused = false;
    public static boolean signedIn = false;
    public static boolean offlineMode = false;
    public static String playerName = "Player";
    public static String playerId = "id";
    boolean firstSurface = true;
    GameScreen game = null;
    private InterstitialAd interstitialAd = null;
    /**
     * Cached wall clock, refreshed at the start of every update() tick; ad timing and message
     * timestamps compare against it rather than reading the clock again.
     */
    private long now = System.currentTimeMillis();
    private long lastAdTime;
    private String roomName = null;
    private long searchStart = 0;
    private long lastSaveTime = 0;
    /**
     * Server clock offset in milliseconds, filled from ".info/serverTimeOffset" and added to the
     * local clock when a room's Live timestamp is written.
     */
    private int timeOffset = 0;
    /**
     * Set when a search is requested before sign-in; after the cloud load finishes, loadFromCloud
     * turns it back into a search request.
     */
    boolean awaitingState = false;
    boolean isCreator = false;
    boolean joinedByCode = false;
    boolean connectionLost = false;
    boolean inRoom = false;
    /**
     * Reused for every outgoing message so each updateChildren call carries exactly one key/value
     * pair.
     */
    Map pendingMessages = new HashMap();
    private Bundle analyticsBundle = new Bundle();
    private FirebaseAnalytics analytics;
    private FirebaseFirestore firestore;

    Handler handler;
    Runnable tickTask;
    Runnable setsTask;
    Runnable flagTask;
    ChildEventListener roomListener;
    DatabaseReference waitingRef;
    DatabaseReference roomRef;
    ValueEventListener liveListener;
    ValueEventListener connectedListener;
    ValueEventListener timeOffsetListener;
    /**
     * Time of the last incoming message; update() treats 20 s of silence while inRoom as a
     * disconnect.
     */
    private long lastMessageTime;
    /**
     * Time of the last outgoing message; update() sends a clock message whenever 3 s pass without
     * one, which also serves as a keep-alive.
     */
    private long lastPingTime;
    FirebaseDatabase database;

    /**
     * Per-instance guards so each achievement unlock is sent at most once while this activity
     * lives; they start false again after recreation, so the unlock calls may repeat then.
     */
    boolean unlockedFirstRound = false;
    boolean unlockedFirstWin = false;
    boolean unlockedTenWins = false;
    boolean unlockedHundredWins = false;
    boolean unlockedThousandWins = false;

    boolean unlockedStreak3 = false;
    boolean unlockedStreak5 = false;
    boolean unlockedStreak10 = false;

    boolean unlockedScore10k = false;
    boolean unlockedScore12k = false;
    boolean unlockedScore14k = false;
    boolean unlockedScore16k = false;
    boolean unlockedScore18k = false;
    boolean unlockedScore20k = false;
    boolean unlockedScore22k = false;
    boolean unlockedScore24k = false;
    private AchievementsClient achievementsClient = null;
    private LeaderboardsClient leaderboardsClient = null;
    GoogleSignInAccount account = null;
    /**
     * Counter used as the child key of each sent message; reset to 0 whenever a room is created or
     * joined.
     */
    private int messageIndex = 0;
    /**
     * Matchmaking channel: 0 for public search, or the three-digit room code (100–999) for a
     * private match, compared against each waiting entry's "channel".
     */
    private int channel = 0;
    /**
     * Search time after which a public search falls back to an AI match; startSearch re-rolls it
     * to a value from 9 to 28.
     */
    private int idleLimit = 10;

    /**
     * Must run before anything that uses database or firestore; onCreate calls it first. Besides
     * taking the service instances, it builds the room listeners (attached later per room) and
     * attaches the two ".info" listeners straight away.
     */
    private void initFirebase() {
        ClockFace.attach(this);
        firestore = FirebaseFirestore.getInstance();
        database = FirebaseDatabase.getInstance();

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // Attached to this player's own inbox in the current room. Every message added there is
        // handled and then deleted, so the inbox holds only messages not yet processed.
        roomListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // A child event can still arrive after leaveRoom cleared roomRef, so such events
                // are dropped.
                if(roomRef == null) return;
                try {
                    onMessage(dataSnapshot.getValue(String.class));

                    String key = dataSnapshot.getKey();
                    if (key != null && roomRef != null)
                        roomRef.child(isCreator ? "ToCreator" : "ToJoiner").child(key).removeValue();
                }
                catch (Exception e) {
                    if(debugLog) Log.e("GameActivity", "Exception onChildAdded.");
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };

        // Watches the room's "Live" node; a null value means the room node was removed, usually by
        // either side's leaveRoom, and ends the room locally.
        liveListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.getValue()==null) onRoomEnded();
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };

        // Any report of a dropped connection sets connectionLost; only resetGame clears it, so one
        // drop counts for the rest of the current match in handleDisconnect.
        connectedListener = FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // Unboxing a missing value throws, and the empty catch ignores that snapshot.
                    final boolean connected = snapshot.getValue(Boolean.class);
                    if(!connected) connectionLost = true;
                }
                catch (Exception ignored) {}
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        // Keeps timeOffset updated for createRoom; the cast drops any fractional milliseconds.
        timeOffsetListener = FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    final double offset = snapshot.getValue(Double.class);
                    timeOffset = (int)offset;
                    if(debugLog) Log.e("GameActivity", "iBiasedTime : " + timeOffset);
                }
                catch (Exception ignored) {}
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Leaves any current room first, because startSearch refuses to start while roomRef is set or
     * a search is running.
     */
    private void showRoomCodeDialog(){
        leaveRoom();
        final EditText input = new EditText(this);

        AlertDialog.Builder builder = newDialogBuilder();
        builder.setTitle(getString(R.string.roomCodeTitle));
        builder.setMessage(getString(R.string.roomCodeMessage));

        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String code = input.getText().toString();

                // Accepts exactly three digits with a value of 100–999: "123" starts a search on
                // channel 123, while "050" parses to 50 and is rejected, as is "1234"; a rejected
                // code shows the dialog's message again as a toast.
                if(code.length() == 3){
                    final int roomCode = Integer.parseInt(code);
                    if(roomCode > 99 && roomCode < 1000) {
                        // Clears the search timer before startSearch so the AI fallback and the
                        // 40-unit timeout in update() count from this search.
                        game.searchTime = 0;
                        game.refreshState();
                        startSearch(roomCode);
                        return;
                    }
                }

                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.roomCodeMessage),
                        Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog dialog = builder.create();
        // Asks for the soft keyboard once the dialog is visible, because the EditText can only
        // take input focus after it is shown.
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        dialog.show();
    }

    /**
     * The message shows the remaining continues as 3 minus resetCount, so with resetCount 1 it
     * shows 2.
     */
    private void showContinueDialog(){
        AlertDialog.Builder builder = newDialogBuilder();
        builder.setMessage(getString(R.string.continueMessage) + "\n" + (3 - gameState.resetCount) + getString(R.string.continueSuffix));
        builder.setCancelable(true);

        builder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // The conditions are checked again on OK because the state may change
                        // while the dialog is open. The ceiling here is 16000, while update() only
                        // opens the dialog below 10000.
                        if(signedIn) {
                            if(gameState.getRating() < 16000 && gameState.resetCount < 3 && stateLoaded) {
                                gameState.resetSession();
                                // A forced save (guaranteed) bypasses the 40 s throttle so the
                                // reset reaches the cloud right away.
                                saveState(true);

                                if(game != null) {
                                    game.refreshState();
                                }
                            }
                        }
                    }
                });

        builder.setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.continueTitle));
        alert.show();
    }

    /**
     * Setting lastAdTime 120 s in the past means a non-guaranteed interstitial, which needs more
     * than 150 s since the last ad, can first show about 30 s after start.
     */
    private void initAds() {
        lastAdTime = now - 120000L;

        // On TV the Mobile Ads initialization is skipped but an ad load is still started.
        if (isTv) {
            resetAd();
            return;
        }

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                resetAd();
            }
        });
    }

    private boolean isSignedIn() {
        return signedIn;
    }

    /* Player API */
    private void onPlayerLoaded(final Task<Player> task) {
        if (task.isSuccessful()) {
            final Player player = task.getResult();
            if (player != null) {
                signedIn = true;
                playerName = player.getDisplayName();
                playerId = player.getPlayerId();
                loadFromCloud();

                if(game!=null){
                    if(game.board!=null){
                        game.board.playerStats.playerName = playerName;
                    }
                }
            }
        }
    }

    /* Auth API */
    private void onAuthChecked(final Task<AuthenticationResult> task) {
        if (task.isSuccessful() && task.getResult().isAuthenticated()) {
            initGamesClients();
        }
    }

    /**
     * Same handling as onAuthChecked, but for an explicit sign-in started by signIn().
     */
    private void onSignInResult(final Task<AuthenticationResult> task) {
        if (task.isSuccessful() && task.getResult().isAuthenticated()) {
            initGamesClients();
        }
    }

    /**
     * Both client fields are set here before the player load, and signedIn becomes true only once
     * the player loads. Code guarded by isSignedIn() therefore finds them non-null.
     */
    private void initGamesClients() {
        achievementsClient = PlayGames.getAchievementsClient(this);
        leaderboardsClient = PlayGames.getLeaderboardsClient(this);
        PlayGames.getPlayersClient(this)
                .getCurrentPlayer()
                .addOnCompleteListener(this::onPlayerLoaded);
    }

    /**
     * Back navigation by game phase: phase 1 leaves the room and moves to state 10, phase 5 goes
     * to state 1, phases 0 and 10 close the activity, and any other phase ignores the key.
     */
    private void handleBack() {
        if (isFinishing()) return;
        if (game == null) return;

        if (game.phase == 1) {
            leaveRoom();
            game.setState(10);
        } else if(game.phase==5) {
            game.setState(1);
        }
        else if(game.phase==0 || game.phase==10)
            finish();
    }

    /**
     * Merges a state JSON fetched from the cloud into the local state. A null or unparsable JSON
     * only marks loading as done, so the local state stays in use.
     */
    private void onStateLoaded(String json) {
        if (json == null) {
            stateLoaded = true;
            return;
        }

        if(debugLog) Log.e("GameActivity", "OnStateLoaded OK");

        GameState serverState;
        try {
            serverState = new GameState(json);
        } catch (Exception e) {
            if(debugLog) Log.e("GameActivity", "OnStateLoaded Error");
            stateLoaded = true;
            return;
        }

        // Sound and music settings always come from this device, even when the server copy
        // replaces the rest of the state.
        serverState.musicDisabled = gameState.musicDisabled;
        serverState.soundDisabled = gameState.soundDisabled;

        boolean serverWin = true;

        // The server copy wins when the local state has no owner, when it belongs to another
        // player (the default true stays), or for the same player when it has more resets or equal
        // resets and more games. Example: local resetCount 1 with 40 games against server 1 with
        // 42 games takes the server copy.
        if (gameState.playerId != null) {
            if (gameState.playerId.equals(playerId)) {
                if (serverState.resetCount > gameState.resetCount) {
                    serverWin = true;
                } else if (serverState.resetCount == gameState.resetCount &&
                        serverState.getGameCount() > gameState.getGameCount()) {
                    serverWin = true;
                } else serverWin = false;
            }
        } else
            serverWin = true;

        if(debugLog) Log.e("GameActivity", "Server win : " + serverWin);

        if(serverWin){
            // The winning copy is stamped with the current player id and written to
            // SharedPreferences, so the next merge compares against the same owner.
            gameState = serverState;
            gameState.playerId = playerId;

            if(game!=null){
                game.refreshState();
            }

            saveLocal();
        }

        stateLoaded = true;
    }

    private void saveLocal() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        gameState.saveTo(prefs, "game");
    }

    /**
     * With no ad loaded, only starts a load and shows nothing this time. Ads are skipped while a
     * match search runs; otherwise guaranteed calls always show, and the rest need more than 150
     * 000 ms since the last ad was shown or dismissed.
     */
    private void showInterstitial(final boolean guaranteed) {
        if (interstitialAd == null) {
            loadAd();
            return;
        }

        if (game!=null) {
            if(game.searching) return;
        }

        if (guaranteed || now - lastAdTime > 150000) {
            interstitialAd.show(GameActivity.this);
        }
    }

    /**
     * Compares wins, streak and rating with fixed thresholds using strict greater-than, so "wins >
     * 9" means at least 10 wins and "rating > 9999" means at least 10000. Each threshold crossed
     * unlocks once per instance through its guard flag.
     */
    private void updateAchievements() {
        if (!isSignedIn()) return;

        final int wins = gameState.wins;
        final int streak = gameState.streak;
        final int rating = gameState.getRating();

        if (!unlockedFirstRound && gameState.getGameCount() > 0) {
            unlockedFirstRound = true;
            achievementsClient.unlock(getString(R.string.achievementFirstGame));
        }

        if (!unlockedFirstWin && wins > 0) {
            unlockedFirstWin = true;
            achievementsClient.unlock(getString(R.string.achievementFirstWin));
        }

        if (!unlockedTenWins && wins > 9) {
            unlockedTenWins = true;
            achievementsClient.unlock(getString(R.string.achievementWins10));
        }

        if (!unlockedHundredWins && wins > 99) {
            unlockedHundredWins = true;
            achievementsClient.unlock(getString(R.string.achievementWins100));
        }

        if (!unlockedThousandWins && wins > 999) {
            unlockedThousandWins = true;
            achievementsClient.unlock(getString(R.string.achievementWins1000));
        }

        if (!unlockedStreak3 && streak > 2) {
            unlockedStreak3 = true;
            achievementsClient.unlock(getString(R.string.achievementStreak3));
        }

        if (!unlockedStreak5 && streak > 4) {
            unlockedStreak5 = true;
            achievementsClient.unlock(getString(R.string.achievementStreak5));
        }

        if (!unlockedStreak10 && streak > 9) {
            unlockedStreak10 = true;
            achievementsClient.unlock(getString(R.string.achievementStreak10));
        }

        if (!unlockedScore10k && rating > 9999) {
            unlockedScore10k = true;
            achievementsClient.unlock(getString(R.string.achievementRating10000) );
        }

        if (!unlockedScore12k && rating > 11999) {
            unlockedScore12k = true;
            achievementsClient.unlock(getString(R.string.achievementRating12000));
        }

        if (!unlockedScore14k && rating > 13999) {
            unlockedScore14k = true;
            achievementsClient.unlock(getString(R.string.achievementRating14000));
        }

        if (!unlockedScore16k && rating > 15999) {
            unlockedScore16k = true;
            achievementsClient.unlock(getString(R.string.achievementRating16000));
        }

        if (!unlockedScore18k && rating > 17999) {
            unlockedScore18k = true;
            achievementsClient.unlock(getString(R.string.achievementRating18000));
        }

        if (!unlockedScore20k && rating > 19999) {
            unlockedScore20k = true;
            achievementsClient.unlock(getString(R.string.achievementRating20000));
        }

        if (!unlockedScore22k && rating > 21999) {
            unlockedScore22k = true;
            achievementsClient.unlock(getString(R.string.achievementRating22000));
        }

        if (!unlockedScore24k && rating > 23999) {
            unlockedScore24k = true;
            achievementsClient.unlock(getString(R.string.achievementRating24000));
        }
    }

    /**
     * Drops the held ad so that loadAd, which only loads when the field is null, always requests a
     * new one.
     */
    public void resetAd() {
        interstitialAd = null;
        loadAd();
    }

    void showRateDialog()
    {
        AlertDialog.Builder builder = newDialogBuilder();
        builder.setTitle(getString(R.string.rateTitle));
        builder.setMessage(getString(R.string.rateMessage));

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                } catch (Exception ignored) {}
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.create().show();
    }

    /**
     * Returns a lowercase two-letter country code from the SIM, or from the network when the SIM
     * has none and the phone type is not CDMA; otherwise, or on any exception, it returns null.
     */
    public String getCountryCode() {
        try {
            final TelephonyManager tm = (TelephonyManager) getSystemService(
                    Context.TELEPHONY_SERVICE);
            if(tm == null) return null;

            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    void keepScreenOn(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Leaves or cancels the current room and search, and is safe to call when no room exists. The
     * forfeit opcode is sent first because sendMessage needs inRoom and roomRef, which are cleared
     * below.
     */
    void leaveRoom() {
        if(debugLog) Log.e("GameActivity", "leaveRoom");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(game!=null) {
            if (game.phase == 2) {
                sendOpCode((byte) 5);
                game.applyMoveResult(4);
            }
        }

        inRoom = false;

        // Removing this player's waiting entry stops others from claiming a room that is about to
        // disappear.
        if(waitingRef!=null){
            waitingRef.removeValue();
            waitingRef = null;
        }

        if(roomRef!=null){

            // Listeners are detached before the room node is removed, so this side does not get
            // its own removal as a "room ended" event.
            roomRef.child("Live").removeEventListener(liveListener);

            roomRef.child(isCreator ? "ToCreator" : "ToJoiner").removeEventListener(roomListener);

            if(debugLog) Log.e("GameActivity", "leavingRoom");

            roomRef.removeValue();
            roomRef = null;
        }

        try{
            // roomName outlives roomRef, so this also deletes a room left over from an earlier
            // search; the same delete runs again at the start of startSearch.
            if(roomName!=null) database.getReference("Gaming/"+roomName).removeValue();
        }
        catch (Exception e){
            if(debugLog) Log.e("GameActivity", "Exception on delete LastPlayRoom.");
        }

        if(game!=null) {
            game.searching = false;
            // State 9 is kept, so a match flagged by handleDisconnect or the pause timer is not
            // reset to 0 here.
            if(game.matchState != 9) setMatchState(0);
        }
    }

    /**
     * Player ids shorter than five characters, such as the default "id", are never used as
     * document keys.
     */
    void loadFromCloud() {
        if(playerId==null) return;
        if(playerId.length() < 5) return;
        if(firestore==null) return;

        firestore.collection("Users").document(playerId).get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = (DocumentSnapshot) task.getResult();
                    if (document != null) {
                        if (document.exists()) onStateLoaded(document.getString("game"));
                    } else if (debugLog) Log.e("GameActivity", "No such document");
                } else if (debugLog) Log.e("GameActivity", "get failed with ", task.getException());

                // Loading counts as done after success, a missing document or failure alike. A
                // search requested before sign-in is then re-raised as searchRequested for the
                // next update() tick.
                stateLoaded = true;
                if(awaitingState){
                    awaitingState = false;
                    if(game!=null) game.searchRequested = true;
                }
            }
        });
    }

    /**
     * Replaces the whole static state with the copy saved under the "game" key, which saveLocal
     * writes with the same prefs and key.
     */
    public void loadLocalState() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        gameState = new GameState(prefs, "game");
    }

    public AlertDialog.Builder newDialogBuilder() {
        return new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Dialog)
        );
    }

    /**
     * Called when no message arrives for 20 s while in a room. During a match (phase 2) a lost
     * connection is normally counted in dissWin and the room ends. But with at least 5 such wins
     * making up 5% or more of all wins, for example dissWin 5 and wins 100 (5 × 20 = 100 ≥ 100),
     * the match is moved to state 9 instead.
     */
    void handleDisconnect() {
        if (game != null && game.phase == 2) {
            if (connectionLost) {
                if (gameState.dissWin >= 5 && gameState.dissWin * 20 >= gameState.wins) {
                    leaveRoom();
                    setMatchState(9);
                    return;
                }
            }

            // Private matches joined by code never add to dissWin.
            if (!joinedByCode && connectionLost)
                gameState.dissWin++;

            onRoomEnded();
        } else {
            leaveRoom();
            setMatchState(0);
        }
    }

    /**
     * The search flag is read before leaveRoom, because leaveRoom clears it. Only public searches
     * restart: channel stays 0 there, while private codes are 100–999.
     */
    void onRoomEnded() {
        if(game!=null)
            if (game.phase == 2) game.applyMoveResult(5);

        boolean willRestart = false;
        if(game!=null) willRestart = game.searching;
        leaveRoom();

        if(willRestart && channel < 100) startSearch(0);
    }

    /**
     * Messages are a tag and space-separated fields. Every message, including a null one, resets
     * the silence timer before any parsing.
     */
    void onMessage(String msg) {
        lastMessageTime = now;
        if (msg == null) return;
        if (game == null) return;

        final String[] parts = msg.split(" ");

        // "U": the rival's set count, forwarded to the game.
        if (parts[0].equals("U"))
            game.setRivalSets(Byte.parseByte(parts[1]));
        else if (parts[0].equals("S")) {
            if (debugLog) Log.e("GameActivity", "Received Start");

            inRoom = true;
            sendRoundStart();
        } else if (parts[0].equals("G")) {
            // "G" nudges the local elapsed time 10% toward the rival's clock: local 10.0 and rival
            // 12.0 gives 10.0 − 0.1 × (10.0 − 12.0) = 10.2.
            float rivalTime = Float.parseFloat(parts[1]);
            game.board.playerStats.elapsedTime -= 0.1f * (game.board.playerStats.elapsedTime - rivalTime);
        } else if (parts[0].equals("B")) {
            game.menuText = parts[1];
            setMatchState(5);
            resetGame();
            sendInfo();
        } else if (parts[0].equals("O")) {
            if(game.phase==2){
                setMatchState(6);
                game.applyMoveResult(Byte.parseByte(parts[1]));
            }
        } else if (parts[0].equals("F")) {
            // "F": stores the rival's completed sets and, if the match is still running, answers
            // with this side's own score before applying result 7.
            game.board.rivalStats.completedSets = Integer.parseInt(parts[1]);
            if(game.phase==2) sendFlag();
            game.applyMoveResult(7);
        } else if (parts[0].equals("A")) {
            // Abandon handshake: if this side sent "A" first (state 7), both agree and the match
            // restarts; otherwise it waits in state 8 until sendAbandon completes the pair.
            if (game.matchState == 7) {
                setMatchState(4);
                beginMatch();
            } else {
                setMatchState(8);
            }
        } else if (parts[0].equals("P")) {
            // Field order matches sendPlayerInfo: country, rating, then the name. The name may
            // contain spaces, so every field from index 4 is joined back onto it.
            game.board.rivalStats.country = Integer.parseInt(parts[1]);
            game.board.rivalStats.rating = Integer.parseInt(parts[2]);
            game.board.rivalStats.playerName = parts[3];

            for (int i = 4, len = parts.length; i < len; ++i) {
                game.board.rivalStats.playerName += " " + parts[i];
            }

            // Receiving the peer's info starts the match; beginMatch then deals the board only on
            // the creator side.
            setMatchState(4);
            game.turnCount = 0;
            if(game.board.playerStats!=null) game.board.playerStats.spareCount = -1;
            beginMatch();
            loadAd();
        } else if (parts[0].equals("I")) {
            // Field order matches sendInfo: rating, wins, losses, draws, the three recent counts,
            // then streak.
            game.board.rivalStats.rating = Integer.parseInt(parts[1]);
            game.board.rivalStats.wins = Integer.parseInt(parts[2]);
            game.board.rivalStats.losses = Integer.parseInt(parts[3]);
            game.board.rivalStats.draws = Integer.parseInt(parts[4]);
            game.board.rivalStats.recentWins = Integer.parseInt(parts[5]);
            game.board.rivalStats.recentLosses = Integer.parseInt(parts[6]);
            game.board.rivalStats.recentDraws = Integer.parseInt(parts[7]);
            game.board.rivalStats.streak = Integer.parseInt(parts[8]);
            game.board.rivalStats.buildLabels(getResources());
        } else if (parts[0].equals("R")) {
            // On a version mismatch the newer side stays and shows a toast only in a private
            // match, while the older side leaves and opens the store listing.
            final int peerVersion = Integer.parseInt(parts[1]);
            if (version != peerVersion) {
                if (version > peerVersion) {
                    if (joinedByCode)
                        Toast.makeText(getApplicationContext(), R.string.peerOutdated, Toast.LENGTH_SHORT).show();
                } else {
                    leaveRoom();

                    try {
                        Toast.makeText(getApplicationContext(), R.string.updateRequired, Toast.LENGTH_LONG).show();
                        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(marketIntent);
                    } catch (Exception ignored) {}
                }
            } else {
                // prepare match
                final long elapsedTime = (System.currentTimeMillis() - searchStart) / 1000L;
                // Rating per thousand picks the analytics label, for example rating 8500 gives 8
                // and "channel08". Only searches lasting more than 2 and less than 100 s are
                // logged, with debugging off.
                final int ratingChannel = gameState.getRating()/1000;
                if(debugLog) Log.e("GameActivity", "Elapsed Time : " + elapsedTime);

                if(ratingChannel < 50 && elapsedTime>2 && elapsedTime < 100 && !debugLog && analytics!=null){
                    String actionName = "channel";
                    if(ratingChannel<10){
                        actionName += "0";
                    }
                    actionName += ratingChannel;

                    analyticsBundle.clear();
                    analyticsBundle.putString("content_type", actionName);
                    analyticsBundle.putLong("value", elapsedTime);
                    analytics.logEvent("select_content", analyticsBundle);
                }

                game.privateMatch = joinedByCode;
                if(game.board.playerStats!=null) game.board.playerStats.spareCount = -1;
                // Equal versions continue the handshake by sending this side's player info and
                // moving to state 3.
                sendPlayerInfo();
                setMatchState(3);
            }
        }
    }

    /**
     * Builds the game screen only once and reuses it on later calls. The country code comes from
     * the SIM or network first, then the OS locale; an OS locale of kr, jp, cn, tw or hk always
     * overrides it.
     */
    @Override
    public Renderer createGame() {
        if (game == null) {
            game = new GameScreen(this);
            game.init(graphics);
            game.layoutForOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            game.tvMode = isTv;
            game.countryCode = getCountryCode();

            final String osCountry = Locale.getDefault().getCountry();
            if(game.countryCode == null) game.countryCode = osCountry;

            if(osCountry.equalsIgnoreCase("kr")) game.countryCode = "kr";
            if(osCountry.equalsIgnoreCase("jp")) game.countryCode = "jp";
            if(osCountry.equalsIgnoreCase("cn")) game.countryCode = "cn";
            if(osCountry.equalsIgnoreCase("tw")) game.countryCode = "tw";
            if(osCountry.equalsIgnoreCase("hk")) game.countryCode = "hk";
        }
        return game;
    }

    /**
     * Does nothing while an ad is held, so repeated calls never start more than one loaded ad. A
     * shown ad pauses the music, and dismissal records the time, clears the ad, starts the next
     * load and resumes music unless the player disabled it.
     */
    public void loadAd() {
        if (interstitialAd == null) {
            InterstitialAd.load(this,
                    getResources().getString(R.string.interstitialAdUnitId),
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            super.onAdLoaded(ad);
                            interstitialAd = ad;
                            interstitialAd.setImmersiveMode(true);

                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    super.onAdDismissedFullScreenContent();
                                    // Both show and dismissal update lastAdTime, so the 150 s gap
                                    // in showInterstitial counts from when the ad was closed.
                                    lastAdTime = now;

                                    interstitialAd = null;
                                    loadAd();
                                    if(GameAssets.bgm!=null && !gameState.musicDisabled)
                                        GameAssets.bgm.resume();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    super.onAdShowedFullScreenContent();
                                    lastAdTime = now;
                                    if(GameAssets.bgm!=null) GameAssets.bgm.pause();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError error) {
                                    // Called when fullscreen content failed to show.
                                    super.onAdFailedToShowFullScreenContent(error);
                                    // A failed show releases the ad and loads another, so a later
                                    // showInterstitial can try again.
                                    interstitialAd = null;
                                    loadAd();
                                }
                            });
                        }
                    });
        }
    }

    public void saveStateDefault() {
        saveState(false);
    }

    /**
     * Always writes locally. The cloud upload needs sign-in and is throttled to once per 40 s
     * unless guaranteed; the local now here shadows the ticked field so the throttle uses the
     * exact time.
     */
    public void saveState(final boolean guaranteed) {
        saveLocal();

        if (isSignedIn()) {
            final long now = System.currentTimeMillis();
            if (guaranteed || now - lastSaveTime > 40000) {
                lastSaveTime = now;
                uploadToCloud();
            }
        }
    }

    /**
     * Uploads the last serialized JSON as the "game" field of the player's document. It waits for
     * stateLoaded, so local data does not replace the cloud copy before that copy has been fetched
     * and merged.
     */
    void uploadToCloud(){
        if(gameState == null) return;
        if (gameState.lastJson == null) return;
        if(!stateLoaded) return;
        if(playerId==null) return;
        if(playerId.length() < 5) return;

        if (debugLog) Log.e("GameActivity", "saveToCloud");
        try {
            Map map = new HashMap<String, Object>();
            map.put("game", gameState.lastJson);
            firestore.collection("Users").document(playerId).set(map);
        } catch (Exception e) {
        }
    }

    /**
     * Reads every waiting entry once and joins the first one that is open (status 0) on this
     * channel, or creates a new room when none matches. A read failure leaves the search.
     */
    void findRoom(){
        if(database == null) return;
        database.getReference("Waiting")
        .get()
        .addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(Task<DataSnapshot> task) {
                // The search may have been cancelled while the read was in flight; the result is
                // then discarded.
                if (game == null || !game.searching) return;
                if (task.isSuccessful()) {
                    DataSnapshot data = task.getResult();
                    if (debugLog) Log.e("GameActivity", "data : " + data);

                    for (DataSnapshot entry : data.getChildren()) {
                        if (entry != null) {
                            try {
                                // Entries missing "status" or "channel" throw while unboxing and
                                // are skipped by the catch.
                                final long status = entry.child("status").getValue(Long.class);
                                final long channelReq = entry.child("channel").getValue(Long.class);

                                if (status == 0 && channelReq == channel) {
                                    final String key = entry.getKey();
                                    final String room = entry.child("room").getValue(String.class);
                                    joinRoom(key, room);
                                    return;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    createRoom();
                } else {
                    leaveRoom();
                    if (debugLog) Log.e("GameActivity", "Error getting documents");
                }
            }
        });
    }

    void sendFlag() {
        if(game==null){
            return;
        }

        if(game.board==null){
            return;
        }

        if(game.board.playerStats==null){
            return;
        }

        // Sends this side's base score as "F"; the chain of null checks lets it run from the flag
        // task at any time.
        sendMessage("F " + game.board.getBaseScore());
    }

    void sendBoard() {
        if(game==null){
            return;
        }
        // menuText is set locally too, so the creator and joiner share the same encoded deal
        // string.
        game.menuText = game.dealBoard.shuffleAndEncode();
        sendMessage("B " + game.menuText);
    }

    void sendOpCode(byte opCode) {
        sendMessage("O " + opCode);
        // Every opcode sent moves the match to state 6.
        setMatchState(6);
    }

    /**
     * Main-thread tick: reads each request flag the game raised, clears it before acting so it
     * runs once, then handles room keep-alive, search fallback and the paused-match timer. It
     * reposts itself every 100 ms until the activity finishes.
     */
    public void update() {
        now = System.currentTimeMillis();
        if (game != null) {
            if (game.adRequested) {
                game.adRequested = false;
                showInterstitial(false);
            }

            if (game.storeRequested) {
                game.storeRequested = false;
                if (!game.tvMode) try {
                    startActivity(TextUtil.prepareIntent(new Intent(Intent.ACTION_VIEW)));
                } catch (Exception ignored) {}
            }

            if (game.ignoredRequest) {
                game.ignoredRequest = false;
            }

            if (game.achievementsRequested) {
                game.achievementsRequested = false;
                showAchievements();
            }

            if (game.leaderboardRequested) {
                game.leaderboardRequested = false;
                showLeaderboard();
            }

            if (game.searchRequested) {
                game.searchRequested = false;
                if (signedIn) {
                    // A search starts only when the local state belongs to this player or the
                    // cloud load is done, and the player has a real name instead of the default
                    // "Player". When not signed in, the request is remembered in awaitingState and
                    // re-raised after the cloud load.
                    if (playerId.equals(gameState.playerId) || stateLoaded) {
                        if (!playerName.equalsIgnoreCase("Player")) {
                            game.searchTime = 0;
                            game.refreshState();
                            startSearch(0);
                        }
                    }
                } else {
                    awaitingState = true;
                    signIn();
                }
            }

            if (game.opCodeRequested) {
                // The opcode is copied and cleared before sending, so a new request raised during
                // the send is not lost.
                int code = game.pendingOpCode;
                game.pendingOpCode = 0;
                game.opCodeRequested = false;
                sendOpCode((byte)code);
            }

            if (game.abandonRequested) {
                game.abandonRequested = false;
                sendAbandon();
            }

            if (game.infoRequested) {
                game.infoRequested = false;
                sendInfo();
            }

            // A positive pending score is taken once and reset to 0 before submitting, so each
            // score is sent a single time.
            if (game.pendingScore > 0) {
                long score = game.pendingScore;
                game.pendingScore = 0;
                submitScore(score);
            }

            if (game.leaveRequested) {
                game.leaveRequested = false;
                leaveRoom();
            }

            if (game.cancelRequested) {
                game.cancelRequested = false;
                leaveRoom();
            }

            if (game.signInRequested) {
                game.signInRequested = false;
                signIn();
            }

            if (game.quitRequested) {
                game.quitRequested = false;
                leaveRoom();
                showInterstitial(true);
                game.setState(1);
            }

            // The package check waits until phase 1 has lasted more than 0.3 and then runs only
            // once. A failed check closes the activity; otherwise a player who is not signed in is
            // asked to sign in.
            if (game.integrityCheckPending) {
                if (game.phase == 1) {
                    if (game.stateTime > 0.3f) {
                        game.integrityCheckPending = false;
                        if(checkPackageIntegrity()) finish();
                        else if(!signedIn) signIn();
                    }
                }
            }

            if (game.rateRequested) {
                game.rateRequested = false;
                try {
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(marketIntent);
                } catch (Exception ignored) {}
            }

            if (game.privateRoomRequested) {
                game.privateRoomRequested = false;
                if(signedIn) showRoomCodeDialog();
                else signIn();
            }

            if (game.saveRequested) {
                game.saveRequested = false;
                saveState(true);
            }

            if (game.lazySaveRequested) {
                game.lazySaveRequested = false;
                saveStateDefault();
            }

            if (game.achievementsUpdateRequested) {
                game.achievementsUpdateRequested = false;
                updateAchievements();
            }

            if (game.exitRequested) {
                game.exitRequested = false;
                finish();
            }

            if (game.resetRequested) {
                game.resetRequested = false;
                if(signedIn) {
                    // The continue dialog is offered only below rating 10000, with fewer than 3
                    // resets used and the cloud state loaded.
                    if (gameState.getRating() < 10000 && gameState.resetCount < 3 && stateLoaded) {
                        showContinueDialog();
                    }
                }
            }

            if (game.rateDialogRequested) {
                game.rateDialogRequested = false;
                showRateDialog();
            }

            if(game.orientationRequested){
                game.orientationRequested = false;
                // 1 = portrait, 2 = landscape, anything else follows the sensor
                switch (gameState.orientation){
                    case 1:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;

                    case 2:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;

                    default:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        break;
                }
            }

            // While inRoom, an outgoing clock message goes out after 3 s without sends, and 20 s
            // without incoming messages counts as a disconnect.
            if(inRoom){
                if(now - lastPingTime > 3000L)
                    sendClock();

                if(now - lastMessageTime > 20000L)
                    handleDisconnect();
            }

            // Public searches fall back to an AI rival after idleLimit (9–28); any search is
            // abandoned past 40.
            if(game.searching && game.searchTime > idleLimit && channel==0){
                startAiGame();
            }

            if(game.searching && game.searchTime > 40f) leaveRoom();

            // A match keeps running while the activity is paused: each 100 ms tick takes 0.1 from
            // the turn timer and the elapsed time. When the timer goes below zero, the match is
            // forfeited with opcode 5 and state 9. Otherwise, when elapsed time crosses from
            // positive to zero or below, a flag is raised.
            if(paused && game.phase==2 && game.board!=null){
                game.board.timerInterval -= 0.10f;
                if(game.board.timerInterval < 0f){
                    sendOpCode((byte)5);
                    game.applyMoveResult(4);
                    setMatchState(9);
                }
                else if(game.board.playerStats!=null && game.board.rivalStats!=null){
                    final float prevTime = game.board.playerStats.elapsedTime;
                    game.board.playerStats.elapsedTime -= 0.10f;
                    if(prevTime > 0f && game.board.playerStats.elapsedTime <= 0)
                        game.flagRequested = true;
                }
            }
        }

        if(isFinishing()) return;
        handler.postDelayed(tickTask, 100);
    }

    /**
     * Writes one message to the peer's inbox under the next counter key, so messages never
     * overwrite each other. Nothing is sent before inRoom is set, and every send resets the
     * keep-alive timer.
     */
    void sendMessage(String msg) {
        if (roomRef == null)
            return;

        if(!inRoom)
            return;

        lastPingTime = now;
        pendingMessages.clear();
        pendingMessages.put(Integer.toString(messageIndex), msg);
        roomRef.child(isCreator?"ToJoiner":"ToCreator").updateChildren(pendingMessages);
        messageIndex++;
    }

    /**
     * Publishes a room in two steps. The "Gaming" node with its Live timestamp is written and
     * listened to first; only then does a "Waiting" entry with status 0 point other players to it.
     * Any failure on the way leaves the room.
     */
    void createRoom(){
        if(debugLog) Log.e("GameActivity", "Create Room");

        Map map = new HashMap();

        // Live holds the server-corrected time as yyyyMMddHHmmss in GMT+9, or fourteen zeros if
        // formatting fails.
        String liveTime = "00000000000000";
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
            Date date = new Date(System.currentTimeMillis() + timeOffset);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+9"));
            liveTime = dateFormat.format(date);
        }
        catch (Exception ignored) {}
        map.put("Live", liveTime);

        final String roomKey = database.getReference("Gaming").push().getKey();
        if(roomKey == null){
            leaveRoom();
            return;
        }

        database.getReference("Gaming").child(roomKey).setValue(map).addOnCompleteListener(
                new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            Map waitingMap = new HashMap();
                            waitingMap.put("channel", channel);
                            waitingMap.put("status", 0);
                            waitingMap.put("room", roomKey);
                            // The creator does not set inRoom here; that happens when the joiner's
                            // "S" arrives, so sends before that are dropped.
                            isCreator = true;
                            messageIndex = 0;

                            roomName = roomKey;
                            roomRef = database.getReference("Gaming").child(roomKey);

                            roomRef.child("Live").addValueEventListener(liveListener);
                            roomRef.child("ToCreator").addChildEventListener(roomListener);

                            final String waitingKey = database.getReference("Waiting").push().getKey();
                            if(waitingKey == null){
                                leaveRoom();
                                return;
                            }

                            // waitingRef is stored before the write, so leaveRoom can remove the
                            // entry even while the write is still pending.
                            waitingRef = database.getReference("Waiting").child(waitingKey);

                            database.getReference("Waiting").child(waitingKey).setValue(waitingMap).addOnCompleteListener(
                                    new OnCompleteListener() {
                                        @Override
                                        public void onComplete(Task task) {
                                            if (task.isSuccessful()) {
                                                if (debugLog) Log.e("GameActivity", "Room Created");
                                            } else {
                                                if (debugLog) Log.e("GameActivity", "Room Creation failed.");
                                                leaveRoom();
                                            }
                                        }
                                    });
                        } else {
                            leaveRoom();
                        }
                    }
                }
        );
    }

    void sendSets(final byte sets) {
        sendMessage("U "+sets);
    }

    /**
     * Claims a waiting entry by turning its status from 0 to 1 in a transaction, so two joiners
     * cannot take the same room. The winner removes the entry, listens on "ToJoiner", and sends
     * "S" and its version.
     */
    void joinRoom(final String key, final String roomName) {
        database.getReference("Waiting").child(key).child("status").runTransaction(new Transaction.Handler() {
            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                // Joins only when the transaction committed with status 1. A committed null value,
                // an abort (already 1 or any other value) or an error all fall through to
                // leaveRoom.
                if(committed && snapshot!=null){
                    if(snapshot.getValue()==null) {
                        if(debugLog) Log.e("GameActivity", "snapshot getValue null");
                    }
                    else if((long)snapshot.getValue() == 1) {
                        database.getReference("Waiting").child(key).removeValue();

                        isCreator = false;
                        messageIndex = 0;
                        // Setting both timers to now gives the new room a full 20 s before
                        // update() would treat silence as a disconnect.
                        lastMessageTime = now;
                        lastPingTime = now;
                        inRoom = true;
                        GameActivity.this.roomName = roomName;
                        roomRef = database.getReference("Gaming").child(roomName);

                        roomRef.child("Live").addValueEventListener(liveListener);
                        roomRef.child("ToJoiner").addChildEventListener(roomListener);

                        sendStart();
                        sendRoundStart();
                        return;
                    }
                    else if(debugLog) Log.e("GameActivity", "value not 1, snapshot : " + snapshot);
                }
                else if(debugLog) Log.e("GameActivity", "committed : " + committed + ", snapshot : " + snapshot);

                leaveRoom();
            }

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // A null value is committed unchanged rather than aborted. The transaction may
                // first run on a local value that has not been fetched yet and then run again with
                // the server value.
                if(mutableData.getValue() == null) return Transaction.success(mutableData);

                Long value = (Long) mutableData.getValue();
                if (value == null) {
                    return Transaction.success(mutableData);
                }
                else if(value == 1){
                    return Transaction.abort();
                }
                else if(value == 0){
                    mutableData.setValue(1);
                    return Transaction.success(mutableData);
                }

                return Transaction.abort();
            }
        });
    }

    /**
     * Stats message for the peer's "I" handler. The field order must stay in step with the parsing
     * there.
     */
    void sendInfo() {
        if(game == null) return;
        if (!isSignedIn()) return;
        sendMessage("I " + gameState.getRating() + " "
                + gameState.wins + " " + gameState.losses + " "
                + gameState.draws + " "
                + game.board.playerStats.recentWins + " "
                + game.board.playerStats.recentLosses + " "
                + game.board.playerStats.recentDraws + " "
                + gameState.streak);
    }

    /**
     * Opens the achievements screen through the returned intent, or starts sign-in when signed
     * out.
     */
    public void showAchievements() {
        if (isSignedIn()) {
            achievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object intent) {
                            try {
                                startActivityForResult((Intent) intent, 5001);
                            }
                            catch (Exception ignored) {}
                        }
                    });
        } else {
            signIn();
        }
    }

    void sendPlayerInfo() {
        if(game==null) return;
        sendMessage("P " + game.board.playerStats.country + " " + gameState.getRating() + " " + playerName);
    }

    /**
     * Does nothing while the match is in state 4; otherwise opens the leaderboard, or starts
     * sign-in when signed out.
     */
    public void showLeaderboard() {
        if (isSignedIn()) {
            if (game != null)
                if (game.matchState == 4) return;

            try {
                leaderboardsClient
                        .getLeaderboardIntent(getResources().getString(R.string.leaderboardId))
                        .addOnSuccessListener(new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object intent) {
                                try {
                                    startActivityForResult((Intent) intent, 5001);
                                } catch (Exception ignored) {}
                            }
                        });
            } catch (Exception ignored) {

            }
        }
        else {
            signIn();
        }
    }

    /**
     * Keep-alive and clock sync message: the receiver nudges its own elapsed time toward this
     * value.
     */
    void sendClock(){
        if (game==null) return;
        if (game.board==null) return;
        sendMessage("G " + game.board.playerStats.elapsedTime);
    }

    /**
     * Writes two leaderboards. The Firestore document is merged with the current stats, a server
     * timestamp and an incremented count, so fields not sent are kept. When signed in, the score
     * also goes to Play Games with the game's tag, which is then cleared.
     */
    public void submitScore(final long score) {
        if (playerId!=null && firestore!=null) {
            if (game!=null && playerId.length() > 5 && game.board != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("name", playerName);
                map.put("win", gameState.wins);
                map.put("lose", gameState.losses);
                map.put("draw", gameState.draws);
                map.put("country", game.board.playerStats.country);
                map.put("score", gameState.getRating());
                map.put("timestamp", FieldValue.serverTimestamp());
                map.put("count", FieldValue.increment(1L));
                firestore.collection("Leaderboards")
                        .document(playerId)
                        .set(map, SetOptions.merge());
            }
        }

        if (isSignedIn()) {
            leaderboardsClient.submitScore(getString(R.string.leaderboardId), score, game.scoreTag);
            game.scoreTag = "";
        }
    }

    void sendRoundStart(){
        sendMessage("R " + version);
    }

    /**
     * Second half of the abandon handshake: if the peer's "A" already arrived (state 8) the match
     * restarts now; otherwise this side waits in state 7.
     */
    void sendAbandon() {
        if(game==null) return;
        sendMessage("A");
        if (game.matchState == 8) {
            setMatchState(4);
            beginMatch();
        } else {
            setMatchState(7);
        }
    }

    void sendStart(){
        sendMessage("S");
    }

    void setMatchState(int state) {
        if(game!=null) game.matchState = state;
    }

    /**
     * Clears the disconnect and offline markers from the previous match. aiMatch and offlineMode
     * are cleared here too, so startAiGame must set them after calling this.
     */
    void resetGame(){
        connectionLost = false;
        offlineMode = false;
        if(game!=null){
            game.requestMatchStart();
            game.aiMatch = false;
        }
    }

    /**
     * Builds a local rival instead of a network one: rating 7000–12999, a country value from 2 to
     * 236, and a name from two random entries plus a number below 100000.
     */
    void startAiGame(){
        leaveRoom();
        setMatchState(5);

        final String[] names = {"Aspect", "Kraken", "Bender", "Lynch", "BigPapa",
                "MadDog", "Browser", "ODoyle", "Bruise", "Psycho",
                "Cannon", "Ranger", "Clink", "Ratchet", "Cobra",
                "Reaper", "Colt", "Rigs", "Crank", "Ripley",
                "Creep", "Hannibal", "Daemon", "Falcon", "Decay",
                "Rubble", "Diablo", "Sasquatch", "Doom", "Scar",
                "Dracula", "Shiver", "Dragon", "Skinner", "Fender",
                "Coffee", "Fester", "Slasher", "Fisheye", "Prometheus",
                "Flack", "Surge", "Gargoyle", "Sting", "Grave",
                "Trip", "Gunner", "Trooper", "Hash", "Fang",
                "Hashtag", "Vein", "Rocky", "Void", "Ironclad",
                "Combat", "Blonde", "Wraith", "Knuckles", "Zero",
                "Steel", "Kevlar", "Lightning", "Tito", "BulletProof",
                "FireBred", "Titanium", "Hurricane", "Hornet", "IronCut",
                "Tempest", "IronHeart", "SteelForge", "Pursuit", "SteelFoil",
                "Rebellious", "Upsurge", "Uprising", "Overthrow", "Breaker",
                "Sabotage", "Dissent", "Subversion", "Rebellion", "Insurgent",
                "Genius", "AcidGosling", "AdmiralTot", "Hercules", "AirportHobo",
                "AlleyFrog", "Alpha", "AlphaReturns", "Angel", "AngelsCreed",
                "ArsenicCoo", "Atomic", "Automatic", "BabyBrown", "Viper",
                "BadBunny", "Bazooka", "Bearded", "BeetleKing", "BettyCricket",
                "BitSentinel", "Bitmap", "Lion", "Blister", "Outlaw",
                "Blitz", "Blood", "Wolf", "BoomBeach", "BoomBlaster",
                "Bootleg", "Bowie", "Bowler", "Screw", "Ranger",
                "Buckshot", "BugBlitz", "BugFire", "Bugger", "Scrapper",
                "Javelin", "Capital", "Captain", "Celtic", "Centurion",
                "Cereal", "Chasm", "ChewChew", "Blackout", "Ballistic",
                "Furore", "Uproar", "Fury", "Ire", "Demented",
                "Wrath", "Madness", "Schizo", "Rage", "Savage",
                "Manic", "Frenzy", "Mania", "Derange", "CobraBite",
                "Cocktail", "Sandbox", "CommandX", "Commando", "CongoWire",
                "CoolIris", "CoolWhip", "Cosmo", "Scorpion", "CrashTest",
                "CrazyEights", "Returns", "CrossThread", "Snake", "CupidDust",
                "DaffyGirl", "DahliaBumble", "DaisyCraft", "Dancing", "Dangle",
                "Madman", "DarkHorse", "DarkSide", "Combat", "DayHawk",
                "DesertHaze", "Desperado", "DevilBlade", "DevilChick", "Dexter",
                "Diamond", "Digger", "DiscoPotato", "DiscoThunder", "DiscoMate",
                "DonStab", "Socket", "Dredd", "Drift", "Maniac",
                "DropStone", "Dropkick", "Sweep", "Napoleon", "Maximus",
                "Khan", "Leon", "Leonidas", "Dutch", "Cyrus"};

        game.board.rivalStats.rating = random.nextInt(6000)+7000;
        game.board.rivalStats.country = random.nextInt(235)+2;

        // The listed country values are all replaced by 192; the rest are kept.
        switch (game.board.rivalStats.country)
        {
            case 8:
            case 10:
            case 46:
            case 48:
            case 72:
            case 100:
            case 143:
            case 146:
            case 152:
            case 153:
            case 154:
            case 156:
            case 158:
            case 171:
            case 180:
            case 221:
                game.board.rivalStats.country = 192;
                break;
            default:
                break;
        }

        game.board.rivalStats.playerName = names[random.nextInt(200)] + names[random.nextInt(200)] + random.nextInt(100000);
        // Recent results always add up to 10, for example 4 wins and 6 losses, and the totals add
        // 1–10 more of each.
        game.board.rivalStats.recentWins = 1 + random.nextInt(9);
        game.board.rivalStats.recentLosses = 10 - game.board.rivalStats.recentWins;
        game.board.rivalStats.recentDraws = 0;
        game.board.rivalStats.wins = game.board.rivalStats.recentWins + random.nextInt(10)+1;
        game.board.rivalStats.losses = game.board.rivalStats.recentLosses + random.nextInt(10)+1;
        game.board.rivalStats.draws = 0;
        // Streak is either −1 or +1.
        game.board.rivalStats.streak = (random.nextInt(2)*2)-1;
        game.board.rivalStats.buildLabels(getResources());

        game.menuText = game.dealBoard.shuffleAndEncode();
        resetGame();
        // Set after resetGame, which clears both of these flags.
        game.aiMatch = true;
        offlineMode = true;

        final long elapsedTime = (now - searchStart)/1000L;
        if(elapsedTime>2 && elapsedTime < 100 && !debugLog && analytics!=null) {
            analyticsBundle.clear();
            analyticsBundle.putString("content_type", "aichannel");
            analyticsBundle.putLong("value", elapsedTime);
            analytics.logEvent("select_content", analyticsBundle);
        }
    }

    /**
     * Every guard must pass, or the call does nothing: database ready, a real player id, signed
     * in, a game present, no room held and no search running.
     */
    void startSearch(int code) {
        if(database == null) return;
        if(playerId==null) return;
        if(playerId.length() < 5) return;
        if (!isSignedIn()) return;
        if (game == null) return;
        if (roomRef != null) return;
        if (game.searching) return;

        try{
            if(roomName!=null) database.getReference("Gaming/"+roomName).removeValue();
        }
        catch (Exception ignored){}

        idleLimit = random.nextInt(20) + 9;
        game.searching = true;

        joinedByCode = false;
        game.privateMatch = false;
        channel = 0;
        setMatchState(1);
        searchStart = now;

        keepScreenOn();
        // A code of 100–999 makes this a private search on that channel; anything else, including
        // 0, searches the public channel.
        if(code > 99 && code < 1000){
            joinedByCode = true;
            game.privateMatch = true;
            channel = code;
        }

        findRoom();
    }

    void signIn(){
        PlayGames.getGamesSignInClient(this)
                .signIn()
                .addOnCompleteListener(this::onSignInResult);
    }

    /**
     * Only the creator deals, and only in state 4. The joiner gets the board through the "B"
     * message.
     */
    void beginMatch(){
        if(game==null) return;
        if (game.board==null) return;
        if (game.board.playerStats==null) return;

        if(isCreator && game.matchState == 4){
            sendBoard();
            setMatchState(5);
            sendInfo();
            resetGame();
        }
    }

    /**
     * Returns true, meaning the check failed, unless the package name has length 21 and the
     * expected letters at six fixed positions; an exception also counts as failed.
     */
    boolean checkPackageIntegrity(){
        try{
            String pack = getPackageName();
            if(pack==null) return true;
            if(pack.length() != 21) return true;
            if(pack.charAt(6) != 's') return true;
            if(pack.charAt(8) != 'n') return true;
            if(pack.charAt(10) != 'h') return true;
            if(pack.charAt(13) != 'd') return true;
            if(pack.charAt(15) != 's') return true;
            if(pack.charAt(18) != 'd') return true;
            return false;
        }
        catch (Exception ignored){}

        return true;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Records the new orientation in the game's layout flag; onSurfaceChanged uses it when
        // picking the layout.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if(game==null) return;
                game.portraitLayout = true;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                if(game==null) return;
                game.portraitLayout = false;
                break;

            default:
                break;
        }
    }

    /**
     * Order matters: initFirebase sets up the services the rest uses, and loadLocalState must run
     * before the orientation switch reads gameState.orientation. The first update tick is
     * scheduled 1 s after creation.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static flag may still be true from an earlier instance, so it is reset until this
        // instance's cloud load finishes.
        stateLoaded = false;

        initFirebase();
        initAds();

        GameAssets.initWhiteBlock();
        loadLocalState();

        PlayGamesSdk.initialize(this);
        PlayGames.getGamesSignInClient(this)
                .isAuthenticated()
                .addOnCompleteListener(this::onAuthChecked);

        // On TV the saved orientation is ignored and landscape is forced.
        if(!isTv){
            // 1 = portrait, 2 = landscape, anything else follows the sensor
            switch (gameState.orientation){
                case 1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case 2:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
            }
        }
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        TextUtil.init(this);

        tickTask = new Runnable() {
            @Override
            public void run() {
                update();
            }
        };

        // Posted from the render thread by onDrawFrame, so the set count is sent from the UI
        // thread.
        setsTask = new Runnable() {
            @Override
            public void run() {
                if(game!=null) sendSets((byte)game.setsToSend);
            }
        };

        flagTask = new Runnable() {
            @Override
            public void run() {
                sendFlag();
            }
        };

        handler = new Handler(Looper.myLooper());
        handler.postDelayed(tickTask, 1000);
    }

    /**
     * Leaves the room, saves locally and removes the two ".info" listeners added in initFirebase
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if(debugLog) Log.e("GameActivity", "onDestroy");

        leaveRoom();
        saveLocal();
        database.getReference(".info/connected").removeEventListener(connectedListener);
        database.getReference(".info/serverTimeOffset").removeEventListener(timeOffsetListener);
        if(GameAssets.bgm!=null) GameAssets.bgm.dispose();
        super.onDestroy();
    }

    /**
     * Runs on the render thread. Pending set updates and flags are handed to the UI thread, where
     * update() and the database listeners also run.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        if(game==null) return;

        if(game.sendSetsPending > 0){
            game.sendSetsPending = 0;
            runOnUiThread(setsTask);
        }

        if(game.flagRequested){
            game.flagRequested = false;
            runOnUiThread(flagTask);
        }
    }

    /**
     * Only the first press counts, so held keys do not repeat. The centre button sends a hold on
     * key-down, and the other direction keys act on key-up; keys not listed return false so other
     * handlers can see them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        if (event.getRepeatCount() == 0) {
            switch (keyCode){
                case KeyEvent.KEYCODE_DPAD_UP:
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if(game!=null) game.holdCenter();
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Directions, back, shoulder buttons and play/pause act on the first key-up only. Play/pause
     * shares the right-shoulder action.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);

        if (event.getRepeatCount() == 0) {
            switch (keyCode){
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(game!=null) game.pressUp();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(game!=null) game.pressDown();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(game!=null) game.pressLeft();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(game!=null) game.pressRight();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if(game!=null) game.releaseCenter();
                    break;
                case KeyEvent.KEYCODE_BACK:
                    handleBack();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_R1:
                    if(game!=null) game.pressRightShoulder();
                    break;
                case KeyEvent.KEYCODE_BUTTON_L1:
                    if(game!=null) game.pressLeftShoulder();
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Playing music is paused only on Lollipop and later, and a search still running is left. A
     * match in progress keeps going, counted down by the paused timer in update().
     */
    @Override
    public void onPause() {
        paused = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(GameAssets.bgm!=null) GameAssets.bgm.pause();
        }

        if(debugLog) Log.e("GameActivity", "onPause");

        if(game!=null){
            if (game.searching){
                leaveRoom();
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        if(debugLog) Log.e("GameActivity", "onResume");
    }

    @Override
    public void onStart(){
        super.onStart();

        if(debugLog) Log.e("GameActivity", "onStart");
        paused = false;
    }

    /**
     * Leaves the room unless a match is in progress. Progress is saved with a forced cloud upload,
     * except in phases 0, 2 and 4, right after phase 4, or on a fixed deal.
     */
    @Override
    public void onStop(){
        paused = true;
        if(debugLog) Log.e("GameActivity", "onStop");
        if(GameAssets.bgm!=null) GameAssets.bgm.pause();

        if(!(game != null && game.phase==2)) leaveRoom();

        if(game!=null && gameState!=null){
            if(game.board!=null){
                if(game.phase != 0 && game.phase != 2 && game.phase != 4 && game.previousPhase != 4 && !game.board.fixedDeal) {
                    game.saveProgress();
                    saveState(true);
                }
            }
        }
        super.onStop();
    }

    /**
     * Picks the layout from the surface shape: taller than wide means portrait and wider means
     * landscape, and TV is always landscape. A square surface gives portrait when portraitLayout
     * is set and landscape when it is not.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        if(game==null) return;
        if(game.viewport == null) return;

        if(!isTv && game.portraitLayout) {
            if(width > height)
                game.layoutForOrientation(false);
            else
                game.layoutForOrientation(true);
        }
        else {
            if(!isTv && height > width)
                game.layoutForOrientation(true);
            else
                game.layoutForOrientation(false);
        }
    }

    /**
     * The first surface loads the logo. Later surfaces, created after the GL context was lost,
     * call releaseTextures instead.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        if(firstSurface){
            GameAssets.loadLogo(this);
            firstSurface = false;
        }
        else {
            if(debugLog) Log.e("GameActivity", "Assets reload");
            GameAssets.releaseTextures();
        }
    }
}
