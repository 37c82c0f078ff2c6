package dev.dralazo.cyto.net

/** Request header carrying the client version. */
const val CLIENT_VERSION_HEADER = "x-cyto-client-version"
