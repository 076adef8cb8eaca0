package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * CommandSequence to fetch stored printout.
 */
class StoredPrintout extends CommandSequence {
    static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {
        {
            this.put(Commands.GET_STORED_PRINTOUT, "**RESPONSE**");
        }
    };

    static String mockStream =
        "     TAKSI RACUN ST.      6\n\n" +
        "\u0004008:36 - 08:37       30.04.19\n\n" +
        "STEVILKA VOZNIKA       1\n" +
        "STEVILKA VOZILA        1\n\n" +
        "PREVOZENO km             0,4\n\n\n" +
        "OD: ......................\n\n\n" +
        "DO: ......................\n\n" +
        "TARIFA       1\n\n" +
        "STARTNINA          "+'\uFFFD'+ "    5,00\n\n" +
        "T.   KM     "+'\uFFFD'+"/KM\n" +
        "1    0,351  2,10   "+'\uFFFD'+"    0,74\n" +
        "T. min:sec  "+'\uFFFD'+"/MIN\n" +
        "1    0:02   0,50   "+'\uFFFD'+"    0,02\n" +
        "2    0:02   0,50   "+'\uFFFD'+"    0,02\n" +
        "3    0:03   0,50   "+'\uFFFD'+"    0,02\n" +
        "----------------------------\n" +
        "CENA VOZNJE        "+'\uFFFD'+"    5,80\n" +
        "----------------------------\n\n" +
        " NETO            "+'\uFFFD'+"    4,79\n" +
        "  21,0 % ddv     "+'\uFFFD'+"    1,01\n\n\n" +
        "\u00041\n\n\n\n\n\n";

    @Override
    String execute(final InputStream in, final OutputStream out, final boolean onlyOne)
    throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        return stripEcho(this.processQueue(sQueue, in, out), Commands.GET_STORED_PRINTOUT);
    }
}
