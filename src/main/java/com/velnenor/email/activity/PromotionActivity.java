package com.velnenor.email.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velnenor.email.R;
import com.velnenor.email.idd.IddReporter;
import com.velnenor.email.idd.events.IddEvents;
import com.velnenor.email.promotion.Promotion;
import com.velnenor.email.promotion.PromotionViewPager;
import com.velnenor.email.promotion.PromotionXmlParser;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.util.List;

/**
 * Presents the promotion steps read from the promotions XML resource as pages in a pager and
 * finishes once the flow moves past its last step. The pager adapter parses the XML when it is
 * constructed and gives each page fragment the whole list plus its own index. Fragments report
 * progress through onStepChanged(), which either moves the pager or closes the activity. Opening
 * the activity also reports a start event asynchronously.
 */
public class PromotionActivity extends ThemedAppCompatActivity
        implements PromotionFragment.Callback {

    private PromotionViewPager promotionPager;

    /**
     * Start PromotionActivity.
     * @param context Caller Context
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context, PromotionActivity.class);
        context.startActivity(intent);
    }

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.ACCENT_BACKGROUND_NO_ACTION_BAR;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion_activity);

        PromotionsPagerAdapter pagerAdapter = new PromotionsPagerAdapter(getSupportFragmentManager());
        promotionPager = (PromotionViewPager) findViewById(R.id.promotion_view_pager);
        promotionPager.setAdapter(pagerAdapter);

        IddReporter.getInstance().reportAsync(IddEvents.TIPS_AND_TRICKS_STARTED);
    }

    @Override
    public void onStepChanged(int position, int max) {
        // Positions count from zero, so the page at the last index reports a position equal to
        // max; with three promotions the page at index 2 reports (3, 3) and the activity finishes.
        promotionPager.setCurrentItem(position);
        if (max == position) {
            finish();
        }
    }

    /**
     * Pager adapter holding one PromotionFragment per promotion step.
     */
    private class PromotionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Stays null when parsing throws an IOException, which getCount() turns into an empty
         * pager instead of a crash.
         */
        private List<Promotion> promotions;

        /**
         * Get Promotion from promotions.xml.
         *
         * @param fm fragmentManager
         */
        public PromotionsPagerAdapter(FragmentManager fm) {
            super(fm);
            PromotionXmlParser parser = new PromotionXmlParser();
            XmlResourceParser promotionsXml = getResources().getXml(R.xml.promotions);
            try {
                this.promotions = parser.parsePromotions(getBaseContext(), promotionsXml);
            } catch (IOException e) {
                Elog.errorWithThrowable(PromotionActivity.class, e.getMessage(), e);
            }
        }

        /**
         * Return a new PromotionFragment for this position.
         *
         * @param position step position.
         * @return PromotionFragment
         */
        @Override
        public Fragment getItem(int position) {
            // Each page receives the full list and its own index, so the fragment can pick its
            // promotion and also know the total step count.
            return PromotionFragment.newInstance(position, promotions);
        }

        @Override
        public int getCount() {
            return promotions != null ? promotions.size() : 0;
        }

    }
}
