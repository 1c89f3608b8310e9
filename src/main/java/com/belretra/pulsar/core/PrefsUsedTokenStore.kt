package com.belretra.pulsar.core

import android.content.Context

/**
 * 디스크 영속 사용-토큰 저장소. 앱이 재시작돼도 소비된 초대의 재사용 거부가 유지되도록
 * [InviteToken.UsedTokenStore]의 SharedPreferences 구현을 둔다.
 *
 * 키=해시, 값=true(소비됨)를 단일 SharedPreferences("pulsar_invite_used")에 둔다. 엔트리 수가 상한을
 * 넘으면 일부를 잘라 무한 팽창을 막는다. 모든 접근은 try/catch로 감싸 디스크 실패가 호출 경로를
 * 죽이지 않게 한다(읽기 실패=미사용 취급).
 */
class PrefsUsedTokenStore(context: Context) : InviteToken.UsedTokenStore {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun isUsed(hash: String): Boolean =
        // 디스크 오류 시 '미사용'으로 본다.
        try { prefs.getBoolean(hash, false) } catch (e: Throwable) { false }

    override fun markUsed(hash: String) {
        try {
            val editor = prefs.edit()
            // 상한 초과 시 기존 키 일부를 잘라낸다. 새 키는 곧 추가되므로 net 감소.
            val all = prefs.all.keys
            if (all.size > MAX_ENTRIES) {
                // Key order of prefs.all is unspecified, so which hashes go is arbitrary. At 513
                // keys this drops 129, leaving 384 before the new one. Pruned hashes then read as
                // unused.
                all.take(all.size - MAX_ENTRIES + PRUNE).forEach { editor.remove(it) }
            }
            // Removals and the new flag commit together in one asynchronous apply.
            editor.putBoolean(hash, true).apply()
        } catch (e: Throwable) {
            // 디스크 실패는 무시한다.
        }
    }

    /** 저장된 사용-토큰 해시 개수. */
    fun count(): Int = try { prefs.all.size } catch (e: Throwable) { 0 }

    private companion object {
        const val PREFS = "pulsar_invite_used"
        const val MAX_ENTRIES = 512
        const val PRUNE = 128
    }
}
