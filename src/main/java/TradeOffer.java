/**
 * The player's side of a trade in progress (GameSession.tradeOffer): the money offered, in copper
 * (gold * 10000 + silver * 100 + copper), as DataEntryForm's type 28 sets it.
 */
final class TradeOffer {
    /**
     * For example, 1 gold, 2 silver and 3 copper is 10203.
     */
    long money;
}
