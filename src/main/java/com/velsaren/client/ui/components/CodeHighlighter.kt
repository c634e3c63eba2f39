/*
 * Turns HTML, CSS or JavaScript source into an AnnotatedString with one colour per token kind,
 * drawn from a light or dark Palette chosen by pick. highlight scans the text with one combined
 * regex and colours each match by its first characters. All text between matches and after the
 * last one is painted in the plain colour, so the output keeps every character of the input in
 * order.
 */
package com.velsaren.client.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/**
 * 轻量源码高亮（HTML / CSS / JS 混排）：注释、字符串、标签、关键字、数字。
 */
object CodeHighlighter {

  data class Palette(
    val plain: Color,
    val comment: Color,
    val string: Color,
    val tag: Color,
    val keyword: Color,
    val number: Color,
  )

  private val dark = Palette(
    plain = Color(0xFFE2E8F0),
    comment = Color(0xFF64748B),
    string = Color(0xFFA3E635),
    tag = Color(0xFF22D3EE),
    keyword = Color(0xFFF472B6),
    number = Color(0xFFFB923C),
  )

  private val light = Palette(
    plain = Color(0xFF1E293B),
    comment = Color(0xFF94A3B8),
    string = Color(0xFF4D7C0F),
    tag = Color(0xFF0E7490),
    keyword = Color(0xFFBE185D),
    number = Color(0xFFC2410C),
  )

  fun pick(light: Boolean): Palette = if (light) this.light else dark

  private val keywords = setOf(
    "function", "const", "let", "var", "return", "if", "else", "for", "while", "do", "break",
    "continue", "new", "class", "this", "true", "false", "null", "undefined", "typeof", "async",
    "await", "switch", "case", "default", "try", "catch", "finally", "throw", "of", "in",
  )

  // Alternatives in order: comments, strings, tag names, words, numbers.
  private val token = Regex(
    "<!--[\\s\\S]*?(?:-->|$)|/\\*[\\s\\S]*?(?:\\*/|$)|//[^\\n]*" +
      "|\"(?:\\\\.|[^\"\\\\\\n])*\"?|'(?:\\\\.|[^'\\\\\\n])*'?|`(?:\\\\.|[^`\\\\])*`?" +
      "|</?[A-Za-z][\\w-]*|[A-Za-z_$][\\w$]*|\\b\\d+(?:\\.\\d+)?\\b"
  )

  fun highlight(code: String, palette: Palette): AnnotatedString = buildAnnotatedString {
    var last = 0
    // An unclosed block or HTML comment runs to the end of the input, and an unclosed quoted
    // string stops at the line end; a backtick string may cross lines.
    for (m in token.findAll(code)) {
      if (m.range.first > last) withStyle(SpanStyle(color = palette.plain)) { append(code, last, m.range.first) }
      val v = m.value
      // The word pattern needs a leading letter, underscore or dollar, so a match that starts with
      // a digit is always a number. Example: "let x = 42;" gives let as keyword, x as plain and 42
      // as number, and the gaps " ", " = " and ";" as plain.
      val color = when {
        v.startsWith("<!--") || v.startsWith("/*") || v.startsWith("//") -> palette.comment
        v[0] == '"' || v[0] == '\'' || v[0] == '`' -> palette.string
        v[0] == '<' -> palette.tag
        v[0].isDigit() -> palette.number
        v in keywords -> palette.keyword
        else -> palette.plain
      }
      withStyle(SpanStyle(color = color)) { append(v) }
      // m.range.last is inclusive, so adding 1 points just past the match, where the next gap
      // begins.
      last = m.range.last + 1
    }
    if (last < code.length) withStyle(SpanStyle(color = palette.plain)) { append(code, last, code.length) }
  }
}
