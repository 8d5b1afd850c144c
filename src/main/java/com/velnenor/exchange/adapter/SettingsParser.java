/*
 * Reads a Settings response after checking that it opens with tag 1157. The top-level loop takes
 * the overall 1158 status and hands each 1161 or 1172 block to parseBlock, which folds that
 * block's status into one result and passes a nested 1159 element to parseOofGet. parseOofGet
 * fills a fresh OofSettings, calling parseOofMessage for each 1165 message, and publishes it only
 * at the end, so getOofSettings stays null unless a 1159 element was read.
 */
package com.velnenor.exchange.adapter;

import com.velnenor.emailcommon.provider.OofSettings;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses a Settings response: the overall status, the out-of-office settings the server sent
 * (Oof Get) and the status of each block that was set.
 */
public class SettingsParser extends Parser {
    /**
     * Null until a 1159 element has been read to its end; a second such element replaces the
     * first.
     */
    private OofSettings mOofSettings;

    public SettingsParser(InputStream in) throws IOException {
        super(in);
    }

    /** The out-of-office settings of an Oof Get, or null. */
    public OofSettings getOofSettings() {
        return mOofSettings;
    }

    /**
     * @return true when the request and every block in it succeeded (status 1).
     */
    @Override
    public boolean parse() throws IOException {
        // Any other first tag ends parsing with an exception before any state is set.
        if (nextTag(START_DOCUMENT) != 1157) {
            throw new EasParserException();
        }
        // ok starts false, so a response without a 1158 status counts as failed; blocksOk starts
        // true, so a response with no blocks does not fail because of them.
        boolean ok = false;
        boolean blocksOk = true;
        while (nextTag(START_DOCUMENT) != DONE) {
            if (tag == 1158) {
                ok = getValueInt() == 1;
            } else if (tag == 1161 || tag == 1172) {
                // With &=, a later good block cannot undo a failed one: blocks with statuses 1, 2,
                // 1 leave blocksOk false.
                blocksOk &= parseBlock(tag);
            } else {
                skipTag();
            }
        }
        return ok && blocksOk;
    }

    private boolean parseBlock(int blockTag) throws IOException {
        boolean ok = true;
        while (nextTag(blockTag) != END) {
            if (tag == 1158) {
                // Only the last status inside a block counts, and a block with no status counts as
                // successful.
                ok = getValueInt() == 1;
            } else if (tag == 1159) {
                parseOofGet();
            } else {
                skipTag();
            }
        }
        return ok;
    }

    private void parseOofGet() throws IOException {
        OofSettings settings = new OofSettings();
        while (nextTag(1159) != END) {
            switch (tag) {
                case 1162:
                    settings.oofState = getValueInt();
                    break;
                case 1163:
                    settings.startTime = getValue();
                    break;
                case 1164:
                    settings.endTime = getValue();
                    break;
                case 1165:
                    parseOofMessage(settings);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        mOofSettings = settings;
    }

    /** One OofMessage: whom it applies to, whether it is on, its text and body type. */
    private void parseOofMessage(OofSettings settings) throws IOException {
        int appliesTo = 0;
        boolean enabled = false;
        String message = null;
        String bodyType = null;
        while (nextTag(1165) != END) {
            switch (tag) {
                case 1166:
                case 1167:
                case 1168:
                    // The tag number itself records the audience and the element's content is
                    // skipped; a later audience tag in the same message replaces it.
                    appliesTo = tag;
                    skipTag();
                    break;
                case 1169:
                    enabled = getValueInt() == 1;
                    break;
                case 1170:
                    message = getValue();
                    break;
                case 1171:
                    bodyType = getValue();
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        if (bodyType != null) {
            // 0 is HTML, 1 is plain text, as EasSettings writes them
            settings.bodyType = "HTML".equalsIgnoreCase(bodyType) ? 0 : 1;
        }
        // A message with none of the three audience tags is read but stored nowhere.
        if (appliesTo == 1166) {
            settings.internalReplyEnabled = enabled;
            settings.internalMessage = message;
        } else if (appliesTo == 1167) {
            settings.externalKnownReplyEnabled = enabled;
            settings.externalKnownMessage = message;
        } else if (appliesTo == 1168) {
            settings.externalUnknownReplyEnabled = enabled;
            settings.externalUnknownMessage = message;
        }
    }
}
