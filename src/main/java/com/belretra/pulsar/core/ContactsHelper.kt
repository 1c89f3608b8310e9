package com.belretra.pulsar.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * 전화번호부(시스템 연락처)를 읽어 번호가 있는 연락처 목록을 만든다.
 *
 * 읽기 전용이다. 권한이 없거나 읽기가 실패하면 빈 목록을 돌려준다.
 */
object ContactsHelper {

    private const val TAG = "ContactsHelper"

    /** 한 번 읽을 최대 행 수. */
    const val DEFAULT_LIMIT = 3000

    /** READ_CONTACTS 가 허가됐는지. */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * 전화번호가 있는 연락처를 이름순으로 읽어 돌려준다.
     * 권한이 없거나 어떤 이유로든 실패하면 빈 목록.
     */
    fun load(context: Context, limit: Int = DEFAULT_LIMIT): List<PhoneContact> {
        if (!hasPermission(context)) return emptyList()
        // Any exception thrown by query is logged and turned into an empty list. Callers cannot
        // tell a failure apart from having no contacts.
        return runCatching { query(context, limit) }
            .onFailure { Log.e(TAG, "연락처 읽기 실패", it) }
            .getOrDefault(emptyList())
    }

    /** ContactsContract Phone 데이터를 커서로 순회. */
    private fun query(context: Context, limit: Int): List<PhoneContact> {
        val resolver = context.contentResolver
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
        )
        val sort =
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC"

        val out = ArrayList<PhoneContact>(256)
        resolver.query(uri, projection, null, null, sort)?.use { c ->
            val iName = c.getColumnIndex(projection[0])
            val iNumber = c.getColumnIndex(projection[1])
            val iType = c.getColumnIndex(projection[2])
            val iLabel = c.getColumnIndex(projection[3])
            // The limit counts rows before dedupe, so fewer than limit contacts may be returned.
            // Since rows arrive in name order, the later names are the ones cut off.
            while (c.moveToNext() && out.size < limit) {
                val number = if (iNumber >= 0) c.getString(iNumber) ?: "" else ""
                // 다이얼 가능한 번호(숫자 3자리 이상)만 목록에 올린다.
                if (ContactFormat.digits(number).length < 3) continue
                val name = if (iName >= 0) c.getString(iName) ?: "" else ""
                // A failure reading the label falls back to "" for that row instead of aborting
                // the whole load.
                val label = runCatching {
                    // 커스텀 라벨을 우선, 없으면 기본 타입 라벨.
                    if (iLabel >= 0 && c.getString(iLabel)?.isNotBlank() == true) {
                        c.getString(iLabel) ?: ""
                    } else if (iType >= 0) {
                        typeLabel(c.getInt(iType))
                    } else {
                        ""
                    }
                }.getOrDefault("")
                out.add(PhoneContact(name = name, number = number, label = label))
            }
        }
        // Dedupe runs on name-ordered rows, so for each number the earliest name wins. Sorting
        // then re-orders by lowercase display name and digits, replacing the cursor's localized
        // order.
        return ContactFormat.sorted(ContactFormat.dedupe(out))
    }

    /** ContactsContract PhoneColumns 기본 타입 → 한국어 라벨. */
    private fun typeLabel(type: Int): String = when (type) {
        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "휴대전화"
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "회사"
        ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "집"
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
        -> "팩스"
        ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> "대표"
        else -> ""
    }

    /** 검색어로 걸러낸 목록. 빈 검색어는 전체. */
    fun search(contacts: List<PhoneContact>, query: String): List<PhoneContact> =
        if (query.isBlank()) contacts else contacts.filter { ContactFormat.matches(it, query) }
}
