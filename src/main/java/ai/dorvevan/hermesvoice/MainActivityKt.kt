package ai.dorvevan.hermesvoice

/**
 * ShortcutManager identifies the shortcut by this id, so it must stay stable.
 */
private const val SHORTCUT_ID = "hermes-voice-ok-hermes"
