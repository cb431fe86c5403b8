/*
 * Holds a private app name constant in a file compiled as ExtendedPatternLayoutEncoderKt.
 */
@file:JvmName("ExtendedPatternLayoutEncoderKt")

package top.myrest.myflow.logback

private val defaultName = "app"
