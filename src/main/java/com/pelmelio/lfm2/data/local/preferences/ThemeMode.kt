/*
 * Theme choice, stored as an ordinal, so entry order must not change.
 */
package com.pelmelio.lfm2.data.local.preferences

enum class ThemeMode {
    SYSTEM, LIGHT, DARK
}
