package wtf.gde.messenger.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Compose reads this Long as 0xAARRGGBB, so the leading FF keeps the ink fully opaque. Dropping
 * the alpha byte would make it transparent. The remaining channels (0x0E, 0x0F, 0x12) give a
 * near-black with a slight blue lean, dark enough to read against the light centre of
 * PrimeSilverBrush.
 */
private val PrimeInk = Color(0xFF0E0F12)

/** Perks that Prime already gives. */
private val PERKS_NOW = listOf(
    Perk("star", "Серебряная звезда", "Значок у ника в чатах, списках, профиле и подарках."),
    Perk("edit", "Свой стиль ника", "Цвет, свечение и иконка рядом с ником. Градиент, неон и переливы настраиваются в веб-версии."),
    Perk("gift", "Улучшение подарков дешевле", "Улучшение до уникального на 25% дешевле."),
    Perk("wallet", "Меньше комиссия", "Переводы ШК и продажа на маркете с комиссией ×0,6: вместо 5% будет 3%."),
    Perk("bag", "+10% ШК при пополнении", "При покупке ШК за рубли зачисляется на 10% больше."),
)

/** Perks announced as coming to Prime. */
private val PERKS_SOON = listOf(
    Perk("gift", "Подарок месяца", "Каждый месяц новый коллекционный подарок только для Prime."),
    Perk("cal", "Отложенные подарки", "Подарок придёт в нужную дату с открыткой, например на день рождения."),
    Perk("bag", "Алерты цен на маркете", "Пуш, когда нужный подарок появился ниже заданной цены."),
    Perk("chart", "Аналитика портфеля", "График стоимости подарков и прибыль от продаж."),
    Perk("star", "Темы и иконки приложения", "Цветные темы и альтернативные иконки Noyr."),
    Perk("user", "Статус рядом с ником", "Короткая подпись: «на связи», «в пути», «слушаю музыку»."),
    Perk("lock", "Скрытое «прочитано» и чаты под паролем", "Не показывать прочтение и закрыть выбранные диалоги PIN-кодом."),
    Perk("clock", "Автоответчик и «Не беспокоить»", "Ответ, пока тебя нет, и режимы по расписанию."),
    Perk("bubble", "Отложенные и исчезающие сообщения", "Отправка в нужное время и таймер на самоудаление."),
    Perk("doc", "Избранное без лимита", "Заметки себе, теги и поиск по ним."),
    Perk("music", "Плейлисты без лимита", "Больше плейлистов, кроссфейд и расширенный эквалайзер."),
    Perk("panel", "Больше каналов и статистика", "Расширенная статистика и увеличенный лимит каналов."),
    Perk("team", "Ранний доступ", "Бета-версии и голосование за следующие функции."),
)

/** Silver radial gradient, light at the centre and dark at the edge. */
private val PrimeSilverBrush: Brush
    get() = Brush.radialGradient(
        listOf(Color(0xFFFDFDFF), Color(0xFFB4BAC7), Color(0xFF5D6370))
    )
