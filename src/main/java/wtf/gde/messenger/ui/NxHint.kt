package wtf.gde.messenger.ui

/** Одна подсказка: ключ, иконка, заголовок и текст. */
private class NxHint(val key: String, val icon: String, val title: String, val text: String)
