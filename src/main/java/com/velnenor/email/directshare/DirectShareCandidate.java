package com.velnenor.email.directshare;

import android.text.TextUtils;

/**
 * Basic entity for direct share candidates.
 *
 */
public class DirectShareCandidate {
    private String name;
    private String address;
    /**
     * Stored as given. AddressCacheStrategy supplies it already scaled against the top weight.
     */
    private float weight;

    /**
     *
     * @param name the display name.
     * @param address the address.
     * @param weight the weight.
     */
    public DirectShareCandidate(String name, String address, float weight) {
        setName(name);
        setAddress(address);
        setWeight(weight);
    }

    public String getDisplayName() {
        // Falls back to the address when the name is null or empty, so a candidate without a
        // display name still shows something.
        return !TextUtils.isEmpty(this.name) ? this.name : getAddress();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public float getWeight() {
        return this.weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

}
