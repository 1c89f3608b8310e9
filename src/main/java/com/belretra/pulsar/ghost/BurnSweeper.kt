package com.belretra.pulsar.ghost

/**
 * BurnSweeper — 폭파 시 청소 순서 + 잔여물 리포트.
 *
 * 세션을 끊기 전에, 등록된 **청소 대상(Target)** 을 하나씩 비워 리포트를 만든다. 각 대상의
 * 실제 폐기는 [Sink] 구현이 담당한다. 한 대상이 실패해도 멈추지 않고 나머지를 끝까지 청소한다 — 폐기는
 * 부분 실패를 숨기지 않고 [Report] 에 드러낸다.
 */
object BurnSweeper {

    /** 청소 대상 종류. */
    enum class Target(val label: String) {
        /**
         * Declaration order is the sweep order, because burn walks Target.entries; reordering
         * entries changes the order of sink calls.
         */
        MESSAGES("메시지"),
        THUMBNAILS("썸네일"),
        TEMP_FILES("임시 파일"),
        SEARCH_INDEX("검색 인덱스"),
        ROOM_CODES("방 코드"),
        SESSION_RESIDUE("세션 잔여물"),
        CLIPBOARD("클립보드"),
        NOTIFICATIONS("알림"),
    }

    /**
     * 대상별 실제 폐기를 맡는 콜백. `clear`가 비운 항목 개수를 반환하고, 음수를 반환하거나
     * 예외를 던지면 그 대상은 실패로 기록된다(나머지 청소는 계속).
     */
    fun interface Sink {
        /**
         * Return 0 when nothing was there: it still counts as a cleared target. Only a negative
         * count or a throw marks failure.
         */
        fun clear(target: Target, roomId: String): Int
    }

    /** 한 번의 폭파 결과 잔여물 기록. */
    data class Report(
        val roomId: String,
        val reason: String,
        /** 대상별 비워진 항목 수. */
        val cleared: Map<Target, Int>,
        /** 청소에 실패해 잔여물이 남았을 수 있는 대상. */
        val failures: List<Target>,
    ) {
        val ok: Boolean get() = failures.isEmpty()
        /**
         * Negative counts are skipped. burn never stores them, but a Report can be built directly.
         * Example: {MESSAGES=3, THUMBNAILS=0} gives 3.
         */
        val totalCleared: Int get() = cleared.values.filter { it > 0 }.sum()
        /**
         * cleared.size counts targets, including those that cleared zero items.
         */
        val summary: String
            get() = if (ok) "흔적 소각 완료 · ${cleared.size}개 대상 · ${totalCleared}건"
            else "흔적 소각 일부 실패 · ${failures.joinToString("·") { it.label }} 가 남았습니다"
    }

    /**
     * [sink] 로 모든 대상을 비워 [Report] 를 만든다. 각 대상은 독립적으로 비운다 — [sink].clear 가
     * 예외를 던지면 그 대상만 failures 에 기록된다.
     */
    fun burn(roomId: String, reason: String, sink: Sink): Report {
        // 청소 대상 순서 고정(메시지→썸네일→임시파일→검색→코드→잔여→클립보드→알림). 선언 순서대로 처리.
        val cleared = LinkedHashMap<Target, Int>()
        val failures = mutableListOf<Target>()
        for (target in Target.entries) {
            // Each target ends up in exactly one of cleared or failures. Catching Throwable lets
            // one failing target, even with an Error, leave the rest to run.
            val n = try {
                sink.clear(target, roomId)
            } catch (e: Throwable) {
                failures.add(target)
                continue
            }
            if (n < 0) failures.add(target) else cleared[target] = n
        }
        return Report(roomId, reason, cleared, failures)
    }

    /**
     * 전역 '긴급 소각(Panic Wipe)' — 모든 [roomIds] 의 대상을 한꺼번에 비우고 방별 리포트를
     * 돌려준다. 예외는 리포트의 [Report.failures] 로 드러낼 뿐 던지지 않는다.
     */
    fun burnEverything(
        reason: String,
        sink: Sink,
        roomIds: Collection<String>,
    ): List<Report> {
        // With empty roomIds this returns an empty list, but the two global clears below still
        // run.
        val reports = roomIds.map { rid -> burn(rid, reason, sink) }
        // 방과 무관한 전역 대상도 한 번씩 비운다(클립보드·임시 파일).
        // Both global calls pass an empty roomId, so the sink must accept it. A negative count or
        // exception is added to every room Report's failures.
        val globalFailures = listOf(Target.CLIPBOARD, Target.TEMP_FILES).filter { t ->
            runCatching { sink.clear(t, "") }.getOrElse { -1 } < 0
        }
        return reports.map { r -> r.copy(failures = (r.failures + globalFailures).distinct()) }
    }

    /** [Report] 들 중 잔여물이 남았을 가능성이 있는 대상만 중복 없이 추린다. */
    fun residue(reports: List<Report>): List<Target> =
        reports.flatMap { it.failures }.distinct()
}
