/*
 * Maps a fixed set of short tactical code ids to sentences in several languages, and packs each id
 * into a two-byte wire reference: the opcode, then that opcode XORed with a fixed mask as a check
 * byte. The sender calls encode with an id. The receiver calls decode, which recomputes the check
 * byte, rejects a mismatch and then finds the entry by opcode. Two lookup maps, built once from
 * the entries list, serve all of this: idIndex for text, describe, encode and savingsBytes, and
 * opcodeIndex for decode and fromOpcode. selfTest runs that encode and decode round trip over
 * every entry.
 */
package com.belretra.pulsar.crypto

import com.belretra.pulsar.i18n.AppLanguage

/**
 * TacticalCodebook — pre-shared tactical codes.
 *
 * ENCODE: a code id becomes a 2-byte reference (opcode + XOR check byte).
 * DECODE: the receiver verifies the check byte and looks up the full
 * localized tactical sentence.
 *
 *   check = opcode xor [CHECK_XOR]
 */
object TacticalCodebook {

    /** Packed reference length once encoded (opcode + check). */
    const val WIRE_BYTES = 2

    /** Envelope flag bit marking a codebook payload. */
    const val NTN_FLAG_CODEBOOK = 0x08

    /** Check-byte XOR mask. */
    const val CHECK_XOR = 0x5a

    // fmt: off
    /** The codebook rows; sentences in ko, en, ru, zh, ja, es, ar, fr, hi, pt, in, de order. */
    val entries: List<TacticalCode> = listOf(
        TacticalCode("A1", 0xa1, listOf("현재 위치 안전, 30분 뒤 집결지 이동",
            "Position secure; to rally point in 30 min",
            "Позиция безопасна; через 30 мин к точке сбора",
            "当前位置安全，30分钟后前往集结点",
            "現在地は安全、30分後に集結地点へ移動",
            "Posición segura; al punto de reunión en 30 min",
            "الموقع آمن؛ التحرك لنقطة التجمع بعد 30 دقيقة",
            "Position sûre ; au point de ralliement dans 30 min",
            "स्थिति सुरक्षित; 30 मिनट में रैली पॉइंट की ओर",
            "Posição segura; indo ao ponto de reunião em 30 min",
            "Posisi aman; ke titik kumpul dalam 30 menit",
            "Position sicher; in 30 Min. zum Sammelpunkt")),
        TacticalCode("A2", 0xa2, listOf("전원 무사, 대기 유지",
            "All personnel safe; hold position",
            "Все живы; держим позицию",
            "全员平安，保持待命",
            "全員無事、待機を維持",
            "Todos a salvo; mantener posición",
            "الجميع بخير؛ البقاء في الموقع",
            "Tous sains et saufs ; maintenir la position",
            "सभी सुरक्षित; अपनी जगह डटे रहें",
            "Todos salvos; manter posição",
            "Semua selamat; tetap di posisi",
            "Alle wohlauf; Stellung halten")),
        TacticalCode("B1", 0xb1, listOf("통신 재밍 감지, 채널/대역 전환 요망",
            "Jamming detected; switch channel/band",
            "Обнаружен джамминг; смените канал/диапазон",
            "检测到通信干扰，请切换频道/频段",
            "通信妨害を検知、チャンネル/帯域を切替要求",
            "Interferencia detectada; cambiar canal/banda",
            "رصد تشويش؛ يرجى تغيير القناة/النطاق",
            "Brouillage détecté ; changez de canal/bande",
            "जैमिंग मिली; चैनल/बैंड बदलें",
            "Interferência detectada; trocar canal/faixa",
            "Terdeteksi jamming; ganti kanal/pita",
            "Störung erkannt; Kanal/Band wechseln")),
        TacticalCode("B2", 0xb2, listOf("배터리 20% 미만, 초절전 모드 진입",
            "Battery under 20%; entering ultra-low-power",
            "Батарея ниже 20%; перехожу в сверхэкономию",
            "电量低于20%，进入超省电模式",
            "バッテリー20%未満、超省電力モードへ",
            "Batería bajo 20%; modo de bajo consumo",
            "البطارية أقل من 20%؛ وضع التوفير الأقصى",
            "Batterie sous 20 % ; ultra-économie",
            "बैटरी 20% से कम; अल्ट्रा-लो-पावर मोड",
            "Bateria abaixo de 20%; ultraeconomia",
            "Baterai di bawah 20%; mode hemat ekstrem",
            "Akku unter 20 %; Ultra-Sparmodus")),
        TacticalCode("C1", 0xc1, listOf("식수·식량 보급 필요",
            "Need water and food resupply",
            "Нужна поставка воды и еды",
            "需要饮水与食物补给",
            "水と食料の補給が必要",
            "Necesitamos agua y comida",
            "نحتاج إمداد ماء وطعام",
            "Besoin de ravitaillement eau et nourriture",
            "पानी और भोजन की आपूर्ति चाहिए",
            "Precisamos de água e comida",
            "Perlu pasokan air dan makanan",
            "Wasser- und Essensnachschub nötig")),
        TacticalCode("C2", 0xc2, listOf("부상자 발생, 의료 지원 요청",
            "Casualty; request medical support",
            "Есть раненый; нужна медпомощь",
            "有伤员，请求医疗支援",
            "負傷者発生、医療支援を要請",
            "Herido; solicito apoyo médico",
            "إصابة؛ نطلب دعمًا طبيًا",
            "Blessé ; demande d’appui médical",
            "घायल; चिकित्सा सहायता चाहिए",
            "Ferido; pedimos apoio médico",
            "Ada korban; minta bantuan medis",
            "Verwundeter; medizinische Hilfe anfordern")),
        TacticalCode("S1", 0x51, listOf("즉시 철수, 은신처 이동",
            "Withdraw now; move to hideout",
            "Немедленный отход; уходим в укрытие",
            "立即撤离，转移至隐蔽点",
            "直ちに離脱、隠れ家へ移動",
            "Retirada inmediata; vamos al refugio",
            "انسحاب فوري؛ الانتقال إلى المخبأ",
            "Repli immédiat ; direction la planque",
            "तुरंत वापसी; ठिकाने की ओर बढ़ें",
            "Retirada imediata; indo para o esconderijo",
            "Tarik mundur sekarang; ke tempat persembunyian",
            "Sofort zurückziehen; zum Versteck")),
        TacticalCode("S2", 0x52, listOf("위성 NTN·Tor 브리지 열림, 중계 가능",
            "Satellite NTN/Tor bridge open; can relay",
            "Спутник NTN/Tor-мост открыт; могу ретранслировать",
            "卫星NTN/Tor网桥已开，可中继",
            "衛星NTN/Torブリッジ開放、中継可能",
            "Puente satelital NTN/Tor abierto; puedo repetir",
            "جسر الأقمار NTN/Tor مفتوح؛ يمكن الترحيل",
            "Pont satellite NTN/Tor ouvert ; relais possible",
            "सैटेलाइट NTN/Tor ब्रिज खुला; रिले संभव",
            "Ponte de satélite NTN/Tor aberta; posso retransmitir",
            "Jembatan satelit NTN/Tor terbuka; bisa relay",
            "Satellit NTN/Tor-Brücke offen; Relais möglich")),
        TacticalCode("D1", 0xd1, listOf("감시 접촉, 무음 유지",
            "Surveillance contact; maintain radio silence",
            "Контакт с наблюдением; радиомолчание",
            "遭遇监视，保持无线电静默",
            "監視と接触、無線封止を維持",
            "Contacto de vigilancia; mantener silencio",
            "ملامسة مراقبة؛ الحفاظ على الصمت اللاسلكي",
            "Contact de surveillance ; silence radio",
            "निगरानी संपर्क; रेडियो साइलेंस रखें",
            "Contato de vigilância; manter silêncio de rádio",
            "Kontak pengawasan; jaga senyap radio",
            "Überwachungskontakt; Funkstille halten")),
        TacticalCode("D2", 0xd2, listOf("안전 구역 도착, 추적 없음",
            "Reached safe zone; no tail",
            "Дошёл до безопасной зоны; хвоста нет",
            "已到安全区，无人跟踪",
            "安全区域に到着、尾行なし",
            "Zona segura alcanzada; sin seguimiento",
            "وصلنا المنطقة الآمنة؛ لا متابعة",
            "Zone sûre atteinte ; pas de filature",
            "सुरक्षित क्षेत्र पहुँचे; पीछा नहीं",
            "Zona segura alcançada; sem escolta",
            "Tiba di zona aman; tidak ada penguntit",
            "Sichere Zone erreicht; kein Verfolger")),
        TacticalCode("E1", 0xe1, listOf("시야 확보, 정찰 계속",
            "Visual secured; continuing recon",
            "Сектор просматривается; продолжаю разведку",
            "视野已控，继续侦察",
            "視界確保、偵察を継続",
            "Visual asegurada; sigo reconocimiento",
            "الرؤية مؤمّنة؛ مواصلة الاستطلاع",
            "Visuel assuré ; reconnaissance en cours",
            "दृश्य सुरक्षित; टोह जारी",
            "Visão garantida; seguindo em reconhecimento",
            "Pandangan aman; lanjut pengintaian",
            "Sicht gesichert; Aufklärung läuft weiter")),
        TacticalCode("E2", 0xe2, listOf("통신 두절 예상, 24시간 침묵",
            "Comms loss expected; 24h silence",
            "Ожидается потеря связи; молчание 24 ч",
            "预计通信中断，静默24小时",
            "通信途絶の見込み、24時間沈黙",
            "Se espera pérdida de enlace; silencio 24 h",
            "انقطاع الاتصال متوقع؛ صمت 24 ساعة",
            "Perte de liaison prévue ; silence 24 h",
            "संपर्क टूटने की संभावना; 24 घंटे मौन",
            "Perda de enlace prevista; silêncio de 24 h",
            "Perkiraan komunikasi putus; senyap 24 jam",
            "Funkabbruch erwartet; 24 Std. Stille")),
        TacticalCode("F1", 0xf1, listOf("구조 신호 확인, 좌표 송신",
            "Rescue signal acknowledged; sending coordinates",
            "Сигнал спасения принят; передаю координаты",
            "收到求救信号，正在发送坐标",
            "救助信号を確認、座標を送信中",
            "Señal de rescate recibida; enviando coordenadas",
            "تم استلام نداء الإنقاذ؛ نرسل الإحداثيات",
            "Signal de secours reçu ; envoi des coordonnées",
            "बचाव संकेत मिला; निर्देशांक भेज रहे हैं",
            "Sinal de resgate recebido; enviando coordenadas",
            "Sinyal bantuan diterima; mengirim koordinat",
            "Rettungssignal bestätigt; sende Koordinaten")),
        TacticalCode("F2", 0xf2, listOf("임무 완료, 귀환 중",
            "Mission complete; returning",
            "Задача выполнена; возвращаюсь",
            "任务完成，正在返回",
            "任務完了、帰還中",
            "Misión cumplida; regresando",
            "المهمة أُنجزت؛ في طريق العودة",
            "Mission accomplie ; retour en cours",
            "मिशन पूरा; लौट रहे हैं",
            "Missão cumprida; retornando",
            "Misi selesai; kembali",
            "Auftrag erfüllt; auf Rückweg")),
    )
    // fmt: on

    private val idIndex: Map<String, TacticalCode> =
        entries.associateBy { it.id.uppercase() }

    /**
     * decode and fromOpcode mask their input to 0..255 before looking up here, so an entry can
     * only be reached if its opcode lies in that range, and every opcode listed does. associateBy
     * keeps the last entry for a repeated key, so the fourteen opcodes and ids must stay distinct
     * for each one to resolve to its own row.
     */
    private val opcodeIndex: Map<Int, TacticalCode> =
        entries.associateBy { it.opcode }

    /** Entry for [id] (case-insensitive, optional leading "#"). */
    fun entry(id: String): TacticalCode? = idIndex[id.trim().removePrefix("#").uppercase()]

    /** Localized full sentence for code [id]; returns [id] itself if unknown. */
    fun text(id: String, language: AppLanguage = AppLanguage.current): String =
        entry(id)?.sentence(language) ?: id

    /**
     * ENCODE. Returns the packed 2-byte reference (opcode + XOR check)
     * for [id], or null if the id is not in the codebook.
     */
    fun encode(id: String): ByteArray? {
        // entry() trims the id, drops one leading "#" and uppercases it, so " #a1" finds the A1
        // row; an id not in the codebook gives null here rather than an exception.
        val entry = entry(id) ?: return null
        // Example: A1 has opcode 0xa1, and 0xa1 xor 0x5a = 0xfb; for S1, 0x51 xor 0x5a = 0x0b.
        // Both inputs lie in 0..255, so the mask only keeps the result within one byte.
        val check = (entry.opcode xor CHECK_XOR) and 0xff
        // toByte wraps values above 127 to negative bytes, so 0xa1 is stored as -95 and 0xfb as
        // -5; decode undoes this with "and 0xff" before it compares or looks up anything.
        return byteArrayOf(entry.opcode.toByte(), check.toByte())
    }

    /**
     * DECODE. Returns the [TacticalCode] for a received 2-byte reference, or
     * null if malformed / the check byte does not verify.
     */
    fun decode(wire: ByteArray?): TacticalCode? {
        // A null or one-byte array fails at once. Bytes after the first two are ignored, so a
        // longer buffer whose first two bytes form a valid pair still decodes.
        if (wire == null || wire.size < WIRE_BYTES) return null
        // Masking turns the signed byte back into 0..255, because opcodeIndex keys are
        // non-negative ints: without it, -95 would never match 0xa1.
        val op = wire[0].toInt() and 0xff
        // The check byte needs the same masking, since it is compared against an int in 0..255
        // that is recomputed from the opcode.
        val check = wire[1].toInt() and 0xff
        // Verify the XOR check before honoring the reference.
        if (check != ((op xor CHECK_XOR) and 0xff)) return null
        // A pair can pass the check yet name no entry, such as opcode 0x00 with check 0x5a; the
        // map lookup then returns null, the same result as a failed check.
        return opcodeIndex[op]
    }

    /** Entry for a raw [opcode], without check byte. */
    fun fromOpcode(opcode: Int): TacticalCode? = opcodeIndex[opcode and 0xff]

    /** Label of the form "#<id> → <localized sentence>". */
    fun describe(id: String, language: AppLanguage = AppLanguage.current): String {
        // An unknown id is returned as given, without the "#" prefix, which matches the fallback
        // in text().
        val e = entry(id) ?: return id
        // The label uses the stored id, not the caller's input, so describe("#a1") yields "#A1 → "
        // followed by the sentence for the chosen language.
        return "#${e.id} → ${e.sentence(language)}"
    }

    /**
     * Bytes saved by sending the 2-byte code instead of the full localized
     * sentence (utf-8).
     */
    fun savingsBytes(id: String, language: AppLanguage = AppLanguage.current): Int {
        // The size is counted in UTF-8 bytes, so Korean, Chinese, Hindi or Arabic sentences count
        // several bytes per character. For an unknown id, text() returns the id itself, so "ZZ"
        // measures 2 bytes.
        val body = text(id, language).toByteArray(Charsets.UTF_8).size
        // The clamp keeps the result from going negative: in the "ZZ" case, 2 - 2 = 0, and a
        // one-character unknown id would give -1 without it.
        return (body - WIRE_BYTES).coerceAtLeast(0)
    }

    /** Self-test hook: every code round-trips and rejects a bad check byte. */
    fun selfTest(): Boolean = entries.all { e ->
        val wire = encode(e.id) ?: return false
        // The return false statements inside the all lambda are non-local returns, because all is
        // inline; they end selfTest as a whole at the first failing entry.
        if (wire.size != WIRE_BYTES) return false
        // Decoding the bytes just encoded must pass the check, which tests that encode and decode
        // use the same mask and byte masking.
        val round = decode(wire) ?: return false
        // This comparison catches two entries sharing an opcode: opcodeIndex keeps only the last
        // one, so the first would decode to the wrong id.
        if (round.id != e.id) return false
        // Corrupt check byte must be rejected.
        val bad = byteArrayOf(wire[0], (wire[1].toInt() xor 0x01).toByte())
        // Flipping the lowest bit of the check byte must give null, because only one check value
        // is accepted per opcode. This expression is the lambda's result, so all returns true only
        // if every entry passes each step.
        decode(bad) == null
    }
}
