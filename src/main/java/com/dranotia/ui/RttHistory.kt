package com.dranotia.ui

/**
 * Кольцевой буфер RTT отдельно на каждый путь, ключ по имени пути, поэтому история
 * сохраняется при смене активного пути. Путь, исчезнувший из текущего набора, выбывает
 * вместе с историей, чтобы старые данные не всплыли, если имя вернётся.
 *
 * Stateful и чистый (без Compose-state); [record] строит готовые [PathSeries].
 */
class RttHistory(private val capacity: Int = RTT_HISTORY) {
    /**
     * Keyed by path name; the order of returned series comes from the paths list, not from this
     * map.
     */
    private val buffers = LinkedHashMap<String, ArrayDeque<Float>>()

    /** Добавляем RTT текущего живого набора путей и возвращаем серию на путь в порядке отображения. */
    fun record(paths: List<PathInfo>): List<PathSeries> {
        // Пути, пропавшие из текущего набора, выбывают вместе с историей.
        val live = paths.mapTo(HashSet()) { it.name }
        buffers.keys.retainAll(live)
        // Запись на путь по имени; буфер ограничен capacity, старые значения вытесняются.
        for (p in paths) {
            // Duplicate names in paths share one buffer and add two samples per call.
            val buf = buffers.getOrPut(p.name) { ArrayDeque(capacity) }
            buf.addLast(p.rttMs.toFloat())
            // Oldest samples drop first; with capacity 300, the 301st record leaves samples
            // 2..301.
            while (buf.size > capacity) buf.removeFirst()
        }
        // Index i is the position in paths, so series order follows the caller's order.
        return paths.mapIndexed { i, p -> PathSeries(p.name, i, buffers[p.name]?.toList().orEmpty()) }
    }

    fun clear() = buffers.clear()

    companion object {
        const val RTT_HISTORY = 300
    }
}
