package foodie.apiresponses.entry

/**
 * Maps a granular product location to its section user id.
 */
internal object ProductGranularLocationUserId : (ProductGranularLocation) -> CharSequence {
    /**
     * A singleton, usable wherever a (ProductGranularLocation) -> CharSequence function is
     * expected.
     */
    override fun invoke(l: ProductGranularLocation) = l.sectionUserId
}
