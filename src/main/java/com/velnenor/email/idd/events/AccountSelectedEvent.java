/*
 * Usage event for selecting an account. It carries json_version and the account type.
 */
package com.velnenor.email.idd.events;

import android.support.annotation.NonNull;

import com.google.common.collect.ImmutableMap;

public class AccountSelectedEvent extends AbstractIddEvent {

    private final String accountType;

    public AccountSelectedEvent(String accountType) {
        super(IddEvents.ACCOUNT_SELECTED);
        this.accountType = accountType;
    }

    @Override
    protected void addParameters(@NonNull ImmutableMap.Builder<String, Object> builder) {
        // ImmutableMap.Builder rejects null values, so a null account type makes getParameters
        // throw NullPointerException.
        builder.put("account_type", this.accountType);
    }
}
