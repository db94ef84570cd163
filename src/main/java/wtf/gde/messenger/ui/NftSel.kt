package wtf.gde.messenger.ui

/** Выбранный NFT. */
data class NftSel(
    val kind: String,
    val key: String,
    val title: String,
    val tier: String,
    val ts: Long,
    val price: Int,
    val sale: Int,
)
