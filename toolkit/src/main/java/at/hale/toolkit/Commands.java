/*
 * Holds the strings sent to the device and, under the same name with a RES_ prefix, the reply that
 * CommandSequence.processQueue expects for each. Text commands end in a carriage return and their
 * literal replies end in a carriage return plus line feed; START_COMMAND_MODE has no terminator. A
 * RES_ value of the form **RESPONSE**n is not compared but returned, with n fixing its length;
 * without n, the reply is whatever arrives before the stream goes silent.
 */
package at.hale.toolkit;

public class Commands {
    /**
     * Byte-array constants are decoded with the platform default charset. Each byte here is below
     * 0x80, so getBytes in processQueue writes the same bytes back.
     */
    public static final String CHECK_PAPER = new String(new byte[]{0x06});
    public static final String CLEAR_RX_BUFFER = new String(new byte[]{0x03});
    public static final String END_COMMAND_MODE = "---\r";
    public static final String FLUSH_COMMAND_MODE = "\r";
    public static final String GET_BUFFER_SIZE = new String(new byte[]{0x04, 0x14});
    public static final String GET_CONF_MODE_TIMEOUT = "GT\r";
    public static final String GET_PRINTER_VERSION = new String(new byte[]{0x04, 0x10});
    public static final String GET_STORED_PRINTOUT = new String(new byte[]{0x04, 0x0d});
    public static final String GET_STORED_TRIP = new String(new byte[]{0x04, 0x0c});
    public static final String GET_TAXIMETER_VERSION = new String(new byte[]{0x04, 0x16});
    public static final String GET_TAXI_STATUS = "G&\r";
    public static final String GET_TAXI_STATUS_VIA_PRINTER  = new String(new byte[]{0x04, 0x15});
    public static final String GET_TRANSMIT_POWER = "GY\r";
    public static final String GET_VERSION = "V\r";
    public static final String GREET_PRINTER = new String(new byte[]{0x01});
    /**
     * Exactly one char is read and returned.
     */
    public static final String RES_CHECK_PAPER = "**RESPONSE**1";
    public static final String RES_CLEAR_RX_BUFFER = "";
    public static final String RES_END_COMMAND_MODE = "END\r\n";
    public static final String RES_FLUSH_COMMAND_MODE = "?\r\n";
    public static final String RES_GET_BUFFER_SIZE = "**RESPONSE**1";
    public static final String RES_GET_CONF_MODE_TIMEOUT = "**RESPONSE**";
    public static final String RES_GET_PRINTER_VERSION = "**RESPONSE**";
    public static final String RES_GET_STORED_PRINTOUT = "**RESPONSE**";
    public static final String RES_GET_STORED_TRIP = "**RESPONSE**";
    public static final String RES_GET_TAXIMETER_VERSION = "**RESPONSE**";
    /**
     * Exactly four chars are read and returned.
     */
    public static final String RES_GET_TAXI_STATUS = "**RESPONSE**4";
    public static final String RES_GET_TAXI_STATUS_VIA_PRINTER = "**RESPONSE**";
    public static final String RES_GET_TRANSMIT_POWER = "**RESPONSE**";
    public static final String RES_GET_VERSION = "**RESPONSE**";
    public static final String RES_GREET_PRINTER = "**RESPONSE**";
    public static final String RES_REBOOT = "Reboot!\r\n";
    public static final String RES_SET_CONF_MODE_60_SECONDS = "AOK\r\n";
    public static final String RES_SET_TRANSMIT_POWER = "AOK\r\n";
    public static final String RES_SET_UART_BAUD_RATE = "AOK\r\n";
    public static final String RES_START_COMMAND_MODE = "CMD\r\n";
    /**
     * Same bytes as TURN_OFF_ECHO, so the command itself is the expected reply.
     */
    public static final String RES_TURN_OFF_ECHO = new String(new byte[]{0x04, 0x1a});
    public static final String RES_XOFF = new String(new byte[]{0x13});
    public static final String RES_XON = new String(new byte[]{0x11});
    public static final String REBOOT = "R,1\r";
    public static final String SET_BAUD_RATE_9600 = new String(new byte[]{0x04, 0x07});
    public static final String SET_CONF_MODE_60_SECONDS = "ST,60\r";
    /**
     * Contains a %s placeholder for String.format, so it is a template and not a command as it
     * stands.
     */
    public static final String SET_TRANSMIT_POWER = "SY,%s\r";
    public static final String SET_UART_BAUD_RATE_TO_1200N = "U,1200,N\r";
    public static final String SET_UART_BAUD_RATE_TO_2400N = "U,2400,N\r";
    public static final String START_COMMAND_MODE = "$$$";
    public static final String TURN_OFF_ECHO = new String(new byte[]{0x04, 0x1a});
}
