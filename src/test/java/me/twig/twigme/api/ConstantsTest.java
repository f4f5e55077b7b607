/*
 * Checks that `Constants` and `ConfigHelper` read the URLs and flags from the config shipped with
 * the app, and that `TwigMeChecker` recognises tags and tag URLs on the configured host.
 */
package me.twig.twigme.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.twig.twigme.helpers.ConfigHelper;
import me.twig.twigme.util.TwigMeChecker;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void urlsAndFlagsComeFromTheShippedConfig() {
        assertEquals("http://localhost:8765/v17/zvice/basecard", Constants.BASECARD_URL);
        // Built from the host plus a fixed path and business tag.
        assertEquals(Constants.URL_HOST + "/v17/zvice/detailscard/BZNESSTAG2345", Constants.BUSINESS_DETAILCARD_URL);
        assertTrue(Constants.SHOW_QR_ON_MENU);
        assertFalse(ConfigHelper.getConfigValueBoolean(ConfigHelper.BLOCK_GOOGLE_LOGIN));
        assertEquals(5, Constants.PROJECT_TO_BE_CACHED);
    }

    @Test
    public void tagUrlsOfTheConfiguredHostAreTags() {
        // As these calls show, the second argument is true for a full URL on the host and false
        // for a bare tag.
        assertTrue(TwigMeChecker.isTwigMeTag(Constants.URL_HOST + "/BZNESSTAG2345", true));
        assertEquals("BZNESSTAG2345", TwigMeChecker.getTwigMeTagFromTwigMeUrl(Constants.URL_HOST + "/BZNESSTAG2345"));
        // I and O are not in the tag alphabet
        assertFalse(TwigMeChecker.isTwigMeTag(Constants.URL_HOST + "/BZNESSTAG234I", true));
        assertFalse(TwigMeChecker.isTwigMeTag("BZNESSTAG234O", false));
        assertTrue(TwigMeChecker.isTwigMeTag("BZNESSTAG2345", false));
    }
}
