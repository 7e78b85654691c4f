/*
 * Three font size levels, SMALL through LARGE, for the preferences package.
 */
package com.pelmelio.lfm2.data.local.preferences

enum class FontSize {
    SMALL, NORMAL, LARGE
}
