/*
 * Round-trips WBXML between the Serializer and the response parsers. Most tests build a document
 * with start, data, tag, opaque, end and done, turn it into bytes and feed them to
 * FolderCreateMailParser, FetchBodyParser or SendMailParser; one parser test starts from
 * hand-written bytes to cover the string table. A tag number combines page and token as page × 64
 * + token, as the expected bytes show. The other tests cover a global error status, cut input, a
 * wrong root and unbalanced start and end calls.
 */
package com.velnenor.exchange.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velnenor.exchange.CommandStatusException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * WBXML written by the Serializer and read back by the first commit's response parsers.
 */
public class EasWbxmlRoundTripTest {

    private static InputStream in(Serializer s) {
        return new ByteArrayInputStream(s.toByteArray());
    }

    /**
     * Takes ints so byte values above 0x7F can be written without casts; each is narrowed to its
     * low eight bits.
     */
    private static InputStream in(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new ByteArrayInputStream(data);
    }

    @Test
    public void serializerWritesHeaderPageSwitchesAndEmptyTags() {
        Serializer s = new Serializer();
        // FolderCreate (page 7) with SyncKey "0", then an empty AirSync tag (page 0)
        s.start(467).data(466, "0").tag(30).end().done();
        assertArrayEquals(new byte[] {
                0x03, 0x01, 0x6A, 0x00, // version 1.3, unknown public id, UTF-8, no strings
                0x00, 0x07, 0x53, // SWITCH_PAGE 7, FolderCreate with content
                0x52, 0x03, '0', 0x00, 0x01, // SyncKey "0" END
                0x00, 0x00, 0x1E, // SWITCH_PAGE 0, DeletesAsMoves without content
                0x01 // END FolderCreate
        }, s.toByteArray());
    }

    @Test
    public void folderCreateResponseRoundTrip() throws Exception {
        Serializer s = new Serializer();
        s.start(467).data(460, "1").data(466, "key-7").data(456, "folder-42").end().done();
        FolderCreateMailParser parser = new FolderCreateMailParser(in(s));
        // Status "1" lets parse() return true with the status, sync key and server id all filled
        // in.
        assertTrue(parser.parse());
        assertEquals(1, parser.getResult().status);
        assertEquals("key-7", parser.getResult().syncKey);
        assertEquals("folder-42", parser.getResult().serverId);
    }

    @Test
    public void folderCreateGlobalStatusThrows() throws Exception {
        Serializer s = new Serializer();
        s.start(467).data(460, "142").end().done();
        try {
            // Status 142 comes out as a CommandStatusException carrying the status, not as a
            // parsed result.
            new FolderCreateMailParser(in(s)).parse();
            fail("status 142 must end the command");
        } catch (CommandStatusException e) {
            assertEquals(142, e.mStatus);
            assertTrue(CommandStatusException.CommandStatus.isNeedsProvisioning(e.mStatus));
        }
    }

    @Test
    public void itemOperationsResponseAcrossPagesWithUnknownAndEmptyTags() throws Exception {
        Serializer s = new Serializer();
        // Tags 1285 to 1294 fall on page 20, 1094 to 1110 on page 17, and 13 and 18 on page 0, so
        // each fetch makes the serializer switch pages several times.
        s.start(1285).data(1293, "1").start(1294);
        // First fetch: complete HTML body; an unknown tag with children is skipped
        s.start(1286).data(1293, "1").data(13, "5:1");
        s.start(1291).start(1098).data(1094, "2").data(1099, "<b>hi</b>")
                .start(1110).data(1094, "x").end().end().end();
        s.end();
        // Second fetch: empty CollectionId tag, truncated body
        s.start(1286).data(1293, "0").tag(18).data(13, "5:2");
        s.start(1291).start(1098).data(1094, "1").data(1101, "1").data(1099, "plain")
                .end().end();
        s.end();
        s.end().end().done();

        FetchBodyParser parser = new FetchBodyParser(in(s));
        assertFalse(parser.parse());
        assertEquals(2, parser.getBodies().size());
        FetchBodyParser.FetchedBody first = parser.getBodies().get(0);
        assertEquals("5:1", first.bodyId);
        // Body type "2" makes the first body HTML; the "1" under 1101 in the second fetch marks
        // that body partial, so it is not complete.
        assertTrue(first.isHtml());
        assertEquals("<b>hi</b>", first.bodyText);
        assertTrue(first.isComplete());
        FetchBodyParser.FetchedBody second = parser.getBodies().get(1);
        assertEquals("5:2", second.bodyId);
        assertTrue(second.isPartial);
        assertFalse(second.isComplete());
        assertEquals("plain", second.bodyText);
    }

    @Test
    public void parserReadsStringTableOpaqueAndMultiByteLengths() throws Exception {
        // SendMail response whose status comes from the string table
        SendMailParser sendMail = new SendMailParser(in(
                0x03, 0x01, 0x6A, 0x02, '7', 0x00,
                0x00, 0x15, 0x45, 0x52, 0x83, 0x00, 0x01, 0x01), 1349);
        // Header byte 0x02 gives a two-byte string table, "7" and its terminator; 0x15 switches to
        // page 21 and 0x45 opens token 5 with content, which is 21 × 64 + 5 = 1349, the root
        // passed in; 0x83 0x00 then reads the status as the string at table offset 0.
        assertTrue(sendMail.parse());
        assertEquals(7, sendMail.getStatus());

        // 200 bytes of opaque data: the length takes two bytes (0x81 0x48)
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        Serializer s = new Serializer();
        s.start(1285).start(1294).start(1286).data(13, "1:1").start(1291).start(1098)
                .data(1094, "1").start(1099).opaque(data).end().end().end().end().end().end()
                .done();
        byte[] bytes = s.toByteArray();
        String wire = new String(bytes, StandardCharsets.ISO_8859_1);
        // 0xC3 is the OPAQUE token, and 200 = 1 × 128 + 72 is written as 0x81 (continuation bit
        // plus 1) then 0x48 (72); ISO-8859-1 maps each byte to one char so the sequence can be
        // searched for.
        assertTrue(wire.contains("\u00C3\u0081\u0048"));
        FetchBodyParser parser = new FetchBodyParser(new ByteArrayInputStream(bytes));
        parser.parse();
        assertEquals(new String(data, StandardCharsets.UTF_8),
                parser.getBodies().get(0).bodyText);
    }

    @Test
    public void truncatedDocumentAndWrongRootFail() throws Exception {
        Serializer s = new Serializer();
        s.start(467).data(460, "1").data(466, "key-7").end().done();
        byte[] bytes = s.toByteArray();
        // The connection breaks inside the sync key value
        byte[] cut = new byte[bytes.length - 5];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        try {
            new FolderCreateMailParser(new ByteArrayInputStream(cut)).parse();
            fail("a cut document must not parse");
        } catch (EOFException expected) {
            // expected
        }
        try {
            // The complete FolderCreate document read with the SendMail root 1349 is rejected with
            // an IOException.
            new SendMailParser(in(s), 1349).parse();
            fail("a FolderCreate document is not a SendMail response");
        } catch (IOException expected) {
            // expected
        }
    }

    @Test
    public void unbalancedSerializerCallsAreRejected() {
        Serializer s = new Serializer();
        try {
            // end() with no tag open is refused.
            s.end();
            fail();
        } catch (IllegalStateException expected) {
            // expected
        }
        s.start(5).start(28);
        s.end();
        try {
            // One of the two started tags is still open, so done() refuses to finish the document.
            s.done();
            fail();
        } catch (IllegalStateException expected) {
            // expected
        }
    }
}
