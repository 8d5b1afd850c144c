/*
 * Reads promotion cards from an xml pull parser into a list sorted by position. Parser events
 * drive shared fields: a start tag creates the current promotion, illustration or operation, and a
 * text event stores the latest text. The matching end tag then copies that text into a field or
 * adds the finished object to its list. Only promotions whose visible attribute is true are
 * returned.
 */
package com.velnenor.email.promotion;

import android.content.Context;

import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PromotionXmlParser {
    /**
     * These fields carry state from a start tag to its end tag across loop passes, and they
     * persist between calls to parsePromotions.
     */
    private Promotion.Illustration currentIllustration;
    private Promotion.Operation currentOperation;
    private Promotion currentPromotion;
    private List<Promotion.Illustration> illustrations;
    private List<Promotion.Operation> operations;

    public List<Promotion> parsePromotions(Context context, XmlPullParser parser) throws IOException {
        List<Promotion> promotions = new ArrayList<>();

        try {
            int eventType;
            // The first next() moves past START_DOCUMENT, so the loop starts at the first real
            // event.
            eventType = parser.next();

            // Holds the most recent text event, which each end tag reads. For <title>Hi</title>,
            // text becomes Hi just before the title end tag assigns it.
            String text = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                // getName is null for text events, but the tag switches run only for START_TAG and
                // END_TAG, where a name is present.
                String tagName = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        switch (tagName) {
                            case "promotion":
                                currentPromotion = new Promotion();
                                String position = parser.getAttributeValue(null, "position");
                                currentPromotion.id = parser.getAttributeValue(null, "id");
                                // position must parse as an integer; a missing or non-numeric
                                // value throws NumberFormatException, which nothing here catches.
                                // Boolean.valueOf treats anything other than true, ignoring case,
                                // as false, including a missing attribute.
                                currentPromotion.position = Integer.valueOf(position);
                                String visible = parser.getAttributeValue(null, "visible");
                                currentPromotion.visible = Boolean.valueOf(visible);
                                break;

                            case "illustrations":
                                illustrations = new ArrayList<>();
                                break;

                            case "illustration":
                                currentIllustration = new Promotion.Illustration();
                                currentIllustration.id = parser.getAttributeValue(null, "id");
                                break;

                            case "operations":
                                operations = new ArrayList<>();
                                break;

                            case "operation":
                                currentOperation = new Promotion.Operation();
                                currentOperation.id = parser.getAttributeValue(null, "id");
                                break;

                        }

                        break;

                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        switch (tagName) {
                            case "promotion":
                                // Hidden cards are parsed in full but dropped here.
                                if (currentPromotion.visible) {
                                    promotions.add(currentPromotion);
                                }
                                break;

                            case "title":
                                currentPromotion.title = text;
                                break;

                            case "body":
                                currentPromotion.body = text;
                                break;

                            case "question":
                                currentPromotion.question = text;
                                break;

                            case "illustration":
                                currentIllustration.url = text;
                                illustrations.add(currentIllustration);
                                break;

                            case "illustrations":
                                // A card keeps its default empty lists unless an illustrations or
                                // operations end tag replaces them.
                                currentPromotion.illustrations = illustrations;
                                break;

                            case "name":
                                currentOperation.name = text;
                                break;

                            case "action":
                                currentOperation.action = text;
                                break;

                            case "operation":
                                operations.add(currentOperation);
                                break;

                            case "operations":
                                currentPromotion.operations = operations;
                                break;
                        }

                        break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Elog.error(PromotionXmlParser.class, this + e.getMessage());
        }

        // Uses Promotion.compareTo, so lower position values come first.
        Collections.sort(promotions);

        return promotions;
    }
}
