/*
 * Stores a card's suit, rank, value and face-up flag, derives a color code and text label from the
 * suit, and checks whether another card ranks exactly one below it.
 */
package app.core;

/**
 * Basic data describing a playing card.
 */
public class Card
{
    public final short value;
    public final short rank;
    public final short suit;
    public final short colorCode;
    public boolean faceUp;
    public String label;

    public Card(byte suit, short rank, short value)
    {
        this.value = value;
        this.suit = suit;
        this.rank = rank;
        this.faceUp = false;
        // Suits 0 and 3 give color 0, and any other suit gives 1.
        if (suit != 0 && suit != 3)
        {
            this.colorCode = 1;
        }
        else
        {
            this.colorCode = 0;
        }

        switch (suit)
        {
            case 0:
                this.label = "SPADE ";
                break;
            case 1:
                this.label = "HEART ";
                break;
            case 2:
                this.label = "DIAMOND ";
                break;
            case 3:
                this.label = "CLUB ";
                break;
            // An unknown suit leaves label null.
            default:
                return;
        }

        // Rank prints one-based, so suit 1 with rank 0 gives "HEART 1 Color : 1".
        this.label += (this.rank + 1) + " Color : " + this.colorCode;
    }

    public boolean canFollow(Card other, boolean sameSuit)
    {
        if (other == null)
        {
            return false;
        }
        if (sameSuit && other.suit != this.suit)
        {
            return false;
        }
        // A card of rank 6 accepts only a rank 5 card here.
        return other.rank == this.rank - 1;
    }
}
