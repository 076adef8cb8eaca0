/*
 * Checks how DriverCommunicationProtocol.parseJson turns $J JSON text into
 * DriverCommunicationProtocolMessage subclasses. The msg field picks the subclass whatever its
 * case, and a message with no msg gets an empty messageType. Malformed entries are handled
 * differently in the predefined-SMS list and in the on-demand SMS list. Each test parses one
 * literal and inspects the fields of the result.
 */
package android.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.taxi.protocol.DriverCommunicationProtocol;
import android.taxi.protocol.DriverCommunicationProtocolMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The parsing rules of the $J messages that messages and log requests rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageParsingTest {

    @Test
    public void typeMatchesIgnoringCaseAndAMessageWithoutTypeIsThePlaceholder() {
        // A lowercase msg still selects DCPMPredefinedSmsList, and each SMSList object's message
        // becomes one sms entry, in order.
        DriverCommunicationProtocolMessage m = DriverCommunicationProtocol.parseJson(
                "{\"msg\":\"predefinedsmslist\",\"SMSList\":[{\"message\":\"Arriving\"},{\"message\":\"Late\"}]}");
        assertTrue(m instanceof DriverCommunicationProtocolMessage.DCPMPredefinedSmsList);
        assertArrayEquals(new String[]{"Arriving", "Late"}, ((DriverCommunicationProtocolMessage.DCPMPredefinedSmsList) m).sms);

        // Upper case also selects the log-request type; an object without msg gives a message
        // whose messageType is the empty string.
        assertTrue(DriverCommunicationProtocol.parseJson("{\"msg\":\"LOGREQUEST\"}") instanceof DriverCommunicationProtocolMessage.DCPMLogRequest);
        assertEquals("", DriverCommunicationProtocol.parseJson("{\"SMSList\":[]}").messageType);
    }

    @Test
    public void predefinedListStopsAtTheFirstBadEntry() {
        DriverCommunicationProtocolMessage.DCPMPredefinedSmsList m = (DriverCommunicationProtocolMessage.DCPMPredefinedSmsList)
                DriverCommunicationProtocol.parseJson("{\"msg\":\"PredefinedSmsList\",\"SMSList\":[{\"message\":\"A\"},{},{\"message\":\"C\"}]}");
        // The array keeps the list's length of three, but parsing stops at the empty object: it
        // and every entry after it stay null, so the well-formed "C" is lost.
        assertArrayEquals(new String[]{"A", null, null}, m.sms);
    }

    @Test
    public void onDemandListSkipsNonObjectsAndKeepsFieldsBeforeAMissingKey() {
        DriverCommunicationProtocolMessage.DCPMSendSMSOnDemandList m = (DriverCommunicationProtocolMessage.DCPMSendSMSOnDemandList)
                DriverCommunicationProtocol.parseJson("{\"msg\":\"SendSMSOnDemand\",\"list\":[7,"
                        + "{\"phoneNumber\":\"+38640111222\",\"textMessage\":\"Your taxi is here\",\"imei\":\"d\",\"idMessage\":12},"
                        + "{\"phoneNumber\":\"+38640333444\",\"imei\":\"d\",\"idMessage\":13}]}");
        // The number 7 is skipped, leaving two entries. The second has no textMessage: its
        // phoneNumber is kept, textMessage stays null, and idMessage stays 0 although the JSON
        // gives 13.
        assertEquals(2, m.list.size());
        assertEquals(12, m.list.get(0).idMessage);
        assertEquals("Your taxi is here", m.list.get(0).textMessage);
        assertEquals("+38640333444", m.list.get(1).phoneNumber);
        assertNull(m.list.get(1).textMessage);
        assertEquals(0, m.list.get(1).idMessage);
    }
}
