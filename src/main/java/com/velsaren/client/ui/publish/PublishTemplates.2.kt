package com.velsaren.client.ui.publish

// 去掉 AI 输出中的 ``` 代码围栏，并丢弃 HTML 文档开头（<!doctype 或 <html）之前的多余文字
internal fun cleanAIPaste(raw: String): String {
    var s = raw.trim()
    if (s.isEmpty()) return s
    // Fence markers are removed everywhere, not just at the ends.
    s = s.replace(Regex("```(?:html|htm)?", RegexOption.IGNORE_CASE), "").trim()
    val lower = s.lowercase()
    val di = lower.indexOf("<!doctype")
    val hi = lower.indexOf("<html")
    // Prefer the doctype position over <html; when neither is found, start is -1 and nothing is
    // cut.
    val start = if (di >= 0) di else hi
    if (start > 0) s = s.substring(start)
    return s.trim()
}
