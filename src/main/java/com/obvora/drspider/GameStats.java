/*
 * Holds one side's game statistics and turns them into display text. buildLabels formats the net
 * streak, the recent record and the all-time record, and picks a font size from the total games.
 * reset clears only the per-game values. setTimeValue stores a time value and its text.
 */
package com.obvora.drspider;

import android.content.res.Resources;

import app.core.Oscillator;

//================================================
// GAME-STATS FOR PLAYER AND RIVAL (IF ANY)
//================================================

public class GameStats 
{
	int rating, country, wins;
	int losses, draws;
	int recentWins, recentLosses, recentDraws;
	int completedSets;
	public String playerName = "Player";
	int currentValue, lastValue;
	int streak;
	float elapsedTime;
	int spareCount;
	String timeText;
	String netText, firstStatsText, secondStatsText;
	int fontSize = 24;
	
	Oscillator nameScroll;
	public GameStats()
	{
		nameScroll = new Oscillator();
	}
	
	public void buildLabels(Resources resources)
	{
		// make text for net points display
		netText = "" + (streak<0? -streak + " " + resources.getString(R.string.pointsLostLabel):streak + " " + resources.getString(R.string.pointsWonLabel));				

		int percentGames;
		
		// rounded win percentage
		percentGames = recentWins + recentLosses > 0? (recentWins*1000/(recentWins + recentLosses) + 5) / 10: 0;
		firstStatsText = recentWins + recentLosses + recentDraws + resources.getString(R.string.gamesLabel) + " " + recentWins + resources.getString(R.string.winsLabel) + " " + 
				recentLosses + resources.getString(R.string.lossesLabel) + " " + recentDraws + resources.getString(R.string.tiesLabel) + " (" + percentGames + "%)";
		
		// All-time record: draws fill the ties slot, and the percentage uses wins and losses only.
		percentGames = wins + losses > 0? (wins*1000/(wins + losses) + 5) / 10: 0;
		secondStatsText = wins + losses + draws + resources.getString(R.string.gamesLabel) + " " + wins + resources.getString(R.string.winsLabel) + " " + 
				losses + resources.getString(R.string.lossesLabel) + " " + draws + resources.getString(R.string.tiesLabel) + " (" + percentGames + "%)";
		
		int gamesPlayed = wins + losses + draws;
		// Starts at 24 and drops by one at each of 100, 1000 and 10000 total games, so 1500 games
		// gives 22.
		fontSize = 24;
		if (gamesPlayed >= 100) fontSize--;
		if (gamesPlayed >= 1000) fontSize--;
		if (gamesPlayed >= 10000) fontSize--;
	}
	
	/**
	 * Wins, losses, draws, the recent counts and the streak are kept across a reset.
	 */
	public void reset() {
		currentValue = 0;
		lastValue = 0;
		completedSets = 0;
		elapsedTime = 0f;		
	}
	
	public void setTimeValue(int newValue)
	{
		lastValue = newValue;
		currentValue = newValue;
		// Integer division drops the last digit, so 125 becomes the text 12.
		timeText = Integer.toString(newValue / 10);
	}
}
