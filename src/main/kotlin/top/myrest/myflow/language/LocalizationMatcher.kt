package top.myrest.myflow.language

/**
 * Matches text written in a plugin's own localized form.
 */
interface LocalizationMatcher
