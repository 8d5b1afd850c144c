package com.velnenor.email.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.velnenor.email.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The introduction pages as the app ships them: R.xml.promotions read by PromotionXmlParser, bound
 * to the views of R.layout.promotion_template the way PromotionFragment looks them up by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionResourcesTest {

    @Test
    public void shippedPromotionsBindToTheTemplate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Promotion> promotions = new PromotionXmlParser().parsePromotions(context,
                context.getResources().getXml(R.xml.promotions));
        assertEquals(2, promotions.size());
        // Sorted by position, which the pager shows as "step n of m".
        assertEquals(1, promotions.get(0).position);
        assertEquals(2, promotions.get(1).position);

        View template = LayoutInflater.from(context).inflate(R.layout.promotion_template, null);
        List<String> actions = Arrays.asList("next_meeting", "no_next_meeting", "swipe", "no_swipe",
                "thread_mail", "date_mail");
        for (Promotion promotion : promotions) {
            for (Promotion.Illustration illustration : promotion.illustrations) {
                assertTrue(template.findViewById(idOf(context, "id", illustration.id))
                        instanceof ImageView);
                assertNotEquals(0, idOf(context, "drawable", illustration.url));
            }
            assertEquals(2, promotion.operations.size());
            for (Promotion.Operation operation : promotion.operations) {
                assertTrue(template.findViewById(idOf(context, "id", operation.id))
                        instanceof Button);
                assertTrue(operation.action, actions.contains(operation.action));
            }
        }
    }

    private static int idOf(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
