package wtf.gde.messenger.ui

// ===== СТИКЕРЫ — описание стикера: идентификатор, подпись и SVG =====
class StickerDef(val id:String, val label:String, val svg:String)
