/*
 * Robolectric tests that drive AdManager against a stub server which answers its requests from
 * stored data and records each request as a hit. The listener set in setUp writes answer and the
 * answers, errors and failures counters. await polls those fields while idling the main looper, so
 * that callbacks posted there can run. Tests change the stub's data maps in place to reshape later
 * answers, then assert on the parsed ad objects, on the listener counts and on which tracker or
 * pageview hits the server saw.
 */
package com.belroto.core.adlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import com.belroto.core.adlib.model.Banner320x100;
import com.belroto.core.adlib.model.Banner320x50;
import com.belroto.core.adlib.model.Companion;
import com.belroto.core.adlib.model.ContentBranding;
import com.belroto.core.adlib.model.GoogleBanner320x100;
import com.belroto.core.adlib.model.GoogleBanner320x50;
import com.belroto.core.adlib.model.Masthead;
import com.belroto.core.adlib.model.Postroll;
import com.belroto.core.adlib.model.Preroll;
import com.belroto.core.dblib.PrefsManager;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Prefix of the tracker hits in the stub data; adding an ad name and event gives each hit its
     * own key for server.hits.
     */
    static final String TRACK = "http://ng.virgul.com/track?ad=";

    Server server;
    Activity activity;
    AdManager adManager;
    /**
     * These fields are written by listener callbacks and polled by await; volatile keeps the
     * polling loop seeing the latest values.
     */
    volatile ArrayList<Object> answer;
    volatile int answers;
    volatile int errors;
    volatile int failures;

    @Before
    public void setUp() throws Exception {
        server = Server.start(0);
        server.useAsProxy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This device id is what the device-id hit is checked for later, and the saved user id
        // reappears as the userId query value in the hits.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "cihaz1");
        PrefsManager prefs = new PrefsManager(activity);
        prefs.save("VIRGUL_ID", "u1");
        // the zone ids of MainActivity.onCreate
        HashMap<String, String> zoneIds = new HashMap<>();
        // Pairs of zone name and zone id, read two at a time, so the array must have an even
        // length. The ids are the keys the tests below remove or replace in the stub's answer.
        String[] zones = {"Banner320x50", "52282", "Banner320x100", "52350", "GoogleBanner320x50", "52376",
                "GoogleBanner320x100", "52387", "ContentBranding", "52374", "Companion", "52340", "Masthead", "52342",
                "Postroll", "52347", "Preroll", "52285"};
        for (int i = 0; i < zones.length; i += 2) {
            zoneIds.put(zones[i], zones[i + 1]);
        }
        adManager = new AdManager("", "", activity, new OkHttpClient(), activity, prefs, zoneIds);
        adManager.setRequestListener(new AdManager.Listener() {
            public void onResponse(ArrayList<Object> objs) {
                answer = objs;
                answers++;
            }

            public void onError() {
                errors++;
            }

            public void adDataLoad(long total) {
            }

            public void onFailure() {
                failures++;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 10 s, failing with "timed out". Each round idles the main looper so posted
     * listener calls run, then sleeps 20 ms so background requests can progress.
     */
    void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    <T> T find(Class<T> type) {
        // The volatile field is read once into a local, so a new answer cannot swap the list
        // mid-scan. The method returns the first instance of the type, or null when there is none
        // or no answer yet.
        ArrayList<Object> objects = answer;
        for (int i = 0; objects != null && i < objects.size(); i++) {
            if (type.isInstance(objects.get(i))) return type.cast(objects.get(i));
        }
        return null;
    }

    void checkVideoPage() throws Exception {
        // answer is reset first so that await cannot pass on an earlier answer that already held
        // both a preroll and a postroll.
        answer = null;
        adManager.checkVAST("7", "muzik", "video_izlenme", "bilgi", 5, "1001");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return find(Preroll.class) != null && find(Postroll.class) != null;
            }
        });
    }

    /** Asks for the video page's ads, waits until answered, then leaves time for a second answer. */
    void checkVideoPageAndWait(Callable<Boolean> answered) throws Exception {
        answer = null;
        adManager.checkVAST("7", "muzik", "video_izlenme", "bilgi", 5, "1001");
        await(answered);
        // The extra sleep and idle give any second listener call time to arrive, so the answers
        // counts checked by the callers would catch a duplicate.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkVastHandsEveryZoneFilledFromTheAnswer() throws Exception {
        // A home-page request with a null fourth argument; any answer ends the wait, because the
        // banner and masthead zones need no VAST fetch.
        adManager.checkVAST("", "anasayfa", "anasayfa", null, 1, "1001");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return answer != null;
            }
        });
        assertEquals("http://static.example/ads/banner320x50.png", find(Banner320x50.class).url);
        assertEquals("http://static.example/ads/banner320x100.png", find(Banner320x100.class).url);
        assertEquals("http://ng.virgul.com/view?z=52376", find(GoogleBanner320x50.class).imp_url);
        assertEquals("stand-in/320x100", find(GoogleBanner320x100.class).ad_id);
        assertEquals("@kanal", find(Masthead.class).account);
        // The pageview hit must end with the saved user id and the page id passed as the last
        // argument.
        assertTrue(server.hits("http://ng.virgul.com/pageview").get(0).endsWith("&userId=u1&pi=1001"));

        checkVideoPage();
        assertEquals("3", find(ContentBranding.class).close);
        assertEquals("twitter #kampanya @kanal", find(Companion.class).companion);
        Postroll inline = find(Postroll.class);
        assertEquals("http://static.example/ads/kampanya.mp4", inline.mediaFile);
        assertEquals(15000, inline.miliDuration);
        assertEquals(Arrays.asList(TRACK + "inline&e=impression"), inline.impressions);
        // the wrapper keeps its own trackers and hashtag and takes the inline ad's media and trackers
        Preroll wrapped = find(Preroll.class);
        assertEquals("http://static.example/ads/kampanya.mp4", wrapped.mediaFile);
        assertEquals("http://shop.example/kampanya", wrapped.clickThrough);
        assertEquals(15000, wrapped.miliDuration);
        assertEquals("#kampanya", wrapped.hashtag);
        assertEquals("http://static.example/ads/companion.html", wrapped.iFrameResource);
        // The order matters: the wrapper's own complete tracker comes before the inline ad's.
        assertEquals(Arrays.asList(TRACK + "wrapper&e=complete", TRACK + "inline&e=complete"), wrapped.completes);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void answersWithoutTheAppsZonesOrWithoutAPrerollReachTheListenerOnce() throws Exception {
        Callable<Boolean> answered = new Callable<Boolean>() {
            public Boolean call() {
                return answer != null;
            }
        };
        // The search page holds none of the app's zones, so the listener still gets called, with
        // an empty list.
        adManager.checkVAST("", "arama", "arama", null, 1, "");
        await(answered);
        assertTrue(answer.isEmpty());

        // the video page's answer with no VAST in its preroll zone and no postroll zone
        Map<String, Object> zones = (Map<String, Object>) ((Map<?, ?>) server.data("ads/pageview.json")).get("video_izlenme");
        zones.put("52285", Collections.singletonMap("vasts", Collections.emptyList()));
        Object postroll = zones.remove("52347");
        checkVideoPageAndWait(answered);
        // Two answers means one for the search page and exactly one for the video page, even
        // though its preroll zone is empty.
        assertEquals(2, answers);
        assertEquals("3", find(ContentBranding.class).close);
        assertNull(find(Preroll.class));

        // a postroll and no preroll zone: answered once, with the postroll
        zones.remove("52285");
        zones.put("52347", postroll);
        checkVideoPageAndWait(answered);
        // A third answer, and no fourth, for the page with only a postroll.
        assertEquals(3, answers);
        assertEquals("http://static.example/ads/kampanya.mp4", find(Postroll.class).mediaFile);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void answersAndVastsThatCannotBeReadReachTheListenerAsFailuresOrErrors() throws Exception {
        // an error page instead of the zones, then a banner zone without its address
        adManager.okHttpClient.interceptors().add(new Interceptor() {
            public Response intercept(Chain chain) throws IOException {
                return failures > 0 ? chain.proceed(chain.request()) : new Response.Builder().request(chain.request())
                        .protocol(Protocol.HTTP_1_1).code(500).body(ResponseBody.create(null, "<html>Hata</html>")).build();
            }
        });
        Map<String, Object> pageview = (Map<String, Object>) server.data("ads/pageview.json");
        // Pass 1 fails on the error page. The banner zone is then emptied, so pass 2 fails on a
        // zone with no address. Each pass waits for its own failure count.
        for (int i = 1; i <= 2; i++) {
            adManager.checkVAST("", "anasayfa", "anasayfa", null, 1, "1001");
            final int failed = i;
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return failures == failed;
                }
            });
            ((Map<String, Object>) pageview.get("anasayfa")).put("52282", Collections.emptyMap());
        }

        // a preroll whose VAST is not XML, then a VAST without an ad
        Map<String, Object> zones = (Map<String, Object>) pageview.get("video_izlenme");
        // The postroll zone is removed so that only the preroll's VAST decides the outcome.
        zones.remove("52347");
        // The first address answers with a body that is not XML, and the second with a VAST
        // holding no ad. Each must raise errors above its own starting count.
        for (final String vast : new String[] {"http://ng.virgul.com/app", "http://ng.virgul.com/vast/empty.xml"}) {
            zones.put("52285", Collections.singletonMap("vasts", Collections.singletonList(Collections.singletonMap("vast", vast))));
            final int before = errors;
            adManager.checkVAST("7", "muzik", "video_izlenme", "bilgi", 5, "1001");
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return errors > before;
                }
            });
        }
        // None of these bad answers may reach onResponse.
        assertEquals(0, answers);
    }

    @Test
    public void initialInformationRequestsSendsFourDeviceHits() {
        adManager.initialInformationRequests();
        // Four hits are expected, in this order: OS version, app name and version, device id and
        // device info. The last three carry the saved user id.
        List<String> hits = server.hits("http://ng.virgul.com/app?t=android&b=");
        assertEquals(4, hits.size());
        assertTrue(hits.get(0).contains("b=aOsVer:"));
        assertTrue(hits.get(1).endsWith("b=aAppNameVer:belroto_1.0&userId=u1"));
        assertTrue(hits.get(2).endsWith("b=aDeviceId:cihaz1&userId=u1"));
        assertTrue(hits.get(3).contains("b=aDeviceInfo:"));
    }

    @Test
    public void prerollSendsItsImpressionOnceAndEveryTracker() throws Exception {
        checkVideoPage();
        Preroll preroll = find(Preroll.class);
        // sendImpression is called twice to check that the impression is sent only once.
        preroll.sendImpression();
        preroll.sendImpression();
        preroll.sendFirstQuartile();
        preroll.sendMidpoint();
        preroll.sendThirdQuartile();
        preroll.sendComplete();
        preroll.sendClickTrackings();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Ten hits are expected: the wrapper and the inline ad each send impression,
                // firstQuartile, complete and click (8), plus the inline midpoint and
                // thirdQuartile. The later sleep lets any extra hits show up in the counts.
                return server.hits(TRACK).size() >= 10;
            }
        });
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        for (String ad : new String[] {"wrapper", "inline"}) {
            for (String event : new String[] {"impression", "firstQuartile", "complete", "click"}) {
                assertEquals(ad + " " + event, 1, server.hits(TRACK + ad + "&e=" + event).size());
            }
        }
        assertEquals(1, server.hits(TRACK + "inline&e=midpoint").size());
        assertEquals(1, server.hits(TRACK + "inline&e=thirdQuartile").size());
    }

    @Test
    public void handleCompanionOpensTheInstalledAppOrAnInstagramProfile() {
        // An "app:" companion has to launch the named package's launcher activity.
        Companion companion = new Companion();
        companion.companion = "app:com.example.game";
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.game";
        launcher.activityInfo.name = "com.example.game.Main";
        // This registers a launcher activity for the package, so that resolving the launch intent
        // finds it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), launcher);
        adManager.handleCompanion(companion);
        assertEquals("com.example.game.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An "instagram:" companion has to open the profile address as an intent limited to the
        // Instagram app package.
        companion.companion = "instagram:kanal";
        adManager.handleCompanion(companion);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://instagram.com/_u/kanal", profile.getDataString());
        assertEquals("com.instagram.android", profile.getPackage());
    }
}
