/*
 * Downloads a VAST document through AdManager's Volley queue, parses it with DOM into a Preroll,
 * and hands the result to a ResponseListener; parse itself always returns null. If the first Ad
 * holds a VASTAdTagURI, it is a wrapper: a child VastParser loads that URL, and its media,
 * duration and tracking lists are merged into this parser's Preroll. Two flags mark this document
 * and the wrapped one as done. Whichever side finishes last passes parseComplete's check and
 * delivers onResponse. Network errors, unparseable XML, a document without an Ad, and errors from
 * the child reach onError instead. The response listener must be set before the download returns,
 * because each callback checks it for null.
 */
package com.belroto.core.adlib.parser;

import android.app.Activity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belroto.core.adlib.AdManager;
import com.belroto.core.adlib.model.Preroll;
import com.belroto.core.adlib.request.AdStringRequest;
import com.squareup.okhttp.OkHttpClient;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VastParser {

    /**
     * Passed only to child parsers created for wrapper ads.
     */
    Activity activity;

    /**
     * Wall-clock milliseconds at the most recent parse call.
     */
    long start;

    /**
     * Created once in the constructor, so calling parse twice on one instance appends into the
     * same lists.
     */
    Preroll preroll;
    /**
     * Only stored by setListener. The Listener interface declares no methods.
     */
    Listener listener2;
    ResponseListener listener;
    OkHttpClient okHttpClient;
    /**
     * firstVastParsed marks this document as fully read. secondVastParsed marks the wrapped
     * document as merged, or is set at once when there is no wrapper.
     */
    boolean firstVastParsed = false;
    boolean secondVastParsed = false;

    /**
     * onResponse receives the merged Preroll. onError carries network failures, parse failures, a
     * missing Ad, or an error from a wrapped document.
     */
    public interface ResponseListener {

        public void onResponse(Preroll preroll);

        public void onError(VolleyError volleyError);
    }

    public interface Listener {
    }

    public VastParser(Activity activity, OkHttpClient okHttpClient) {

        this.okHttpClient = okHttpClient;
        this.preroll = new Preroll(okHttpClient);
        this.activity = activity;
    }

    /**
     * Returns immediately after queueing the download. The Preroll is delivered later through the
     * ResponseListener.
     */
    public Preroll parse(String vastURL) {

        start = Calendar.getInstance().getTimeInMillis();

        AdStringRequest request = new AdStringRequest(Request.Method.GET, vastURL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A body that fails to parse reaches the listener as an error.
                        Document doc = null;
                        // A fresh factory is built for each response, so the entity settings below
                        // apply to this parse only.
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

                        // Do not resolve external entities of the downloaded document
                        try {
                            // If the platform parser rejects a feature, the exception is ignored
                            // and parsing continues with that feature at its default.
                            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (ParserConfigurationException ignored) {
                        }
                        dbf.setExpandEntityReferences(false);

                        try {
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            InputSource is = new InputSource();
                            is.setCharacterStream(new StringReader(response));

                            // Malformed XML throws here. The catch below turns it into onError and
                            // skips all extraction.
                            doc = db.parse(is);
                            doc.getDocumentElement().normalize();
                        } catch (Exception e) {

                            Log.e("Error: ", e.getMessage());
                            if (listener != null) {
                                listener.onError(new VolleyError(e));
                            }
                            return;
                        }

                        boolean vast2exists = false;

                        if (doc != null) {

                            NodeList main = doc.getChildNodes();
                            Element element = (Element) main.item(0);
                            // getElementsByTagName searches all descendants, so the first Ad
                            // anywhere under the root is used, and any later Ads are ignored.
                            main = element.getElementsByTagName("Ad");
                            element = (Element) main.item(0);
                            // A document without an Ad is the server's answer that it has no ad
                            if (element == null) {
                                if (listener != null) {
                                    listener.onError(new VolleyError("VAST without an ad"));
                                }
                                return;
                            }
                            // Only the first Ad is checked for a wrapper URI.
                            NodeList tempMain = element.getElementsByTagName("VASTAdTagURI");
                            Element tempElement = (Element) tempMain.item(0);

                            // Wrapper ad: load the referenced VAST and merge its data into this preroll
                            if (tempElement != null) {
                                vast2exists = true;

                                // The child gets its own Preroll and flags. If its document is
                                // also a wrapper, it recurses the same way.
                                VastParser parser2 = new VastParser(activity, okHttpClient);

                                parser2.setResponseListener(new ResponseListener() {
                                    @Override
                                    public void onResponse(Preroll preroll) {

                                        // Scalar fields are overwritten with the wrapped ad's
                                        // values, while hashtag, skiptime and iFrameResource keep
                                        // what this document set. Lists are appended rather than
                                        // replaced: with one Impression in the wrapper and one in
                                        // the wrapped document, impressions ends up holding two
                                        // URLs.
                                        VastParser.this.preroll.clickThrough = preroll.clickThrough;
                                        VastParser.this.preroll.mediaFile = preroll.mediaFile;
                                        VastParser.this.preroll.isExtended = preroll.isExtended;
                                        VastParser.this.preroll.duration = preroll.duration;
                                        VastParser.this.preroll.miliDuration = preroll.miliDuration;

                                        VastParser.this.preroll.firstQuartiles.addAll(preroll.firstQuartiles);
                                        VastParser.this.preroll.midpoints.addAll(preroll.midpoints);
                                        VastParser.this.preroll.thirdQuartiles.addAll(preroll.thirdQuartiles);
                                        VastParser.this.preroll.completes.addAll(preroll.completes);
                                        VastParser.this.preroll.skips.addAll(preroll.skips);

                                        VastParser.this.preroll.impressions.addAll(preroll.impressions);
                                        VastParser.this.preroll.starts.addAll(preroll.starts);
                                        VastParser.this.preroll.clickTrackings.addAll(preroll.clickTrackings);


                                        // Marks the child as merged. parseComplete delivers only
                                        // if this document's own extraction has also finished.
                                        secondVastParsed = true;
                                        parseComplete();
                                    }

                                    @Override
                                    public void onError(VolleyError volleyError) {

                                        if (listener != null) {
                                            listener.onError(volleyError);
                                        }
                                    }
                                });

                                // Trimming removes the whitespace and line breaks that usually
                                // surround a URL inside the element.
                                parser2.parse(tempElement.getTextContent().trim());

                            } else {

                                // Nothing to wait for, so only this document's own completion is
                                // needed.
                                secondVastParsed = true;
                            }

                            // Only the first Impression in the Ad is read. It is appended, so
                            // wrapped impressions merged later follow it.
                            tempMain = element.getElementsByTagName("Impression");
                            Element tempElement1 = (Element) tempMain.item(0);
                            VastParser.this.preroll.impressions.add(tempElement1.getTextContent().trim());


                            // The extension fields are optional, and each absent element leaves
                            // its field at "". Within the first hashtag element, the text child
                            // becomes hashtag, title becomes hashtag_text and click becomes
                            // hashtag_click.
                            tempMain = element.getElementsByTagName("Extensions");

                            if (tempMain != null) {
                                tempElement = (Element) tempMain.item(0);

                                if (tempElement != null) {

                                    tempMain = tempElement.getElementsByTagName("hashtag");

                                    if (tempMain != null) {
                                        tempElement = (Element) tempMain.item(0);
                                        if (tempElement != null) {
                                            NodeList tempMainTitle = tempElement.getElementsByTagName("title");
                                            Element tempElementTitle = (Element) tempMainTitle.item(0);

                                            NodeList tempMainClick = tempElement.getElementsByTagName("click");
                                            Element tempElementClick = (Element) tempMainClick.item(0);

                                            tempMain = tempElement.getElementsByTagName("text");
                                            tempElement1 = (Element) tempMain.item(0);

                                            if (tempElement1 != null) {
                                                VastParser.this.preroll.hashtag = tempElement1.getTextContent().trim();
                                            }

                                            if (tempElementTitle != null) {
                                                VastParser.this.preroll.hashtag_text = tempElementTitle.getTextContent().trim();
                                            }

                                            if (tempElementClick != null) {
                                                VastParser.this.preroll.hashtag_click = tempElementClick.getTextContent().trim();
                                            }


                                        }
                                    }


                                    // tempElement was reassigned to the hashtag element above, so
                                    // the first Extensions element is looked up again before
                                    // searching for skiptime.
                                    tempMain = element.getElementsByTagName("Extensions");


                                    if (tempMain != null) {
                                        tempElement = (Element) tempMain.item(0);

                                        if (tempElement != null) {

                                            tempMain = tempElement.getElementsByTagName("skiptime");
                                            if (tempMain != null) {
                                                tempElement = (Element) tempMain.item(0);
                                                if (tempElement != null) {
                                                    VastParser.this.preroll.skiptime = tempElement.getTextContent().trim();

                                                }
                                            }
                                        }
                                    }


                                }


                            }


                            // From here on, element is the Creatives node, or the Linear node
                            // inside the inline branch below.
                            main = element.getElementsByTagName("Creatives");


                            element = (Element) main.item(0);

                            main = element.getElementsByTagName("Creative");
                            // The first Creative supplies the linear video data.
                            Element creative0 = (Element) main.item(0);
                            try {
                                main = element.getElementsByTagName("Creative");
                                // The second Creative, if present, is expected to hold
                                // CompanionAds, Companion and IFrameResource. Any missing level
                                // throws, is caught below, and leaves iFrameResource null.
                                Element creative1 = (Element) main.item(1);

                                if (creative1 != null) {

                                    main = creative1.getElementsByTagName("CompanionAds");
                                    Element companion = (Element) main.item(0);
                                    main = companion.getElementsByTagName("Companion");
                                    companion = (Element) main.item(0);
                                    main = companion.getElementsByTagName("IFrameResource");
                                    companion = (Element) main.item(0);

                                    VastParser.this.preroll.iFrameResource = companion.getTextContent().trim();
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            // Inline ads only. For a wrapper, duration, media file, size flag and
                            // click-through come from the child's merge instead.
                            if (!vast2exists) {

                                main = creative0.getElementsByTagName("Linear");
                                element = (Element) main.item(0);

                                tempMain = element.getElementsByTagName("Duration");
                                tempElement = (Element) tempMain.item(0);

                                VastParser.this.preroll.duration = tempElement.getTextContent().trim();

                                // Duration is HH:mm:ss, read as a time on the epoch day in UTC
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date date = null;
                                try {
                                    // "00:00:30" becomes 1970-01-01 00:00:30 UTC, and getTime
                                    // gives 30000. DateFormat.parse ignores text after the
                                    // seconds, so "00:00:30.500" also gives 30000.
                                    date = sdf.parse("1970-01-01 " + VastParser.this.preroll.duration);
                                } catch (ParseException e) {

                                    e.printStackTrace();
                                }

                                // A parse failure leaves miliDuration at its previous value, 0 for
                                // a new Preroll.
                                if (date != null) {
                                    VastParser.this.preroll.miliDuration = date.getTime();
                                }

                                tempMain = element.getElementsByTagName("MediaFiles");
                                tempElement = (Element) tempMain.item(0);

                                // Only the first MediaFile is used. Its text is the video URL, and
                                // its attributes give the frame size.
                                tempMain = tempElement.getElementsByTagName("MediaFile");
                                tempElement = (Element) tempMain.item(0);

                                VastParser.this.preroll.mediaFile = tempElement.getTextContent().trim();

                                // Both attributes must be integer text. Integer.parseInt throws on
                                // an absent attribute (empty string), and that exception is not
                                // caught here.
                                int width = Integer.parseInt(tempElement.getAttribute("width"));
                                int height = Integer.parseInt(tempElement.getAttribute("height"));

                                // A 720x1280 file is marked extended. A 1280x720 or square file
                                // keeps false.
                                if (height > width) {

                                    VastParser.this.preroll.isExtended = true;
                                }

                                try {
                                    // ClickThrough is optional. When absent, the exception is
                                    // caught and clickThrough stays null.
                                    tempMain = element.getElementsByTagName("VideoClicks");
                                    tempElement = (Element) tempMain.item(0);

                                    tempMain = tempElement.getElementsByTagName("ClickThrough");
                                    tempElement = (Element) tempMain.item(0);
                                    VastParser.this.preroll.clickThrough = tempElement.getTextContent().trim();
                                } catch (Exception se) {

                                    se.printStackTrace();
                                }


                            }


                            // For inline ads element is the Linear node here. For a wrapper it is
                            // still Creatives, and the search runs from there. Only the first
                            // ClickTracking is kept.
                            try {
                                tempMain = element.getElementsByTagName("VideoClicks");
                                tempElement = (Element) tempMain.item(0);
                                tempMain = tempElement.getElementsByTagName("ClickTracking");
                                tempElement = (Element) tempMain.item(0);

                                // An absent VideoClicks or ClickTracking throws, is caught, and
                                // leaves clickTrackings unchanged.
                                VastParser.this.preroll.clickTrackings.add(tempElement.getTextContent().trim());
                            } catch (Exception se) {

                                se.printStackTrace();
                            }

                            // For a wrapper, this is the first TrackingEvents found anywhere under
                            // Creatives.
                            tempMain = element.getElementsByTagName("TrackingEvents");
                            Element trackingEvents = (Element) tempMain.item(0);

                            tempMain = trackingEvents.getElementsByTagName("Tracking");

                            // Trackings with any other event name are ignored. Repeated event
                            // names are all kept, in document order.
                            for (int i = 0; i < tempMain.getLength(); i++) {

                                Element ultraTempElement = (Element) tempMain.item(i);
                                String eventName = ultraTempElement.getAttribute("event");

                                switch (eventName) {
                                    case "start":
                                        VastParser.this.preroll.starts.add(ultraTempElement.getTextContent().trim());
                                        break;
                                    case "firstQuartile":
                                        VastParser.this.preroll.firstQuartiles.add(ultraTempElement.getTextContent().trim());
                                        break;
                                    case "midpoint":
                                        VastParser.this.preroll.midpoints.add(ultraTempElement.getTextContent().trim());
                                        break;
                                    case "thirdQuartile":
                                        VastParser.this.preroll.thirdQuartiles.add(ultraTempElement.getTextContent().trim());
                                        break;
                                    case "complete":
                                        VastParser.this.preroll.completes.add(ultraTempElement.getTextContent().trim());
                                        break;
                                    case "skip":
                                        VastParser.this.preroll.skips.add(ultraTempElement.getTextContent().trim());
                                        break;
                                }
                            }
                        }


                        // Reached only if nothing above threw or returned. An exception during
                        // extraction leaves this false, and the listener hears nothing.
                        firstVastParsed = true;
                        parseComplete();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (listener != null) {
                            listener.onError(error);
                        }

                        // Any exception thrown while logging the message is caught and printed, so
                        // it does not leave the callback.
                        try {
                            Log.d("Error.Response", error.getMessage());
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }
        );
        // Volley serves higher-priority requests from its queue first.
        request.setPriority(Request.Priority.HIGH);
        AdManager.addToRequestQueue(request);
        // The result arrives only through the ResponseListener.
        return null;
    }

    /**
     * Called after this document finishes and after the child merges. Only the call that finds
     * both flags true delivers the Preroll.
     */
    public void parseComplete(){

        if(firstVastParsed && secondVastParsed) {

            if(listener != null){
                listener.onResponse(this.preroll);
            }
        }
    }

    public void setListener(Listener listener) {

        listener2 = listener;
    }

    /**
     * Must be set before the response arrives. Otherwise every callback finds it null, and both
     * success and errors are dropped silently.
     */
    public void setResponseListener(ResponseListener listener) {

        this.listener = listener;
    }
}
