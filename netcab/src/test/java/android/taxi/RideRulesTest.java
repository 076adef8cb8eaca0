/*
 * Checks two rules with Robolectric. The "||"-separated job text a Target is built from must parse
 * as expected. Reports pushed through DreamCatcher must stay in the DataManager queue until a
 * matching acknowledgement pops them.
 */
package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.taxi.database.DataManager;
import android.taxi.service.DreamCatcher;
import android.taxi.service.NetCabService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The rules the rides rest on: the job text of an offer and the resend queue of the reports.
 */
@RunWith(RobolectricTestRunner.class)
public class RideRulesTest {

    @Test
    public void jobTextTakesIdFromField18AndDashAsEmpty() {
        // Split on "||", index 18 holds "1001", so counting from the address at 0 gives the id;
        // the other "-" fields stand for empty values.
        Target t = new Target("Ilica 1||-||-||45.815||15.982||-||-||5||-||-||1||false||5||-||cash||-||-||-||1001||-");
        assertEquals("1001", t.getIdTarget());
        assertEquals("Ilica 1", t.getAddress());
        // A "-" field yields null rather than the string "-".
        assertNull(t.getDestination());
        // without field 18 the address is the id
        assertEquals("Ilica 1", new Target("Ilica 1||-||-||45.815||15.982").getIdTarget());
    }

    @Test
    public void jobTextWithNullEstimatedPriceHasPriceZero() {
        // field 26 marks an absent price with "null", as fields 25 and 27 do
        Target t = new Target("Ilica 1||-||-||45.815||15.982||-||-||5||-||-||1||false||5||-||cash||-||-||-||1001||-||-||-||-||-||-||null||null");
        // A delta of 0 demands exactly zero, so the "null" text must turn into no price rather
        // than fail to parse.
        assertEquals(0, t.getEstimatedPrice(), 0);
    }

    @Test(expected = NumberFormatException.class)
    public void jobTextWithoutPositionIsRejected() {
        // Fields 3 and 4 are the position; unlike other fields, "-" there is parsed as a number
        // and throws.
        new Target("Ilica 1||-||-||-||-");
    }

    @Test
    public void reportStaysQueuedUntilAcknowledged() {
        // The service is created first so DreamCatcher has a running service and database to queue
        // into.
        ServiceController<NetCabService> service = Robolectric.buildService(NetCabService.class).create();
        try {
            DreamCatcher.push("$TR300||-||1001||-*");
            DreamCatcher.push("$SR12||-*");
            // Only the "$TR" and "$SR" frames are queued for confirmation; the "$YA" acceptance is
            // not, hence two rows.
            DreamCatcher.push("$YA1001||5*");
            DataManager db = new DataManager(RuntimeEnvironment.getApplication());
            assertEquals(2, db.selectUnconfirmedMessages().size());

            // The acknowledgement removes the "$TR" report and returns true; the "$SR" frame stays
            // queued.
            assertTrue(DreamCatcher.pop("$TR*", true));
            assertEquals(1, db.selectUnconfirmedMessages().size());
            assertEquals("$SR12||-*", db.selectUnconfirmedMessages().get(0).message());
            // a second acknowledgement finds no report left to confirm
            assertFalse(DreamCatcher.pop("$TR*", true));
        } finally {
            service.destroy();
        }
    }
}
