/*
 * Calls for an ISO 14443 B card: card search and version.
 */
package cn.com.garrovel.cardlib.noncontact.iso14443b;

import cn.com.garrovel.cardlib.Operation;

/**
 * ISO 14443 B card.
 */
public interface TypeB14443Operation extends Operation {
    void findCardTypeB(Callback callback);

    void getVersionTypeB(Callback callback);
}
