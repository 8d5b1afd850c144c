/*
 * Collects certificate stores and signer info generators, then builds a Bouncy Castle streaming
 * CMS signed-data generator from them. Callers add stores and signers first. Each createGenerator
 * call copies everything added so far into a new generator, so later additions don't change
 * generators already built.
 */
package com.velnenor.smime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Store;

public class SmimeSignedGeneratorLite {
    private final List<Store> stores = new ArrayList<Store>();
    private final List<SignerInfoGenerator> signerInfoGenerators =
            new ArrayList<SignerInfoGenerator>();
    private final List<SignerInformation> signerInfos = new ArrayList<SignerInformation>();

    /**
     * Certificates are added in insertion order, then the signer generators, then a
     * SignerInformationStore built from signerInfos.
     */
    protected CMSSignedDataStreamGenerator createGenerator()
            throws CMSException {
        CMSSignedDataStreamGenerator dataGenerator
                = new CMSSignedDataStreamGenerator();
        Iterator<Store> storeIterator = stores.iterator();
        while (storeIterator.hasNext()) {
            Store store = storeIterator.next();
            dataGenerator.addCertificates(store);
        }
        Iterator<SignerInfoGenerator> signerIterator = signerInfoGenerators.iterator();
        while (signerIterator.hasNext()) {
            SignerInfoGenerator signer = signerIterator.next();
            dataGenerator.addSignerInfoGenerator(signer);
        }
        dataGenerator.addSigners(new SignerInformationStore(signerInfos));
        return dataGenerator;
    }

    /**
     * Each signer added here produces its own signature in every generator built afterwards.
     */
    public void addSignerInfoGenerator(SignerInfoGenerator signerInfoGenerator) {
        signerInfoGenerators.add(signerInfoGenerator);
    }

    /**
     * The store's certificates are embedded in the signed data, which lets recipients build the
     * signer's chain.
     */
    public void addStore(Store store) {
        stores.add(store);
    }
}
