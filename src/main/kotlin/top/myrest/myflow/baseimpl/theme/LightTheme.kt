/*
 * Light color palette for Material components, supplied to the app through ThemeProvider.
 */
package top.myrest.myflow.baseimpl.theme

import androidx.compose.material.Colors
import androidx.compose.material.lightColors
import androidx.compose.ui.graphics.Color
import top.myrest.myflow.component.ThemeProvider

/**
 * The default theme: dark text on light grey surfaces.
 */
class LightTheme : ThemeProvider {

    /**
     * The settings menu and slots draw onPrimary text over primary and primaryVariant backgrounds,
     * so those pairs must stay readable together.
     */
    override fun provideTheme(): Colors = lightColors(
        primary = Color(0xFF1E88E5),
        primaryVariant = Color(0xFFD0D4DA),
        secondary = Color(0xFFF2F3F5),
        secondaryVariant = Color(0xFFDDE3EA),
        background = Color(0xFFFFFFFF),
        surface = Color(0xFFE9ECF0),
        error = Color(0xFFD32F2F),
        onPrimary = Color(0xFF202124),
        onSecondary = Color(0xFF5F6368),
        onBackground = Color(0xFF202124),
        onSurface = Color(0xFF202124),
        onError = Color(0xFFD32F2F),
    )
}
