/* Stand-in for the ffmpeg and live555 libraries that NativeCalls loads: no Java call reaches
 * them, so they are built empty and only have to load. */
