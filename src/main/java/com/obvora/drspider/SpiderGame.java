/*
 * Models a ten-column card board built from 104 cards. startGame resets all state, then loads a
 * saved or given deck code or shuffles. dealTableau lays out 54 cards, and dealRow hands out the
 * other 50, ten at a time. Moves go through selectCard and then moveSelectedRun, and
 * collectCompleteRun lifts a finished 13-card run into one of eight stacks. Every change to
 * columns must be followed by updateColumnHeights, because getColumnHeight reads the cached
 * columnHeights array. The score is derived from completed sets and moves.
 */
package com.obvora.drspider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import app.core.Card;
import app.game.EventRecorder;
import app.game.GameAssets;

public class SpiderGame
{
	public int score;
	
	public int moves; // total moves
	public String movesText;
	
	public String scoreText;
	/**
	 * Each column has 80 fixed slots filled from index 0 upward, and every slot after the last
	 * card is null.
	 */
	public final Card columns[][];
	public final Card stacks[][]; // completed runs, one per stack

	public int suitCount;
	public int selColumn, selRow; // selected card column & row
	public boolean hasSelection;
	/**
	 * Three fixed 104-card sets with one, two or four suits; deck holds the current deal order,
	 * copied from one of them.
	 */
	public ArrayList allCards, twoSuitCards, fourSuitCards, deck; 
	/**
	 * Ranges from 0 to 5, one step for each ten-card row dealt from the stock.
	 */
	public int dealsUsed; // used by dealRow()
	public int completedSets; // number of full sets created so far	
	/**
	 * Cached card count per column, which is also the index of its first null slot; it stays stale
	 * until updateColumnHeights runs.
	 */
	public final int columnHeights[];
	
	public boolean useAltDeals;
	public boolean fixedDeal;
	public float timerInterval;
	
	public GameStats playerStats, rivalStats;
	
	public boolean saveEnabled;
	public boolean silent; // no reveal, sound or move recording when set
	
	public String deckCode;
	
	/**
	 * Allocates only the board arrays; stats, card lists, deck, recorder and random are left unset
	 * by this constructor.
	 */
	public SpiderGame(boolean silentMode)
	{
		columns = new Card[10][80];
		stacks = new Card[8][13];
		columnHeights = new int[10];
		saveEnabled = false;
		silent = silentMode;
	}

	public SpiderGame()
	{
		columns = new Card[10][80];
		stacks = new Card[8][13];
		columnHeights = new int[10];
		playerStats = new GameStats();
		rivalStats = new GameStats();
		recorder = new EventRecorder();
		allCards = new ArrayList(104);
		twoSuitCards = new ArrayList(104);
		fourSuitCards = new ArrayList(104);
		deck = new ArrayList(104);
		random = new Random();
		saveEnabled = true;
		
		// running card codes, one counter per deck
		short oneSuitCode = 0;
		short twoSuitCode = 0;
		short fourSuitCode = 0;
		
		// create all 104 cards
		for(int suit=0; suit<2; suit++) {
			for(byte i=0; i<13; i++) {
				allCards.add(new Card((byte)0, i, oneSuitCode++));
				allCards.add(new Card((byte)0, i, oneSuitCode++));
				allCards.add(new Card((byte)0, i, oneSuitCode++));
				allCards.add(new Card((byte)0, i, oneSuitCode++));
				
				twoSuitCards.add(new Card((byte)0, i, twoSuitCode++));
				twoSuitCards.add(new Card((byte)0, i, twoSuitCode++));
				twoSuitCards.add(new Card((byte)1, i, twoSuitCode++));
				twoSuitCards.add(new Card((byte)1, i, twoSuitCode++));
				
				fourSuitCards.add(new Card((byte)0, i, fourSuitCode++));
				fourSuitCards.add(new Card((byte)1, i, fourSuitCode++));
				fourSuitCards.add(new Card((byte)2, i, fourSuitCode++));
				fourSuitCards.add(new Card((byte)3, i, fourSuitCode++));								
			}
		}
		suitCount = 1;
	}
	
	/**
	 * Turns every card in all three lists face down and empties columns and stacks. columnHeights
	 * is not touched, so the caller must recompute it, as dealTableau does.
	 */
	private void resetBoard()
	{
		dealsUsed = 0;
		final int cardCount = allCards.size();
		for(int i=0; i<cardCount; i++) ((Card)allCards.get(i)).faceUp = false;
		for(int i=0; i<cardCount; i++) ((Card)twoSuitCards.get(i)).faceUp = false;
		for(int i=0; i<cardCount; i++) ((Card)fourSuitCards.get(i)).faceUp = false;
		
		for(int i=0; i<10; i++)
			for(int j=0; j<80; j++) columns[i][j] = null;
		for(int i=0; i<8; i++)
			for(int j=0; j<13; j++) stacks[i][j] = null;
		completedSets = 0;
	}
	
	/**
	 * Negative values are clamped to 0 before the text is built.
	 */
	private void setScore(int value) {
		score = value;
		if (score < 0) score = 0;
		scoreText = Integer.toString(score);
	}
	
	/**
	 * The first null slot gives the height, and a column whose slot 79 is filled counts as 80.
	 * This relies on columns having no gaps.
	 */
	public void updateColumnHeights()
	{
		for(int i=0; i<10; i++){
			if( columns[i][79]==null ) {
				for(int j=0; j<80; j++) if(columns[i][j]==null) { columnHeights[i] = j; break; }
			}
			else columnHeights[i] = 80;
		}
	}
	
	/**
	 * Stacks are filled from index 0, so a filled slot 0 marks a completed set.
	 */
	public void countFullStacks() {
		completedSets = 0;
		for(int i=0; i<8; i++) if(stacks[i][0] != null) completedSets++;
	}
	
	public void updateScore()
	{
		// For example, 2 sets after 30 moves gives 200 + 500 - 30 = 670, and setScore never lets
		// it drop below 0.
		setScore(completedSets * 100 + 500 - moves);
	}
	
	// counts one move and updates the score
	public void recordMove()
	{
		setMoves(moves + 1);
		updateScore();
	}
	
	// returns the column # (away from 100 multiple) and the initial row, or -1
	public int collectCompleteRun(int curColumn, boolean doRecordMove, boolean checkOnly) {		
		int column, row;
		// A curColumn of -1 scans all ten columns; any other value checks only that column,
		// because the next line leaves the loop after it.
		for (column = curColumn==-1?0:curColumn; column < 10; column++) {
			if (curColumn != -1 && column > curColumn) break;
			// A column with fewer than 13 cards cannot hold a full run.
			if (getColumnHeight(column) < 13) continue;
			for (row = 0; row < 80; row++) {				
				Card card = columns[column][row];
				if (card == null) continue;
				if (!card.faceUp) continue;
				if (card.rank != 12) continue;
				if ( checkRun(column, row) == 0 ) { // assumes something like K Q J ... A 
					if (!checkOnly) {
						// find 1st empty stack to place 13 cards
						int stack;
						for (stack = 0; stack < 8; stack++) {
							if (stacks[stack][0] == null) break;
						}
						for (int k = 0; k < 13; k++) { // move the 13 cards to the stack
							stacks[stack][k] = columns[column][row+k]; 
							columns[column][row+k] = null;
						}
						
						// adjust board and update stack count
						updateColumnHeights();
						countFullStacks();
						if (!silent) {
							boolean revealed = revealColumnTop(column);
							if (doRecordMove) {
								// The source column is passed offset by 10 and the stack index
								// without an offset, together with the run's start row and whether
								// a card was turned over.
								recorder.record(column + 10, stack, row, 0, revealed);								
							}
						}
					}
					// Packs the position as column*100 + row, so a run found in column 3 at row 7
					// returns 307.
					return column * 100 + row;
				}
			}
		}
		return -1;		
	}
	
	public int collectAnyRun(boolean doRecordMove) { 
		return collectCompleteRun(-1, doRecordMove, false);
	}
	
	/**
	 * When checkOnly is set, the run is found and its position returned, but nothing is moved or
	 * recorded.
	 */
	public int collectAnyRunEx(boolean doRecordMove, boolean checkOnly) { 
		return collectCompleteRun(-1, doRecordMove, checkOnly);
	}
	
	public boolean hasEmptyColumn()
	{
		// Under useAltDeals, empty columns never block a deal.
		if (useAltDeals) return false;		
		for(int i=0; i<10; i++) if(columns[i][0] == null) return true;
		return false;
	}
	
	public void clearSelection() {
		if (!hasSelection) return;		
		hasSelection = false;
		selColumn = -1;
		selRow = -1;
	}
	
	// timeMode 2 counts the clocks down, timeMode 1 counts the player's clock up
	public void adjustTime(float interval, int timeMode)
	{
		if (timeMode == 2)
		{
			float last = playerStats.elapsedTime;
			playerStats.elapsedTime -= interval;
			rivalStats.elapsedTime -= interval;
			if (playerStats.elapsedTime < 0f) playerStats.elapsedTime = 0f;
			if (rivalStats.elapsedTime < 0f) rivalStats.elapsedTime = 0f;
			// Each check fires once, as the player's time passes below a whole second from 6 down
			// to 1, by comparing the values before and after this tick. For example, going from
			// 6.2 to 5.9 plays only the 6-second sound. Because both comparisons are strict, a
			// tick that lands exactly on a whole number skips that warning. The second argument is
			// 0.5 for the first three warnings and 1 for the last three.
			if(!GameActivity.gameState.soundDisabled) {
				// count-down warnings
				if (last > 6f && playerStats.elapsedTime < 6f) {
					GameAssets.playSoundAt(2, 0.5f); 					 
				}
				if (last > 5f && playerStats.elapsedTime < 5f) {
					GameAssets.playSoundAt(2, 0.5f); 					
				}
				if (last > 4f && playerStats.elapsedTime < 4f) {
					GameAssets.playSoundAt(2, 0.5f); 					
				}
				if (last > 3f && playerStats.elapsedTime < 3f) {
					GameAssets.playSoundAt(2, 1f);
				}
				if (last > 2f && playerStats.elapsedTime < 2f) {
					GameAssets.playSoundAt(2, 1f);
				}
				if (last > 1f && playerStats.elapsedTime < 1f) {
					GameAssets.playSoundAt(2, 1f);
				}
			}			
		}
		// capped at 59:59
		else if (timeMode == 1)
		{ 
			playerStats.elapsedTime += interval;
			if(playerStats.elapsedTime > 3599f) playerStats.elapsedTime = 3599f;
		}		
	}
	
	// deals one card from the stock onto each column;
	// returns 1 when no deals are left, 2 when a column is empty, 3 when dealt
	public int dealRow(boolean doRecordMove)
	{
		// At most five rows can be dealt from the stock.
		if(dealsUsed >= 5) return 1;
		if(hasEmptyColumn()) return 2;
		for(int i=0; i<10; i++) {			
			// Stock cards follow the 54 that dealTableau laid out, so deal n takes deck indices
			// 54+10n to 63+10n, and the fifth deal ends at index 103. Heights are only refreshed
			// after the loop, so both lines address the column's next free slot.
			columns[i][getColumnHeight(i)] = (Card)deck.get(dealsUsed*10+54+i);
			columns[i][getColumnHeight(i)].faceUp = true;
		}
		updateColumnHeights();		
		// Without recording, or in silent mode, the deal is not counted as a move; dealsUsed still
		// advances.
		if(!silent && doRecordMove) {
			// update score and moves count
			recordMove();
			
			// play sound and record the deal
			GameAssets.playSound(10);
			recorder.record(1, 0, 0, 0, false);
		}
		
		dealsUsed++;
		return 3;
	}

	// tells the height of the specified column #
	public int getColumnHeight(int column) {
		return columnHeights[column];
	}
	
	public int getBaseScore() {
		return playerStats.completedSets;		
	}

	/**
	 * Shuffles a copy of the one-suit set into deck, whatever suitCount is, and returns each
	 * card's value joined by commas. It does not lay out any cards.
	 */
	public String shuffleAndEncode()
	{
		// fill deck with the 1-suit cards and shuffle it
		deck.clear();
		int size = allCards.size();
    	for (int i=0; i<size; i++) deck.add(allCards.get(i));
    	Collections.shuffle(deck, random);
    	String deckCodeLocal = "";
    	for(int i=0; i<size; i++) {
    		deckCodeLocal += ""+((Card)deck.get(i)).value;
    		if (i<size-1) deckCodeLocal += ",";
    	}
    	return deckCodeLocal;
	}
	
	/**
	 * Returns an empty string for a fixed deal, or when deck does not hold exactly 104 cards.
	 * Otherwise it builds the comma-separated value list and also stores it in deckCode.
	 */
	String getDeckCode()
	{
		if(fixedDeal) return "";
		final int deckSize = deck.size();
		deckCode = "";
		if(deckSize != 104) return deckCode;
		for(int i=0; i<deckSize-1; i++) {
			Card card = (Card)deck.get(i);
			deckCode += card.value + ",";
		}
		Card card = (Card)deck.get(deckSize-1);
		deckCode += card.value;
		return deckCode;
	}
	
	public void startGame(boolean isFixedDeal, boolean saveEnabled, boolean useSavedDeal, String newDeckCode) 
	{
		fixedDeal = isFixedDeal;
		playerStats.reset();
		rivalStats.reset();
		timerInterval = 60f;
		setMoves(0);
		// Runs after setMoves(0), which recomputes the score from completedSets before resetBoard
		// has cleared it; this line then sets the starting score to 500.
		setScore(500);
		clearSelection();
		recorder.reset();
		resetBoard();

		// A fixed deal always uses one suit and gives both clocks 300 seconds. Otherwise the
		// player's clock starts at 0, and the suit count and deal mode come from the shared game
		// state.
		if (isFixedDeal)
		{
			suitCount = 1;
			useAltDeals = false;
			playerStats.elapsedTime = 300f;
			rivalStats.elapsedTime = 300f;
		}
		else {
			playerStats.elapsedTime = 0f;
			suitCount = GameActivity.gameState.cardSuit;
			useAltDeals = GameActivity.gameState.unrestrictedDeal;
		}
		
		// The saveEnabled tested below is the parameter, not the field. When it is false in a
		// non-fixed game, no cards are dealt here.
		if (!isFixedDeal)
		{
			if (saveEnabled==true)
			{
				// Only with useSavedDeal is a saved deal for this suit count and deal mode tried.
				// Otherwise a fresh shuffle is dealt.
				if(useSavedDeal == true) {
					// pick a saved deal for this suit count, or shuffle a new one
					
					int savedDealCount = 0;
					// Any suit count other than 2 or 4 uses the one-suit tables.
					if(this.suitCount != 2){
						if(this.suitCount != 4) {
							savedDealCount = (useAltDeals ? savedDealsAlt1 : savedDeals1).size();
							if (savedDealCount > 0){
								// The chosen map key is itself used as the deck code. A random
								// index below the table size always names an existing key.
								loadDeck(pickSavedDeal(GameActivity.random.nextInt(savedDealCount), 
										this.suitCount, useAltDeals), this.suitCount);
							}
							else dealTableau(true);
						}
						else {
							savedDealCount = (useAltDeals ? savedDealsAlt4 : savedDeals4).size();
							if (savedDealCount > 0){
								loadDeck(pickSavedDeal(GameActivity.random.nextInt(savedDealCount), 
										this.suitCount, useAltDeals), this.suitCount);
							}
							else dealTableau(true);
						}
					}
					else
					{
						savedDealCount = (useAltDeals ? savedDealsAlt2 : savedDeals2).size();
						if (savedDealCount > 0){
							loadDeck(pickSavedDeal(GameActivity.random.nextInt(savedDealCount), 
									this.suitCount, useAltDeals), this.suitCount);
						}
						else dealTableau(true);
					}
				}
				else dealTableau(true);
			}
			return;
		}
		else loadDeck(newDeckCode, 1);
	}
	
	/**
	 * Splits the code on commas and uses each number as an index into the card list for suitCount,
	 * reading the first 104 entries. A suitCount other than 1, 2 or 4 leaves deck empty. The
	 * tableau is then laid out in the loaded order, without shuffling.
	 */
	public void loadDeck(String deckCodeLocal, int suitCount)
	{
		// deck code is a comma-separated list of card indices
		String [] deckStrings = deckCodeLocal.split(",");		
		deck.clear();
		if(suitCount == 1) {
	    	for (int i=0; i<104; i++) deck.add(allCards.get(Integer.parseInt(deckStrings[i])));
		}
		else if(suitCount == 2) {
	    	for (int i=0; i<104; i++) deck.add(twoSuitCards.get(Integer.parseInt(deckStrings[i])));
		}
		else if(suitCount == 4) {
	    	for (int i=0; i<104; i++) deck.add(fourSuitCards.get(Integer.parseInt(deckStrings[i])));
		}
    	dealTableau(false);
	}
	
	/**
	 * Turns only the last card of each column face up, and leaves any other faceUp flags as they
	 * were. With shuffle false, the current deck order is used as it is.
	 */
	public void dealTableau(boolean shuffle) {
		score = 0;
    	if (shuffle) { 
    		deck.clear();
        ArrayList dealFrom;
        
        if (suitCount == 2) dealFrom = twoSuitCards;
        else if (suitCount==4) dealFrom = fourSuitCards;
        else dealFrom = allCards;
        
        deck.addAll(dealFrom);
        Collections.shuffle(deck, random);
    	}
    	
    	int curCard = 0;
	    	
    	// 6 cards per column for the first 4 columns and
    	// 5 cards per column for the next 6 columns
    	for(int i=0; i<4; i++) {
	    	for(int j=0; j<6; j++){
	    		columns[i][j] = (Card)deck.get(curCard);
	        	curCard++;
	    		if (j==5) columns[i][j].faceUp = true;
	    	}
    	}
	    	
    	// Cards 24 to 53 go to columns 4 to 9, so the stock starts at deck index 54, where dealRow
    	// begins.
    	for(int i=4; i<10; i++) {
	    	for(int j=0; j<5; j++){
	    		columns[i][j] = (Card)deck.get(curCard);
	        	curCard++;
	    		if (j==4) columns[i][j].faceUp = true;
	    	}
    	}
    	
    	updateColumnHeights();
	}
	
	/**
	 * Counts the filled stacks directly instead of using completedSets. On a win it refreshes the
	 * deckCode field through getDeckCode.
	 */
	public boolean isWon()
	{
		int fullStacks = 0;
		for(int i=0; i<8; i++) if(stacks[i][0] != null) fullStacks++;
		if(fullStacks != 8) return false;

		getDeckCode();
		return true;
	}
	
	/**
	 * Returns true only when it turned a face-down top card face up.
	 */
	public boolean revealColumnTop(int column)
	{
		int maxRow = getColumnHeight(column) - 1;
		if(maxRow<0) return false;
		Card card = columns[column][maxRow];
		if(card == null) return false;
		if(!card.faceUp) { card.faceUp = true; return true; }
		return false;
	}
	
	// returns the rank of the run's last card, -2 for a single card, -1 if not a run
	public int checkRun(int column, int row)
	{
		if (row<0) return -1;
		Card card = columns[column][row];
		if (card==null) return -1;
		if (!card.faceUp) return -1;
		
		Card lastCard = null;
		Card previousCard = null;
		int i;
		// Walks down from the given row while each card canFollow the next, passing true. Any
		// break in the chain returns -1, and the first null slot ends the run, so a run must reach
		// the column's end. A single card leaves lastCard null and gives -2. A run from rank 12
		// down to rank 0 reports 0, which is what collectCompleteRun checks for.
		for(i=row+1; i<80; i++) {
			Card nextCard = columns[column][i];
			if(nextCard != null) { 
				if(!card.canFollow(nextCard, true)) return -1; 
			} 
			else break;
			previousCard = lastCard;
			card = nextCard;
			lastCard = card;
		}
		// a run reaching the last row reports the card above its last one
		if (i >= 80) lastCard = previousCard;
		
		return (lastCard==null? -2: lastCard.rank);
	}
	
	/**
	 * Clears the board and deals the existing deck order again. Unlike startGame, it leaves moves,
	 * stats, the selection and the recorder as they are.
	 */
	public void restartGame() {
		setScore(0);
		resetBoard();
		dealTableau(false);
	}
	
	public void setMoves(int newMoves) {
		moves = newMoves;
		movesText = Integer.toString(moves);
		updateScore();
	}
	
	/**
	 * Only one selection can exist at a time. The card must start a run by checkRun's rules; a
	 * lone face-up card counts.
	 */
	public boolean selectCard(int column, int row) {
		if (hasSelection) return false;
		if (checkRun(column, row) == -1) return false;
		hasSelection = true;
		selColumn = column;
		selRow = row;
		return true;
	}
	
	public int moveSelectionTo(int newColumn) {
		return moveSelectedRun(newColumn, true);
	}
	
	// returns the column # (away from 100 multiple) and the first row moved to, or -1
	public int moveSelectedRun(int newColumn, boolean doRecordMove) { 
		if (!hasSelection) return -1;
		Card card = columns[selColumn][selRow]; 
		if (card ==null) return -1;
		// The destination's top index is clamped: an empty column gives 0, where destCard is null
		// and copying starts at slot 0, and a full column gives 79.
		int newRow = getColumnHeight(newColumn) - 1;
		if (newRow < 0) newRow = 0;
		if (newRow >= 80) newRow = 79;
		Card destCard = columns[newColumn][newRow];
		boolean result = false;
		int resultColumn = -1;
		// The moving card's canFollow is called here with false, while checkRun passes true.
		if (destCard == null || destCard.canFollow(card, false))
		{
			int k = 0;
			// Fills empty destination slots above destCard with source cards from selRow onward,
			// until a null source slot is reached. For example, selecting row 4 of a 7-card column
			// moves rows 4 to 6; onto a 3-card column they land in rows 3 to 5, and the result is
			// newColumn*100 + 3.
			for(int i = destCard == null? 0: newRow+1; i<80; i++) {
				if(columns[newColumn][i] == null) {
					int curRow = selRow+k;
					k++;
					if(curRow < 80) {
						card = columns[selColumn][curRow];
						if (card == null) break;
						columns[newColumn][i] = card;
						columns[selColumn][curRow] = null;
						if (!result) {
							result = true;
							resultColumn = newColumn*100+i;
						}
					} else break;
				}
			}			
		}

		// If nothing moved, the board is not touched, -1 is returned and the selection stays set.
		if(result) {
			updateColumnHeights();
			if(!silent) {
				boolean revealed = revealColumnTop(selColumn);
				if (doRecordMove) {
					recordMove();
					// The recorded destination row is 0 for an empty column, and otherwise the
					// first row filled.
					recorder.record(selColumn + 10, newColumn + 10, selRow, 
							destCard == null? 0: (newRow + 1), revealed);
					GameAssets.playSound(10);					
				}
			}
		}
		return resultColumn;
	}
	
	/**
	 * One map per suit count and deal mode. Only the keys, which serve as deck codes, and the
	 * sizes are read in this class.
	 */
	public static Map savedDeals2 = new HashMap();
	public static Map savedDealsAlt2 = new HashMap();
	public static Map savedDeals4 = new HashMap();
	public static Map savedDealsAlt4 = new HashMap();
	public static Map savedDeals1 = new HashMap();
	public static Map savedDealsAlt1 = new HashMap();
	
	/**
	 * Chooses the map the same way startGame does and returns the key at the given index in keySet
	 * order. An index past the end is replaced by a random valid one.
	 */
	public String pickSavedDeal(int index, int suitCount, boolean altDeal)
	{
		Map dealsList;
		if (altDeal)
		{
			if (suitCount != 2)
			{
				if(suitCount != 4) dealsList = savedDealsAlt1;
				else dealsList = savedDealsAlt4;
			}
			else dealsList = savedDealsAlt2;
		}
		else
		{
			if (suitCount != 2)
			{
				if(suitCount != 4) dealsList = savedDeals1;
				else dealsList = savedDeals4;
			}
			else dealsList = savedDeals2;
		}		
		Object keyArray[] = dealsList.keySet().toArray();
		return keyArray[index >= keyArray.length? GameActivity.random.nextInt(keyArray.length): index].toString();
	}
	
	/**
	 * Used for the shuffles in dealTableau and shuffleAndEncode; saved-deal picks use
	 * GameActivity.random instead.
	 */
	public Random random;
	public EventRecorder recorder;
}
