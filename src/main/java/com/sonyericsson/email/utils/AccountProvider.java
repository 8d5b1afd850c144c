package com.sonyericsson.email.utils;

import android.content.Context;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.utils.customization.AccountData;
import com.sonyericsson.email.utils.customization.Customization;
import com.sonyericsson.email.utils.r2r.R2R;
import com.velnenor.email.R;
import com.velnenor.email.activity.setup.AccountSettingsUtils;
import com.velnenor.email.activity.setup.AccountSettingsUtils.Provider;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.mail.log.Elog;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/**
 * Simple service class for looking up auto configuration for accounts. Will support
 * looking up data from the customization packages as well as external sources.
 */
public class AccountProvider {

    /**
     * Matches only when the preconfigured account name equals the full address, ignoring case. A
     * match keeps the preconfigured credentials, because lookupProvider then skips overwriting
     * them.
     */
    private static class PreconfProvider extends BaseAccountDataProvider {
        private boolean mMatched;

        @Override
        public AccountData fetchAccountData(final Context context, final String address,
                final String domain) {
            AccountData ad = getPreconfAccountData(context);
            if (ad != null) {
                if (ad.getAccountName().equalsIgnoreCase(address)) {
                    mMatched = true;
                } else {
                    ad = null;
                }
            }
            return ad;
        }

        @Override
        public boolean isMatched() {
            return mMatched;
        }
    }

    /**
     * Returns the first branded entry whose email address field equals the domain part, ignoring
     * case.
     */
    private static class BrandedProvider extends BaseAccountDataProvider {
        @Override
        public AccountData fetchAccountData(final Context context, final String address,
                final String domain) {
            return getBrandedAccountData(context, domain);
        }
    }

    private static class OthersProvider extends BaseAccountDataProvider {
        @Override
        public AccountData fetchAccountData(final Context context, final String address,
                final String domain) {
            return getAccountDataFor(context, domain);
        }
    }

    private static class R2RProvider extends BaseAccountDataProvider {
        @Override
        public AccountData fetchAccountData(final Context context, final String address,
                final String domain) {
            return getR2RAccountData(context, domain);
        }
    }

    /**
     * Looks up the domain in R.xml.providers, then fills in both ports from the URI templates.
     */
    private static class LocalProvider implements AccountDataProvider {

        @Override
        public Provider lookupProvider(final Context context, final String address,
                final String password) {
            String domain = AccountSettingsUtils.getDomainPart(address);
            Provider provider = AccountSettingsUtils.loadProviderFromXml(context,
                    domain, R.xml.providers);
            if (provider != null) {
                provider.incomingPort = lookupPort(context, provider.incomingUriTemplate);
                provider.outgoingPort = lookupPort(context, provider.outgoingUriTemplate);
            }
            return provider;
        }

        /**
         * Returns -1 when the template cannot be parsed, so a bad template does not stop the
         * lookup.
         */
        private static int lookupPort(final Context context, final String uriTemplate) {
            int portNumber;
            try {
                final HostAuth hostAuth = new HostAuth();
                hostAuth.setHostAuthFromString(uriTemplate);
                portNumber = AccountSettingsUtils.getPort(context, hostAuth.getFlags(),
                        hostAuth.mProtocol);
            } catch (URISyntaxException e) {
                Elog.info(AccountProvider.class, "Error parsing uriTemplate for port: " + e);
                portNumber = -1;
            }
            return portNumber;
        }

    }

    /**
     * An account data provider. Used within findProvider() lookup to fetch
     * Provider data from a list of registered AccountDataProvider objects.
     */
    @VisibleForTesting
    interface AccountDataProvider {

        /**
         * Returns a provider for the data provided.
         * 
         * @param context Context object.
         * @param address The email address.
         * @param password The password.
         * @return A provider object for the account data provided. Null if no
         *         data is found.
         */
        Provider lookupProvider(Context context, String address, String password);
    }

    /**
     * Available account data providers.
     */
    @VisibleForTesting
    static enum AccountDataProviders {
        /**
         * Each constant holds one provider instance, and every lookup shares it, so any state in a
         * provider outlives a single lookup.
         */
        BRANDED(new BrandedProvider()),
        PRECONF(new PreconfProvider()),
        OTHERS(new OthersProvider()),
        R2R(new R2RProvider()),
        LOCAL(new LocalProvider());

        private AccountDataProvider mProvider;

        /**
         * Constructor.
         * 
         * @param provider Provider object.
         */
        private AccountDataProviders(final AccountDataProvider provider) {
            mProvider = provider;
        }

        /**
         * Return the provider list in the right order, preferring R2R.
         * 
         * @return list of providers
         */
        public static AccountDataProviders[] getR2rPreferredOrder() {
            // R2R and LOCAL come first here, ahead of the customization sources that lead the
            // default order.
            return new AccountDataProviders[]{
                    AccountDataProviders.R2R,
                    AccountDataProviders.LOCAL,
                    AccountDataProviders.BRANDED,
                    AccountDataProviders.PRECONF,
                    AccountDataProviders.OTHERS,
            };
        }

        /**
         * Return the providers in the default order.
         * 
         * @return list of providers
         */
        public static AccountDataProviders[] getDefaultOrder() {
            // Customization data (branded, preconfigured, per-domain) is tried before R2R and the
            // built-in XML list.
            return new AccountDataProviders[]{
                    AccountDataProviders.BRANDED,
                    AccountDataProviders.PRECONF,
                    AccountDataProviders.OTHERS,
                    AccountDataProviders.R2R,
                    AccountDataProviders.LOCAL
            };
        }

        /**
         * Returns the provider object for the registered values.
         * 
         * @return Provider object.
         */
        public AccountDataProvider getProvider() {
            return mProvider;
        }
    }

    /**
     * Subclasses only fetch AccountData. This class fills in the user's own credentials and turns
     * the result into a Provider.
     */
    private abstract static class BaseAccountDataProvider implements AccountDataProvider {

        abstract AccountData fetchAccountData(Context context, String address, String domain);

        @Override
        public Provider lookupProvider(final Context context, final String address,
                final String password) {
            String username = AccountSettingsUtils.getLocalPart(address);
            final String domain = AccountSettingsUtils.getDomainPart(address);
            AccountData ad = fetchAccountData(context, address, domain);
            if (ad != null) {
                // When matched, the AccountData already holds credentials for this exact address
                // and is used as fetched.
                if (!isMatched()) {
                    // Incoming user name, optionally prefixed with a domain
                    String incomingUsername;
                    if (ad.isVerified()) {
                        incomingUsername = ad.getSignature() + "\\" + username;
                    } else if (ad.isEnabled()) {
                        incomingUsername = address;
                    } else {
                        incomingUsername = username;
                    }
                    // The full address is used when outgoing authentication is set; otherwise only
                    // the local part is used.
                    final String outgoing = ad.isOutgoingAuthentication() ? address : username;

                    ad.setUsername(incomingUsername);
                    ad.setOutgoingUsername(outgoing);
                    ad.setAccountName(address);
                    // A null password leaves any passwords in the AccountData untouched.
                    if (password != null) {
                        ad.setPassword(password);
                        ad.setOutgoingPassword(password);
                    }
                }
                return ad.toProvider();
            } else {
                return null;
            }
        }

        public boolean isMatched() {
            return false;
        }
    }

    /**
     * A helper object for running through a set of registered
     * AccountProvider.AccountDataProvider services to find a Provider
     * object for the account data provided.
     */
    @VisibleForTesting
    static class ProviderLookup {

        private List<AccountDataProviders> providers;

        /**
         * Constructor building a list of provider priorities.
         * 
         * @param providerList List of available providers for lookup.
         */
        public ProviderLookup(final AccountDataProviders... providerList) {
            // Arrays.asList wraps the given array without copying it, so the order passed in is
            // the lookup order.
            this.providers = Arrays.asList(providerList);
        }

        /**
         * Runs through a list of prioritized providers in order to find a
         * matching Provider for the account data provided.
         * 
         * @param context Context object.
         * @param address The email address.
         * @param password The password.
         * @return A Provider object for the account data provided.
         */
        public Provider findProvider(final Context context, final String address,
                final String password) {
            Provider p = null;
            // The first provider that returns non-null wins, so the array order decides which
            // source is used.
            for (AccountDataProviders adp : providers) {
                AccountDataProvider provider = adp.getProvider();
                Elog.info(AccountProvider.class,
                        "Trying with account data provider: " + adp.name());
                p = provider.lookupProvider(context, address, password);
                if (p != null) {
                    Elog.info(AccountProvider.class, "Using account data provider: " + adp.name());
                    Elog.info(AccountProvider.class, p.toString());
                    break;
                }
            }
            if (p == null) {
                Elog.info(AccountProvider.class, "No account data provider found");
            }
            return p;
        }
    }

    /**
     * Get the default AccountData for this product.
     * 
     * @param context Context.
     * @return the AccountData or null if no one exists.
     */
    public static AccountData getDefaultAccountData(final Context context) {
        return Customization.getInstance(context).getDefaultAccountData();
    }

    /**
     * Get or produce by other ways an AccountData for a given email account.
     * 
     * @param context A context for accessing the Customization content provider
     * @param emailAddress the email address for which the settings are wanted
     * @return an AccountData that can be used to produce the Provider with
     * all mandatory information to create an account.
     */
    public static AccountData getAccountDataFor(final Context context, final String emailAddress) {
        return Customization.getInstance(context).getAccountDataFor(context, emailAddress);
    }

    /**
     * Finds a provider object for the account information provided. If the
     * device has been set to prefer R2R lookup, the R2R data provider will be
     * used first.
     * 
     * @param context Context object.
     * @param address The email address.
     * @param password The password.
     * @return A Provider object.
     */
    public static Provider findProvider(final Context context, final String address,
            final String password) {
        // A resource flag picks the order, so devices can switch to R2R first without code
        // changes.
        AccountDataProviders providerList[] = context.getResources()
                .getBoolean(R.bool.account_provider_r2r_preferred)
                ? AccountDataProviders.getR2rPreferredOrder()
                : AccountDataProviders.getDefaultOrder();
        ProviderLookup lookup = new ProviderLookup(providerList);
        return lookup.findProvider(context, address, password);
    }

    private static AccountData getPreconfAccountData(final Context context) {
        return Customization.getInstance(context).getPreconfAccountData(context);
    }

    private static AccountData getBrandedAccountData(final Context context,
            final String domain) {
        AccountData data = null;
        AccountData[] accountDataArray = Customization.getInstance(context)
                .getBrandedAccountData(context);
        if (null != accountDataArray) {
            // The loop stops at the first match. A null array or no match returns null.
            for (int i = 0; i < accountDataArray.length && null == data; i++) {
                if (accountDataArray[i].getEmailAddress().equalsIgnoreCase(domain)) {
                    data = accountDataArray[i];
                }
            }
        }
        return data;
    }

    private static AccountData getR2RAccountData(final Context context, final String domain) {
        // The request uses the default AccountData with the domain set as its email address. It
        // returns null when there is no default data or R2R.requestSettings returns false.
        AccountData data = getDefaultAccountData(context);
        if (null != data) {
            data.setEmailAddress(domain);
            if (R2R.requestSettings(context, data)) {
                return data;
            }
        }
        return null;
    }

 }
