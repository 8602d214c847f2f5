/*
 * Under Robolectric, these tests check two ad library behaviours. One feeds the view AdBanner's
 * fetch callback the same served response twice, then reads the private record inherited from
 * BaseAds by reflection to check the stored request and ad ids. The other checks
 * UrlBuilder.setUrlParam's exact output strings.
 */
package com.lorvalin.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.kk.poem.AppTestCase;
import com.lorvalin.ads.core.AdsRecord;
import com.lorvalin.ads.core.AdsRequests;
import com.lorvalin.ads.core.UrlBuilder;
import com.lorvalin.ads.view.AdBanner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The ad library's own banner view and URL helpers. */
public class AdsLibraryTest extends AppTestCase {

    /**
     * getDeclaredField searches only the given class, not its superclasses, so a field inherited
     * from BaseAds must be looked up with BaseAds.class.
     */
    private static Object field(Object o, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void bannerShowsServedAdsAgainAndRecordsTheAdId() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // a config without ids fails the banner's check; load and destroy then do nothing
        AdBanner unset = new AdBanner(activity, container, new AdConfig());
        unset.load();
        unset.destroy();

        AdConfig config = new AdConfig();
        // The chained assignment sets all three own-source fields to "own".
        config.own.appId = config.own.posId = config.own.channel = "own";
        config.tencent.appId = config.tencent.posId = "tx";
        AdBanner banner = new AdBanner(activity, container, config);
        AdsRequests.AdsCallback fetched = (AdsRequests.AdsCallback) field(banner, AdBanner.class, "fetchListener");
        AdsRequests.AdsResponse response = new AdsRequests.AdsResponse();
        response.reqId = "req-1";
        AdItem ad = new AdItem();
        ad.id = 42;
        ad.imageUrl = "https://ads.example/a.png";
        response.ads = Collections.singletonList(ad);
        // The same response is delivered twice; the test fails if the second delivery throws.
        fetched.onResult(200, response);
        fetched.onResult(200, response);
        AdsRecord record = (AdsRecord) field(banner, com.lorvalin.ads.view.BaseAds.class, "record");
        assertEquals("req-1", field(record, AdsRecord.class, "reqId"));
        assertEquals(42, field(record, AdsRecord.class, "adsId"));
    }

    @Test
    public void urlParamIsReplacedWhereverItStands() {
        // The replaced parameter ends up last: "random=4&x=1" becomes "x=1&random=5", so position
        // in the query is not kept.
        assertEquals("/a?x=1&random=5", UrlBuilder.setUrlParam("/a?random=4&x=1", "random", "5"));
        assertEquals("/a?random=5", UrlBuilder.setUrlParam("/a?random=4", "random", "5"));
        assertEquals("/a?x=1&random=5", UrlBuilder.setUrlParam("/a?x=1&random=4", "random", "5"));
    }
}
