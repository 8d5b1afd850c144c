/*
 * Holds one on/off flag for S/MIME signing, enabled by default and changed only through
 * setEnabled.
 */
package com.velnenor.smime;

public class SmimeSignatureConfig {

    private boolean enabled = true;

    public SmimeSignatureConfig() {
        enabled = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

}
