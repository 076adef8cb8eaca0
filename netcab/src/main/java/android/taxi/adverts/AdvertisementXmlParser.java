package android.taxi.adverts;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads an advert list, "advertlist/advert/file" with an optional "impressionLink" per advert,
 * the form of the server's AndroidTaxiAdverts.xml and of the stored local list. A file with a
 * video extension (".mp4", ".avi") is a video, anything else an image.
 */
public class AdvertisementXmlParser {

    public ArrayList<Advert> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        ArrayList<Advert> entries = new ArrayList<>();
        String file = null;
        String impressionLink = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if ("advert".equals(parser.getName())) {
                    file = null;
                    impressionLink = null;
                } else if ("file".equals(parser.getName())) {
                    file = parser.nextText().trim();
                } else if ("impressionLink".equals(parser.getName())) {
                    impressionLink = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && "advert".equals(parser.getName()) && file != null && !file.isEmpty()) {
                int type = file.contains(".mp4") || file.contains(".avi") ? Advert.MEDIA_VIDEO : Advert.MEDIA_IMAGE;
                Advert advert = new Advert(file, type);
                if (impressionLink != null) {
                    advert.setImpressionLink(impressionLink);
                }
                entries.add(advert);
            }
            event = parser.next();
        }
        return entries;
    }
}
