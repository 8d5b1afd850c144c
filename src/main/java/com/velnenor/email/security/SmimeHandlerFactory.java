/*
 * Supplies the SmimeHandler for writing messages: the injected handler when one is set, otherwise
 * a new handler built on each call.
 */
package com.velnenor.email.security;

import com.velnenor.smime.SmimeCrypto;
import com.velnenor.smime.SmimeKeyStore;
import com.velnenor.smime.SmimeSignature;
import com.velnenor.smime.SmimeSignatureConfig;

public class SmimeHandlerFactory {
    private static SmimeHandlerInjectable injectableHandler;

    public static SmimeHandler getHandler() {
        if (injectableHandler != null) {
            return injectableHandler;
        } else {
            SmimeSignatureConfig signatureConfig = new SmimeSignatureConfig();
            // Signing is switched off in the fallback handler's signature config.
            signatureConfig.setEnabled(false);
            return new SmimeHandler(new SmimeSignature(signatureConfig), new SmimeCrypto(),
                    new SmimeKeyStore());
        }
    }
}
