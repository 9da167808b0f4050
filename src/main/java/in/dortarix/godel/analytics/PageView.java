package in.dortarix.godel.analytics;

import java.util.Date;

/** One page record; pageId numbers the pages of the process, the latest started one last. */
public class PageView {

    public static int pageId = 0;

    public Date date = new Date();
    public String url;
    public String title;
    public String latency;
    public int statusCode;
    public long pageLoadStart;
    public long pageLoadEnd;

    public static void startNewPage() {
        pageId++;
    }
}
