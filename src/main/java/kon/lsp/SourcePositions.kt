/*
 * Converts between character offsets and protocol line/character positions using tables of line
 * starts and ends built once. Each of \n, \r and \r\n ends a line. Characters are counted in
 * UTF-16 units, but diagnostic columns are counted in code points.
 */
package kon.lsp

import kon.diagnostics.KonSpan
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

internal class SourcePositions(private val text: String) {
    /**
     * `lineStarts[i]` is the first offset of line i and `lineEnds[i]` is the offset of its
     * terminator or of the text end; after `init` the two lists have the same size.
     */
    private val lineStarts = mutableListOf(0)
    private val lineEnds = mutableListOf<Int>()

    init {
        var offset = 0
        while (offset < text.length) {
            when (text[offset++]) {
                '\n', '\r' -> {
                    lineEnds += offset - 1
                    // Treats \r\n as one break: "a\r\nb" gives starts [0, 3] and ends [1, 4].
                    if (text[offset - 1] == '\r' && offset < text.length && text[offset] == '\n') offset++
                    lineStarts += offset
                }
            }
        }
        // A trailing newline therefore leaves an empty final line.
        lineEnds += text.length
    }

    fun position(offset: Int): Position {
        // A miss returns -(insertion point)-1, so this expression gives the line that contains the
        // offset. With starts [0, 3], offset 2 gives index 0, and the character is clamped to
        // min(2, 1) = 1.
        val index = lineStarts.binarySearch(offset).let { if (it >= 0) it else -it - 2 }
        return Position(index, minOf(offset, lineEnds[index]) - lineStarts[index])
    }

    fun offset(position: Position): Int? {
        val lineStart = lineStarts.getOrNull(position.line) ?: return null
        return position.character.takeIf { it >= 0 }?.let { lineStart + it.coerceAtMost(lineEnds[position.line] - lineStart) }
    }

    fun range(start: Int, end: Int): Range = Range(position(start), position(end))

    fun diagnosticRange(span: KonSpan): Range {
        // Converts the span's 1-based line to 0-based and clamps it to an existing line.
        val line = (span.line - 1).coerceIn(0, lineStarts.lastIndex)
        val lineEnd = lineEnds[line]
        // Skips a leading byte order mark, then walks the 1-based column in code points.
        var offset = lineStarts[line].let { if (line == 0 && text.startsWith('\uFEFF')) it + 1 else it }
        repeat(span.column - 1) {
            // Columns past the line end stop at the line end.
            if (offset >= lineEnd) return@repeat
            offset += Character.charCount(text.codePointAt(offset))
        }
        // Covers one code point, or is empty when the column falls at or past the line end.
        val end = if (offset >= lineEnd) offset else offset + Character.charCount(text.codePointAt(offset))
        return range(offset, end)
    }
}
