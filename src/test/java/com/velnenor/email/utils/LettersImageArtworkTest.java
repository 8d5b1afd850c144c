package com.velnenor.email.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.email.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Letter badges come out at badge size and are kept per name. The test run has no GL, so the
 * artwork leaves each badge as created, the fallback GenerativeArtWork gives.
 */
@RunWith(RobolectricTestRunner.class)
public class LettersImageArtworkTest {

    @Test
    public void badgeIsMadeOncePerName() {
        Context context = RuntimeEnvironment.getApplication();
        int size = context.getResources()
                .getDimensionPixelSize(R.dimen.message_view_header_badge_size);
        LettersImageUtil util = LettersImageUtil.getInstance(context);

        Bitmap anna = util.getLetterBitmap("Anna Berg", "anna@example.com");
        assertEquals(size, anna.getWidth());
        assertEquals(size, anna.getHeight());
        assertSame(anna, util.getLetterBitmap("Anna Berg", "other@example.com"));
        // a one-letter name gives way to the address, which is then the key
        Bitmap byAddress = util.getLetterBitmap("A", "bo@example.com");
        assertSame(byAddress, util.getLetterBitmap(null, "bo@example.com"));
        assertNotSame(anna, byAddress);
        // a CJK name (one letter and a stock image) and a Thai one (stock images only)
        assertEquals(size, util.getLetterBitmap("สมชาย ใจดี", null).getWidth());
        assertEquals(size, util.getLetterBitmap("山田太郎", null).getWidth());
    }
}
