package foodie.apiresponses.entry

/**
 * Maps a section to its section user id.
 */
internal object SectionUserId : (Section) -> CharSequence {
    /**
     * A singleton, usable wherever a (Section) -> CharSequence function is expected.
     */
    override fun invoke(l: Section) = l.sectionUserId
}
