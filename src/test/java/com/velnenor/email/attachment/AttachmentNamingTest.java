package com.velnenor.email.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.velnenor.emailcommon.utility.AttachmentUtilities;
import com.velnenor.emailcommon.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Where attachment contents are kept and served, how saved copies are named, and which MIME type
 * an attachment gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentNamingTest {

    @Test
    public void internalStorageKeepsEachAttachmentInItsAccountDirectory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InternalStorageLocation location = new InternalStorageLocation();
        File part = location.getPartFile(context, 3, 42);
        assertEquals(new File(context.getFilesDir(), "attachments/3/42"), part);
        assertEquals(part.getParentFile(), location.getAttachmentFile(context, 3));
        assertEquals(Uri.parse("content://com.velnenor.email.attachmentprovider/3/42/RAW"),
                AttachmentUtilities.getAttachmentUri(3, 42));
        assertTrue(AttachmentUtilities.isInternalHost(
                AttachmentUtilities.getAttachmentUri(3, 42).getHost()));

        assertTrue(part.getParentFile().mkdirs());
        assertTrue(part.createNewFile());
        location.deleteAttachment(context, 3, 43);
        assertTrue(part.exists());
        location.deleteAttachment(context, 3, 42);
        assertFalse(part.exists());
    }

    @Test
    public void savedCopiesGetANumberBeforeTheExtensionWhenTheNameIsTaken() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        assertEquals("report.pdf", Utility.createUniqueFile(dir, "report.pdf").getName());
        assertEquals("report-2.pdf", Utility.createUniqueFile(dir, "report.pdf").getName());
        assertEquals("report-3.pdf", Utility.createUniqueFile(dir, "report.pdf").getName());
        assertEquals("README", Utility.createUniqueFile(dir, "README").getName());
        assertEquals("README-2", Utility.createUniqueFile(dir, "README").getName());
    }

    @Test
    public void mimeTypeComesFromTheExtensionOnlyWhenTheGivenOneIsGeneric() {
        assertEquals("image/png", AttachmentUtilities.inferMimeType("a.txt", "IMAGE/PNG"));
        assertEquals("application/pdf",
                AttachmentUtilities.inferMimeType("Report.PDF", "application/octet-stream"));
        assertEquals("message/rfc822", AttachmentUtilities.inferMimeType("fwd.eml", null));
        assertEquals("application/x-unknown",
                AttachmentUtilities.inferMimeType("data.zzq", "application/x-unknown"));
        assertEquals("application/octet-stream", AttachmentUtilities.inferMimeType("noext", ""));
        assertEquals("application/octet-stream", AttachmentUtilities.getMimeType(null, null));
    }

    @Test
    public void extensionIsTheLowerCaseTextAfterTheLastDot() {
        assertEquals("gz", AttachmentUtilities.getFilenameExtension("archive.tar.GZ"));
        assertEquals("", AttachmentUtilities.getFilenameExtension("report"));
        assertEquals("", AttachmentUtilities.getFilenameExtension("report."));
        assertEquals("", AttachmentUtilities.getFilenameExtension("dir.d/file"));
        assertEquals("pdf", AttachmentUtilities.getExtensionFromMimeType("application/pdf"));
        assertEquals("eml", AttachmentUtilities.getExtensionFromMimeType("message/rfc822"));
        assertNull(AttachmentUtilities.getExtensionFromMimeType(null));
    }
}
