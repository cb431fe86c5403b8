/*
 * Implementers return a Material colour set that the app can apply as its theme.
 */
package top.myrest.myflow.component

import androidx.compose.material.Colors

/**
 * Supplies the colours of a theme.
 */
interface ThemeProvider {

    fun provideTheme(): Colors
}
