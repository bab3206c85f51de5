/*
 * Lists the three appearance choices: automatic, light or dark.
 */
package be.meldavo.app.model

enum class AppearanceMode { AUTOMATIC, LIGHT, DARK }
