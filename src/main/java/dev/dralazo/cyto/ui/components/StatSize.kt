/*
 * Lists the three size choices for a stat: Hero, Default and Medium.
 */
package dev.dralazo.cyto.ui.components

enum class StatSize {
  Hero,
  Default,
  Medium,
}
