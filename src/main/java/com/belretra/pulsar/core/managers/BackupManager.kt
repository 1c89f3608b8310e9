/*
 * Packs identity, privacy and per-room policy data into a passphrase-encrypted EncryptedBackup
 * package and unpacks it again. create flattens the snapshot into a string map and writes policies
 * as roomId=canonical entries joined by ';'. restore splits that same string and reparses each
 * entry with PolicyValidator.parseCanonical. Both methods return null for passphrases shorter than
 * eight characters before calling EncryptedBackup.
 */
package com.belretra.pulsar.core.managers

import com.belretra.pulsar.core.EncryptedBackup
import com.belretra.pulsar.ghost.GhostPolicy
import com.belretra.pulsar.ghost.PolicyValidator

/**
 * 암호화 백업 매니저.
 *
 * 스냅샷을 암호화된 백업 패키지로 만들고, 백업에서 정책 목록을 복원한다.
 */
class BackupManager {
    /** 백업 스냅샷. */
    data class Snapshot(
        val identityPublicHex: String,
        val identityFingerprint: String,
        val privacyEncoded: String,
        val policies: Map<String, GhostPolicy>,
        val nowMillis: Long = System.currentTimeMillis(),
    )

    /** 검증된 복원 결과. */
    data class Restored(
        val privacyEncoded: String?,
        val policies: List<Pair<String, GhostPolicy>>,
        val fingerprint: String,
    )

    /**
     * 스냅샷 → 암호화된 백업 패키지.
     * 패스프레이즈가 8자 미만이면 null을 돌려준다.
     */
    fun create(snapshot: Snapshot, passphrase: String): EncryptedBackup.Package? {
        if (passphrase.length < 8) return null
        val raw = buildMap {
            put("identity_public", snapshot.identityPublicHex)
            put("identity_fingerprint", snapshot.identityFingerprint)
            put("privacy_shield", snapshot.privacyEncoded)
            // Rooms whose id forbiddenKey rejects are dropped, so two rooms a and b serialize as
            // a=…;b=… for restore to split on ';'.
            put(
                "room_policies",
                snapshot.policies.entries
                    .filterNot { (roomId, _) -> EncryptedBackup.forbiddenKey(roomId) }
                    .joinToString(";") { (roomId, policy) ->
                        "$roomId=${PolicyValidator.canonical(policy)}"
                    },
            )
            put("created_at", snapshot.nowMillis.toString())
        }
        // 금지된 키는 패키지에 넣지 않는다.
        val values = raw.filterKeys { !EncryptedBackup.forbiddenKey(it) }
        return EncryptedBackup.export(
            EncryptedBackup.Contents(values),
            passphrase.toCharArray(),
        )
    }

    /**
     * 백업 패키지 → 복원된 정책 목록.
     * 패스프레이즈가 8자 미만이거나 복호화에 실패하면 null을 돌려준다.
     */
    fun restore(bytes: ByteArray, passphrase: String): Restored? {
        if (passphrase.length < 8) return null
        // A null from import, such as after a failed decryption, makes restore return null.
        val contents = EncryptedBackup.import(bytes, passphrase.toCharArray()) ?: return null
        // A missing room_policies value yields an empty list, and segments without '=' are
        // skipped.
        val policies =
            contents.values["room_policies"]
                .orEmpty()
                .split(';')
                .filter { it.contains('=') }
                .mapNotNull { entry ->
                    val roomId = entry.substringBefore('=', "")
                    val policy = PolicyValidator.parseCanonical(entry.substringAfter('=', ""))
                    // An entry with a blank room id or an unparsable policy is dropped without
                    // failing the whole restore.
                    if (policy != null && roomId.isNotBlank()) roomId to policy else null
                }
        // The fingerprint is computed from the raw package bytes rather than read from the stored
        // identity_fingerprint value.
        return Restored(
            privacyEncoded = contents.values["privacy_shield"],
            policies = policies,
            fingerprint = EncryptedBackup.fingerprint(bytes),
        )
    }
}
