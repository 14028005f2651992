/*
 * Carries one row of the match list as public fields and can be passed through an Android Parcel.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order.
 * Identity for equals and hashCode rests on matchId alone. describeMatch builds a short heading,
 * and toString builds a tab-aligned row.
 */
package app.dratebex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Simple bean representing a dratebex.com match list entry.
 */
public class MatchEntry implements Parcelable {

    /**
     * Rebuilds entries from a Parcel through the private constructor, so its read order must match
     * writeToParcel.
     */
    public static final Creator<MatchEntry> CREATOR =
            new Creator<MatchEntry>() {
                @Override
                public MatchEntry createFromParcel(Parcel in) {
                    return new MatchEntry(in);
                }

                @Override
                public MatchEntry[] newArray(int size) {
                    return new MatchEntry[size];
                }
            };

    /**
     * Stays -1 until a move link supplies the id, so all entries without one compare equal to each
     * other.
     */
    public int matchId = -1;
    public String opponentId = null;
    public String opponentName = null;
    public String ownerName = null;
    public String userName = null;
    public String moveUrl = null;
    public String player = null;
    public String opponent = null;
    public String clock = null;
    public String matchTitle = null;
    public String round = null;

    /**
     * Needs a non-null round, or equals throws NullPointerException. For example, title "Cup" with
     * round "3" gives "Match: Cup\nRound: 3", while round "-" gives just "Match: Cup".
     */
    public String describeMatch() {
        StringBuilder receiver = new StringBuilder();
        receiver.append("Match: ");
        receiver.append(this.matchTitle);
        if (!round.equals("-")) {
            receiver.append("\n");
            receiver.append("Round: ");
            receiver.append(round);
        }
        return receiver.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares only matchId, so two entries with different titles but the same id are equal; this
     * agrees with hashCode.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof MatchEntry)) {
            return false;
        }
        return this.matchId == ((MatchEntry) obj).matchId;
    }

    public int hashCode() {
        return this.matchId;
    }

    /**
     * Pads fields with tabs by their length, so player, opponent and round must be non-null. A
     * one-character player gets two tabs on each side, two to four characters get one tab before,
     * and five or more get none.
     */
    public String toString() {
        StringBuilder receiver = new StringBuilder();
        receiver.append(this.matchTitle);
        receiver.append("\n");
        int len = this.player.length();
        if (5 - len > 0) {
            if (len > 1) {
                receiver.append("\t");
                receiver.append(this.player);
            } else {
                receiver.append("\t");
                receiver.append("\t");
                receiver.append(this.player);
                receiver.append("\t");
                receiver.append("\t");
            }
        } else {
            receiver.append(this.player);
        }
        receiver.append("\t");
        receiver.append("\t");
        len = this.opponent.length();
        // For opponent, five characters get one tab before, four get two, three or fewer get three
        // tabs before and one after, and six or more get none.
        if (6 - len > 0) {
            if (len > 4) {
                receiver.append("\t");
                receiver.append(this.opponent);
            } else {
                if (len > 3) {
                    receiver.append("\t");
                    receiver.append("\t");
                    receiver.append(this.opponent);
                } else {
                    receiver.append("\t");
                    receiver.append("\t");
                    receiver.append("\t");
                    receiver.append(this.opponent);
                    receiver.append("\t");
                }
            }
        } else {
            receiver.append(this.opponent);
        }
        receiver.append("\t");
        receiver.append("\t");
        receiver.append("\t");
        if (this.round.equals("-")) {
            receiver.append("\t");
            receiver.append("\t");
            receiver.append("-");
            receiver.append("\t");
            receiver.append("\t");
        } else {
            receiver.append("\t");
            receiver.append(this.round);
            receiver.append("\t");
        }
        receiver.append("\t");
        receiver.append("\t");
        receiver.append("\t");
        receiver.append(this.clock);
        receiver.append("\t");
        receiver.append("\t");
        receiver.append("\t");
        receiver.append("\t");
        receiver.append(this.opponentName);
        return receiver.toString();
    }

    /**
     * Writes userName before ownerName, which is not the declaration order; the Parcel constructor
     * reads them in the same order and must stay in step.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.matchId);
        out.writeString(this.opponentId);
        out.writeString(this.opponentName);
        out.writeString(this.userName);
        out.writeString(this.ownerName);
        out.writeString(this.moveUrl);
        out.writeString(this.player);
        out.writeString(this.opponent);
        out.writeString(this.clock);
        out.writeString(this.matchTitle);
        out.writeString(this.round);
    }

    public MatchEntry() {}

    private MatchEntry(Parcel in) {
        this.matchId = in.readInt();
        this.opponentId = in.readString();
        this.opponentName = in.readString();
        this.userName = in.readString();
        this.ownerName = in.readString();
        this.moveUrl = in.readString();
        this.player = in.readString();
        this.opponent = in.readString();
        this.clock = in.readString();
        this.matchTitle = in.readString();
        this.round = in.readString();
    }
}
