/*
 * The three outcomes of a search: the card found, a failure code, or a reader with no card
 * together with whether searching goes on.
 */
package com.fentavel.sdk.listener;

import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderTypeEnum;

/**
 * Results of a card search; the caller implements it. Callbacks arrive on the search thread.
 */
public interface OnSearchCardListener {

    void onCardInfo(CardInfoEntity cardInfoEntity);

    void onError(int resultCode);

    void onNoCard(CardReaderTypeEnum cardType, boolean isContinue);
}
