package eu.zalsato.app

// Default content type for thread items: every thread shares the null type.
internal object ThreadDefaultContentType : (SocialThread) -> Nothing? {
    /**
     * One shared type lets any thread row be reused for another.
     */
    override operator fun invoke(thread: SocialThread): Nothing? = null
}
