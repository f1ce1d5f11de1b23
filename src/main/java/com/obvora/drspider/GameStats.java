package com.obvora.drspider;

import android.content.res.Resources;

import app.core.Oscillator;
import app.game.ResourceIds;

//================================================
// GAME-STATS FOR PLAYER AND RIVAL (IF ANY)
//================================================

public class GameStats 
{
	int wins, losses, ties;
	int firstWins, firstLosses;
	int secondWins, secondLosses, secondTies;
	int counter;
	public String playerName = "Player";
	int currentValue, lastValue;
	int netPoints;
	float elapsedTime;
	int spareCount;
	String timeText;
	String netText, firstStatsText, secondStatsText;
	int fontSize = 24;
	
	Oscillator history;
	public GameStats()
	{
		history = new Oscillator();
	}
	
	public void buildLabels(Resources resources)
	{
		// make text for net points display
		netText = "" + (netPoints<0? -netPoints + " " + resources.getString(ResourceIds.pointsLostLabel):netPoints + " " + resources.getString(ResourceIds.pointsWonLabel));				

		int percentGames;
		
		// rounded win percentage
		percentGames = secondWins + secondLosses > 0? (secondWins*1000/(secondWins + secondLosses) + 5) / 10: 0;
		firstStatsText = secondWins + secondLosses + secondTies + resources.getString(ResourceIds.gamesLabel) + " " + secondWins + resources.getString(ResourceIds.winsLabel) + " " + 
				secondLosses + resources.getString(ResourceIds.lossesLabel) + " " + secondTies + resources.getString(ResourceIds.tiesLabel) + " (" + percentGames + "%)";
		
		// Here ties fill the wins slot, firstWins the losses slot and firstLosses the ties slot;
		// the percentage uses the first two.
		percentGames = ties + firstWins > 0? (ties*1000/(ties + firstWins) + 5) / 10: 0;
		secondStatsText = ties + firstWins + firstLosses + resources.getString(ResourceIds.gamesLabel) + " " + ties + resources.getString(ResourceIds.winsLabel) + " " + 
				firstWins + resources.getString(ResourceIds.lossesLabel) + " " + firstLosses + resources.getString(ResourceIds.tiesLabel) + " (" + percentGames + "%)";
		
		int gamesPlayed = ties + firstWins + firstLosses;
		fontSize = 24;
		// One point smaller per extra digit: 100 games gives 23, 1000 gives 22, 10000 gives 21.
		if (gamesPlayed >= 100) fontSize--;
		if (gamesPlayed >= 1000) fontSize--;
		if (gamesPlayed >= 10000) fontSize--;
	}
	
	/**
	 * Win, loss and tie counts are kept.
	 */
	public void reset() {
		currentValue = 0;
		lastValue = 0;
		counter = 0;
		elapsedTime = 0f;		
	}
	
	public void setTimeValue(int newValue)
	{
		lastValue = newValue;
		currentValue = newValue;
		// Integer division drops the last digit, e.g. 125 gives "12".
		timeText = Integer.toString(newValue / 10);
	}
}
