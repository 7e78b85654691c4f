package com.pelmelio.lfm2.presentation.ui.components

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/**
 * Markdown text renderer
 * Renders basic markdown elements as selectable text
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier
) {
    // Read here in composable scope because parseMarkdown is a plain function.
    val colorScheme = MaterialTheme.colorScheme

    SelectionContainer {
        Text(
            text = parseMarkdown(text, colorScheme),
            modifier = modifier,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Parse basic markdown syntax into AnnotatedString
 * Supports: **bold**, *italic*, `code`, ``` code blocks, [links](url), # headers, - lists, 1. numbered lists
 */
private fun parseMarkdown(text: String, colorScheme: ColorScheme): AnnotatedString {
    return buildAnnotatedString {
        val lines = text.split('\n')
        var inCodeBlock = false

        lines.forEachIndexed { index, line ->
            when {
                // Code block handling - maintain state across lines
                line.trim().startsWith("```") -> {
                    // Fence lines only toggle state and are never rendered. Opening adds an extra
                    // newline, which gives a blank line before the block.
                    if (inCodeBlock) {
                        // Closing code block
                        inCodeBlock = false
                        // Don't render the closing fence
                    } else {
                        // Opening code block
                        inCodeBlock = true
                        // Don't render the opening fence
                        append("\n")
                    }
                    // Add newline for separation
                    if (index < lines.size - 1) {
                        append("\n")
                    }
                }
                // Lines inside a block skip inline parsing. An unclosed fence keeps every
                // remaining line monospace.
                inCodeBlock -> {
                    // Inside code block - render as monospace
                    withStyle(
                        SpanStyle(
                            fontFamily = FontFamily.Monospace,
                            background = colorScheme.surfaceVariant.copy(alpha = 0.2f)
                        )
                    ) {
                        append(line)
                    }
                    if (index < lines.size - 1) {
                        append("\n")
                    }
                }
                else -> {
                    // Regular text processing
                    parseMarkdownLineContent(this, line, colorScheme)
                    if (index < lines.size - 1) {
                        append("\n")
                    }
                }
            }
        }
    }
}

/**
 * Renders a single line outside code blocks: headers, numbered lists, bullet lists or plain text
 */
private fun parseMarkdownLineContent(
    builder: AnnotatedString.Builder,
    line: String,
    colorScheme: ColorScheme
) {
    val trimmedLine = line.trim()

    // Headers (needs #)
    if (trimmedLine.startsWith("#")) {
        // Counts all leading '#'. For example, "### Title" gives level 3 and text "Title".
        // "#Title" without a space is also a header.
        val headerLevel = trimmedLine.takeWhile { it == '#' }.length
        val headerText = trimmedLine.substring(headerLevel).trim()

        // Levels 3 and above share SemiBold at 16sp.
        val fontWeight = when (headerLevel) {
            1 -> FontWeight.Bold
            2 -> FontWeight.Bold
            else -> FontWeight.SemiBold
        }
        val fontSize = when (headerLevel) {
            1 -> 20.sp
            2 -> 18.sp
            else -> 16.sp
        }

        builder.withStyle(
            SpanStyle(
                fontSize = fontSize,
                fontWeight = fontWeight
            )
        ) {
            parseInlineMarkdown(this, headerText, colorScheme)
        }
        return
    }

    // List items - handle both bullet and numbered lists with space preservation
    // IMPORTANT: Preserve leading spaces before list markers
    val trimmedStart = line.trimStart()
    // Counts every leading whitespace character, tabs included, and each one is re-emitted as one
    // space.
    val leadingSpaces = line.length - trimmedStart.length

    // Numbered list: digits, a period and whitespace (e.g., "1. text")
    val numberedListRegex = Regex("""^\d+\.\s+""")
    val numberedMatch = numberedListRegex.find(trimmedStart)
    if (numberedMatch != null) {
        // Preserve leading spaces for nested lists
        repeat(leadingSpaces) { builder.append(' ') }
        // Preserve the number markup as-is
        val marker = trimmedStart.substring(0, numberedMatch.range.last + 1)
        builder.append(marker)
        val content = trimmedStart.substring(numberedMatch.range.last + 1)
        parseInlineMarkdown(builder, content, colorScheme)
        return
    }

    // Bullet list: "- " or "* " (rendered with • symbol)
    if (trimmedStart.startsWith("- ") || trimmedStart.startsWith("* ")) {
        // Preserve leading spaces for nested lists
        repeat(leadingSpaces) { builder.append(' ') }
        builder.append("• ")
        val content = trimmedStart.substring(2)
        parseInlineMarkdown(builder, content, colorScheme)
        return
    }

    // Regular line - preserve leading spaces and parse inline markdown
    repeat(leadingSpaces) { builder.append(' ') }
    parseInlineMarkdown(builder, trimmedStart, colorScheme)
}

/**
 * Parse inline markdown elements
 */
private fun parseInlineMarkdown(
    builder: AnnotatedString.Builder,
    text: String,
    colorScheme: ColorScheme
) {
    // Every unmatched marker falls through to appending the single character, so no input text is
    // dropped.
    var i = 0
    val length = text.length

    while (i < length) {
        when {
            // Bold: **text**
            i + 1 < length && text[i] == '*' && text[i + 1] == '*' -> {
                // Finds the first "**" at or after i + 2. For example, in "**a**b" with i = 0 the
                // search starts at 2 and returns 3, so boldText is "a" and i becomes 5.
                val endIndex = findMatchingMarkers(text, i + 2, "**")
                if (endIndex != -1) {
                    val boldText = text.substring(i + 2, endIndex)
                    builder.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        // Recursively parse inner content for nested markdown
                        parseInlineMarkdown(this, boldText, colorScheme)
                    }
                    i = endIndex + 2
                } else {
                    builder.append(text[i])
                    i++
                }
            }

            // Italic: *text* (single asterisk)
            i < length && text[i] == '*' && (i + 1 >= length || text[i + 1] != '*') -> {
                val endIndex = text.indexOf('*', i + 1)
                // The closing asterisk must not start a "**". For example, "*a**" finds 2, but
                // text[3] is '*', so the asterisk is emitted literally.
                if (endIndex != -1 && (endIndex + 1 >= length || text[endIndex + 1] != '*')) {
                    val italicText = text.substring(i + 1, endIndex)
                    builder.withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                        parseInlineMarkdown(this, italicText, colorScheme)
                    }
                    i = endIndex + 1
                } else {
                    builder.append(text[i])
                    i++
                }
            }

            // Inline code: `code`
            text[i] == '`' -> {
                // Code content is appended verbatim with no recursive parse, so markers inside
                // backticks stay literal.
                val endIndex = text.indexOf('`', i + 1)
                if (endIndex != -1) {
                    val codeText = text.substring(i + 1, endIndex)
                    builder.withStyle(
                        SpanStyle(
                            fontFamily = FontFamily.Monospace,
                            background = colorScheme.surfaceVariant.copy(alpha = 0.3f)
                        )
                    ) {
                        append(codeText)
                    }
                    i = endIndex + 1
                } else {
                    // No closing backtick yet, render the backtick as-is
                    builder.append(text[i])
                    i++
                }
            }

            // Link: [text](url)
            text[i] == '[' -> {
                val textEndIndex = text.indexOf(']', i + 1)
                // A link needs "]" immediately followed by "(". Otherwise the bracket is emitted
                // as plain text and scanning continues.
                if (textEndIndex != -1 && textEndIndex + 1 < length && text[textEndIndex + 1] == '(') {
                    val urlEndIndex = text.indexOf(')', textEndIndex + 2)
                    if (urlEndIndex != -1) {
                        val linkText = text.substring(i + 1, textEndIndex)
                        val url = text.substring(textEndIndex + 2, urlEndIndex)
                        builder.withStyle(
                            SpanStyle(
                                color = colorScheme.primary,
                                textDecoration = TextDecoration.Underline
                            )
                        ) {
                            append(linkText)
                        }
                        // Only linkText is appended. The URL characters are consumed and never
                        // appear in the output.
                        i = urlEndIndex + 1
                    } else {
                        builder.append(text[i])
                        i++
                    }
                } else {
                    builder.append(text[i])
                    i++
                }
            }

            else -> {
                builder.append(text[i])
                i++
            }
        }
    }
}

/**
 * Find the next closing marker at or after startIndex, or -1 if there is none
 */
private fun findMatchingMarkers(text: String, startIndex: Int, marker: String): Int {
    val markerLength = marker.length

    var nestedCount = 1
    var i = startIndex

    // The last start where the marker still fits is length - markerLength. Text shorter than the
    // marker skips the loop and returns -1.
    while (i < text.length - markerLength + 1) {
        val possibleMarker = text.substring(i, i + markerLength)
        if (possibleMarker == marker) {
            nestedCount--
            if (nestedCount == 0) {
                return i
            }
            nestedCount++
            i += markerLength
        } else {
            i++
        }
    }

    return -1
}
