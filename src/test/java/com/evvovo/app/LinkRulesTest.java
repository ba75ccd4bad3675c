/*
 * Tests the two static link checks in MainActivity. isSiteUrl accepts only HTTPS URLs on the site
 * host or its subdomains, ignoring case. getLaunchUrl takes the data of an incoming intent and
 * returns it only when it passes that check, has no user info and uses no port other than 443.
 */
package com.evvovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link checks that decide what counts as the site and which outside links the app opens. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
    private static String launchUrl(String url) {
        return MainActivity.getLaunchUrl(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Test
    public void siteUrlIsHttpsOnTheSiteOrASubdomain() {
        assertTrue(MainActivity.isSiteUrl("https://appsite.example/"));
        assertTrue(MainActivity.isSiteUrl("HTTPS://Shop.AppSite.Example/x"));
        assertFalse(MainActivity.isSiteUrl("http://appsite.example/"));
        assertFalse(MainActivity.isSiteUrl("https://other.example/"));
        // These lookalike hosts contain the site name only as part of a longer label or as a
        // leading part of another host, and both are refused. So the match is on whole host
        // labels, not plain text.
        assertFalse(MainActivity.isSiteUrl("https://evilappsite.example/"));
        assertFalse(MainActivity.isSiteUrl("https://appsite.example.other.example/"));
        assertFalse(MainActivity.isSiteUrl("/relative/path"));
    }

    @Test
    public void launchUrlRefusesUserInfoOtherPortsAndMissingData() {
        // An explicit 443 passes, and the URL comes back exactly as given, port included.
        assertEquals("https://appsite.example:443/a", launchUrl("https://appsite.example:443/a"));
        assertEquals("https://m.appsite.example/a", launchUrl("https://m.appsite.example/a"));
        assertNull(launchUrl("https://appsite.example:8443/a"));
        assertNull(launchUrl("https://user@appsite.example/a"));
        assertNull(launchUrl("http://appsite.example/a"));
        assertNull(launchUrl("https://other.example/a"));
        // An intent with no data and a null intent both give null instead of throwing.
        assertNull(MainActivity.getLaunchUrl(new Intent(Intent.ACTION_MAIN)));
        assertNull(MainActivity.getLaunchUrl(null));
    }
}
