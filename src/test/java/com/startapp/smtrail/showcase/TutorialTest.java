/*
 * Walks the tutorial from the settings screen, Page_0 through Page_7 and back again. It checks
 * that each forward or back button opens the expected page and finishes the one left, that the
 * last page links to the web and to email, and that skip and end only close the page. turn
 * performs each step through SettingsTest.open, and click returns the intent a button started, or
 * null when it started none.
 */
package com.startapp.smtrail.showcase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.startapp.smtrail.Host;
import com.startapp.smtrail.R;
import com.startapp.smtrail.activity.SettingsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

import static com.startapp.smtrail.activity.SettingsTest.click;
import static com.startapp.smtrail.activity.SettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /** Leaves the page by the button and checks the page it opens; only one page stays open. */
    private static Activity turn(Activity page, int button, int to) throws Exception {
        Activity next = open(page, button);
        assertEquals("Page_" + to, next.getClass().getSimpleName());
        assertTrue(page.isFinishing());
        return next;
    }

    @Test
    public void theWalkthroughGoesForwardAndBackLinksToTheWebAndEmailAndIsSkipped() throws Exception {
        Host.signIn("walker@example.org", "secret", ApiServer.tokenFor("walker@example.org", "secret"));
        Host.bindNavigationService();
        // The tutorial entry on the settings screen opens Page_0.
        Activity page = open(SettingsTest.settings(), R.id.tutorial);
        assertEquals(Page_0.class, page.getClass());

        // init_showcase leaves Page_0, and next_showcase then advances from Page_1 up to Page_7.
        page = turn(page, R.id.init_showcase, 1);
        for (int n = 2; n <= 7; n++) {
            page = turn(page, R.id.next_showcase, n);
        }

        Intent web = click(page, R.id.btn_link_web_admin);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(page.getString(R.string.showcase_7_1_link_web_admin_url)), web.getData());
        // Email goes through a chooser, so both its title and the wrapped SENDTO intent, with its
        // mailto address, are checked.
        Intent chooser = click(page, R.id.btn_link_email);
        assertEquals(page.getString(R.string.showcase_7_3_link_email_choose), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(page.getString(R.string.showcase_7_3_link_email_address), email.getData().getSchemeSpecificPart());

        // back_showcase returns from Page_7 down to Page_0, one page at a time.
        for (int n = 6; n >= 0; n--) {
            page = turn(page, R.id.back_showcase, n);
        }
        // Skip starts nothing and only finishes Page_0.
        assertNull(click(page, R.id.skip_showcase));
        assertTrue(page.isFinishing());
    }

    @Test
    public void endClosesTheLastPage() {
        // Page_7 is built on its own here, without walking through the earlier pages.
        Activity last = Robolectric.buildActivity(Page_7.class).setup().get();
        assertNull(click(last, R.id.end_showcase));
        assertTrue(last.isFinishing());
    }
}
