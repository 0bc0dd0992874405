/*
 * Fixed set of static information pages, each pairing a heading with a multi-paragraph body built
 * once when the enum loads. A screen can iterate entries or pick one constant and show title, then
 * body. Blank lines in the body separate the blocks, so splitting on blank lines gives one
 * heading-and-paragraph block per question or topic.
 */
package eu.zalsato.app

/**
 * title is the page heading. body is plain text made of blocks, each a heading line followed by
 * its paragraph, with one empty line between blocks.
 */
enum class InfoKind(val title: String, val body: String) {
    /**
     * trimIndent drops the first line (empty, right after the opening quotes) and the last line
     * (only spaces, before the closing quotes). The text lines start at column 0, so the smallest
     * common indent is 0 and no text shifts. Six blocks, one per question.
     */
    Faq(
        "Frequently Asked Questions",
        """
What is KumoPlayer?
A Hungarian-first anime catalogue with subtitles, a player and an offline mode — the same catalogue as kumoplayer.example.

Are the subtitles official?
They are community translations, made and published by the Kumo team. They are free to read inside the app.

How do I get Hungarian subtitles?
Every release with a Hungarian track shows the HU badge, and the player picks the Hungarian track automatically.

Why is an episode missing its subtitles?
An episode is published only when the translation is finished. If a title has no Hungarian source yet, it is not listed as translated.

Does the app need an account?
No. History, downloads and settings stay on your phone.

How do updates work?
The app checks kumoplayer.example, downloads the new APK, verifies its SHA-256 and hands it to the Android installer.
        """.trimIndent(),
    ),
    /**
     * Same layout as Faq, with five blocks.
     */
    Privacy(
        "Privacy Policy",
        """
What stays on your phone
Watch history, downloads, playback settings and the chosen appearance are stored locally. Nothing is uploaded from those screens.

What the app requests
The catalogue and the release feed come from kumoplayer.example. Those requests include the title you open and the usual technical data (IP address, user agent) that any web server receives.

What is not collected
No advertising identifiers, no location tracking, no contacts, no analytics SDKs.

Downloads
Downloaded episodes are written to the app's private storage and deleted when you remove them.

Questions
Write to us through kumoplayer.example.
        """.trimIndent(),
    ),
    /**
     * Four blocks; the first has no separate heading line, so its opening sentence leads it.
     */
    Dmca(
        "DMCA & Copyright",
        """
KumoPlayer does not host video files.
The app plays streams and subtitles that are already published on kumoplayer.example, and it keeps the catalogue metadata for reference only.

Subtitles
Translations are made by the Kumo team for Hungarian viewers. If you are a rights holder and want a title removed, contact us.

Takedown requests
Send the title, the URL and proof of rights through kumoplayer.example; we answer within 72 hours and remove the entry from the catalogue and the app.

Trademarks
The series titles and artwork belong to their respective owners and appear for identification only.
        """.trimIndent(),
    ),
}
