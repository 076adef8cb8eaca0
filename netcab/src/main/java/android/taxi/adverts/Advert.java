/*
 * A single advert entry: the media file's relative path, whether it is an image (0) or a video
 * (1), and an optional impression URL.
 */
package android.taxi.adverts;

public class Advert {
    public String File;
    public int type;
    public static int MEDIA_VIDEO = 1;
    public static int MEDIA_IMAGE = 0;
    public String impressionLink;

    public Advert(String file, int advertType) {
        File = file;
        type = advertType;
        impressionLink = null;
    }

    public void setImpressionLink(String link) { //only used with adverts retrieved from IProm server
        impressionLink = link;
    }
}
