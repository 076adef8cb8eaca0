/*
 * Turns a JSON array of ad objects into Advert entries, each with a path under adverts/, a media
 * type and an impression link.
 */
package android.taxi.adverts;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementJSONParser {


    public ArrayList<Advert> parse(JSONArray json) throws JSONException, IOException {

        return readFeed(json);

    }

    private ArrayList<Advert> readFeed(JSONArray parser) throws JSONException, IOException {
        ArrayList<Advert> entries = new ArrayList<>();

        for(int i = 0; i < parser.length(); i++)
        {
            JSONObject adSettings = parser.getJSONObject(i).getJSONObject("adSettings");
            int advertType = 0;
            if (adSettings.get("creative").toString().contains(".mp4") || adSettings.get("creative").toString().contains(".avi")) {
                advertType = Advert.MEDIA_VIDEO;
            }
            // A creative ending in /dir/b.mp4 becomes "adverts/b.mp4" with type video; a missing
            // adSettings, creative or logImpression key throws to the caller.
            Advert tempAdvert = new Advert("adverts/" + adSettings.getString("creative").substring(adSettings.getString("creative").lastIndexOf("/")+1), advertType);
            tempAdvert.setImpressionLink(parser.getJSONObject(i).getString("logImpression"));

            entries.add(tempAdvert);
        }

        return entries;
    }

}
