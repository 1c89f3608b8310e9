package com.belretra.pulsar.net

import java.io.Reader

/**
 * 줄 길이에 상한을 둔 줄 읽기. 상한을 넘는 줄은 끝까지 버리고 [Result.Oversized] 로 알린다.
 *
 * `\n` 으로 줄을 나누고 끝의 `\r` 은 떼어 낸다. 스트림 끝의 마지막 미완성 줄도 한 줄로 돌려준다.
 * 메모리에 쌓이는 것은 [maxChars] 글자까지뿐이다.
 */
class BoundedLineReader(private val reader: Reader, private val maxChars: Int) {

    sealed interface Result {
        data object End : Result
        data object Oversized : Result
        data class Text(val value: String) : Result
    }

    private val buffer = CharArray(4096)
    private var pos = 0
    private var limit = 0
    private var eof = false

    fun next(): Result {
        val line = StringBuilder()
        var oversized = false
        var any = false
        while (true) {
            if (pos >= limit) {
                if (eof) break
                val n = reader.read(buffer)
                if (n < 0) { eof = true; break }
                pos = 0; limit = n
                continue
            }
            val c = buffer[pos++]
            any = true
            if (c == '\n') {
                if (oversized) return Result.Oversized
                if (line.endsWith('\r')) line.setLength(line.length - 1)
                return Result.Text(line.toString())
            }
            if (oversized) continue
            line.append(c)
            // One extra char is allowed so that a trailing '\r' of a full-length line still fits.
            if (line.length > maxChars && !(line.length == maxChars + 1 && c == '\r')) {
                oversized = true
                line.setLength(0)
            }
        }
        if (!any) return Result.End
        if (oversized) return Result.Oversized
        if (line.endsWith('\r')) line.setLength(line.length - 1)
        return Result.Text(line.toString())
    }
}
