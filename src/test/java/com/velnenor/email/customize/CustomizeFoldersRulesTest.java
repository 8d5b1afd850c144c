package com.velnenor.email.customize;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.email.customize.loader.CustomizeSyncFoldersLoader;
import com.velnenor.email.customize.loader.CustomizeVisibleFoldersLoader;
import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The visible folders page: the account's own folders as switch rows (the inbox always shown,
 * without a switch), then the filter header and the special folders as filter rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizeFoldersRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private long saveAccount(String address) throws Exception {
        Account account = new Account();
        account.displayName = address;
        account.emailAddress = address;
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap+ssl+://u:p@mail.example.com:993");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "smtp.example.com", 465, 1);
        account.save(context);
        return account.id;
    }

    private void saveMailbox(long accountId, int type, String name, boolean synced) {
        Mailbox box = new Mailbox();
        box.accountKey = accountId;
        box.type = type;
        box.displayName = name;
        box.serverId = name;
        box.syncedFolder = synced;
        box.save(context);
    }

    @Test
    public void visibleFoldersListsOwnFoldersThenFilters() throws Exception {
        long ann = saveAccount("ann@example.com");
        long bob = saveAccount("bob@example.com");
        saveMailbox(ann, 0, "INBOX", true);
        saveMailbox(ann, 1, "Projects", true);
        saveMailbox(ann, 1, "Unsynced", false);
        saveMailbox(ann, 7, "Junk", true);
        saveMailbox(bob, 0, "Bob inbox", true);

        Cursor rows = new CustomizeVisibleFoldersLoader(context, ann).loadInBackground();
        CustomizeFolderAdapter adapter =
                new CustomizeFolderAdapter(context, rows, new HashSet<>(), false);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int viewType = adapter.getItemViewType(i);
            rows.moveToPosition(i);
            shown.add(viewType + ":" + (viewType == 6 ? FolderListUtil.getId(rows)
                    : FolderListUtil.getDisplayName(rows)));
        }
        rows.close();
        assertEquals("[3:INBOX, 0:Projects, 1:Filters, 6:-9, 6:-10, 6:-11, 6:-12, 6:-13]",
                shown.toString());
    }

    @Test
    public void pagesOfAnAccountWithNoFoldersYetListOnlyTheFilters() throws Exception {
        long ann = saveAccount("ann@example.com");

        Cursor visible = new CustomizeVisibleFoldersLoader(context, ann).loadInBackground();
        Cursor synced = new CustomizeSyncFoldersLoader(context, ann).loadInBackground();
        // The filter header and its five filters; no folder rows.
        assertEquals(6, visible.getCount());
        assertEquals(0, synced.getCount());
        visible.close();
        synced.close();
    }
}
