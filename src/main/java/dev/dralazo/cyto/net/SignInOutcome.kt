package dev.dralazo.cyto.net

/** What a completed sign-in leads to: ready to use, or the user still has to pick a name. */
enum class SignInOutcome { Ready, NeedsName }
