/*
 * Checks that MatchEntry survives a Parcel round trip with every public field intact, and that
 * equals and hashCode follow matchId alone, whatever player or any other field holds.
 */
package app.dratebex;

import static org.junit.Assert.*;

import android.os.Parcel;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchEntryTest {
    @Test
    public void parcelRoundTripKeepsEveryField() throws Exception {
        MatchEntry e = new MatchEntry();
        e.matchId = 101;
        // i both counts the String fields and makes each value unique (such as "player3"), so a
        // field written or read in the wrong slot fails the comparison below.
        int i = 0;
        for (Field f : MatchEntry.class.getFields())
            if (f.getType() == String.class) f.set(e, f.getName() + i++);
        Parcel p = Parcel.obtain();
        e.writeToParcel(p, 0);
        // Rewinds so CREATOR reads from the first byte written.
        p.setDataPosition(0);
        MatchEntry c = MatchEntry.CREATOR.createFromParcel(p);
        for (Field f : MatchEntry.class.getFields())
            if (!Modifier.isStatic(f.getModifiers())) assertEquals(f.getName(), f.get(e), f.get(c));
        assertEquals(10, i);
    }

    @Test
    public void equalByMatchIdOnly() {
        MatchEntry a = new MatchEntry(), b = new MatchEntry(), c = new MatchEntry();
        a.matchId = b.matchId = 7;
        c.matchId = 8;
        a.player = "x";
        b.player = "y";
        c.player = "x";
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, c);
        assertNotEquals(a, 7);
    }
}
