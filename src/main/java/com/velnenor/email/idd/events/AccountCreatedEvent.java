/*
 * Usage event for a created account. It sends the account type as account_type, along with the
 * json_version that the base class adds.
 */
package com.velnenor.email.idd.events;

import android.support.annotation.NonNull;

import com.google.common.collect.ImmutableMap;

public class AccountCreatedEvent extends AbstractIddEvent {
    private String accountType;

    @Override
    protected void addParameters(@NonNull ImmutableMap.Builder<String, Object> builder) {
        builder.put("account_type", this.accountType);
    }

    public AccountCreatedEvent(String accountType) {
        super(IddEvents.ACCOUNT_CREATED);
        this.accountType = accountType;
    }

}
