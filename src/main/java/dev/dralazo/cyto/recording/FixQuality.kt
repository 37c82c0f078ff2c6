package dev.dralazo.cyto.recording

/** A four-step signal quality read from the reported accuracy in metres. */
enum class FixQuality { Searching, Poor, Fair, Good }
